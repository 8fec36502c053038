/*
 * Holds the parts of an XML DOCTYPE declaration, which can only be built through the createDOCTYPE
 * factories, and renders them as text with toString. The two-string factory gives a SYSTEM
 * declaration and the three-string one a PUBLIC declaration. The DocumentType factory picks PUBLIC
 * whenever a public id is present.
 */
package de.brilaro.xml.serializer.reflection;

import org.w3c.dom.DocumentType;

/**
 * provides a implementation for DOCTYPE
 */
public class XMLDocType
{
	private XMLDocType()
	{
	}

	private static final String PUBLIC = "PUBLIC";
	private static final String SYSTEM = "SYSTEM";

	private String  rootElement;
	private String  id;
	private String  publicIdentifier;
	private String  uriReference;
	private boolean isPublic;

	public static XMLDocType createDOCTYPE(String rootElement, String uriReference)
	{
		XMLDocType ret = new XMLDocType();
		ret.rootElement = rootElement;
		ret.id = SYSTEM;
		ret.publicIdentifier = null;
		ret.uriReference = uriReference;
		ret.isPublic = false;
		return ret;
	}

	public static XMLDocType createDOCTYPE(String rootElement, String publicIdentifier, String uriReference)
	{
		XMLDocType ret = new XMLDocType();
		ret.rootElement = rootElement;
		ret.id = PUBLIC;
		ret.publicIdentifier = publicIdentifier;
		ret.uriReference = uriReference;
		ret.isPublic = true;
		return ret;
	}

	public static XMLDocType createDOCTYPE(DocumentType docType)
	{
		XMLDocType ret = new XMLDocType();
		// A null DocumentType yields an object whose fields are all null, which toString renders
		// as the empty string.
		if (docType == null) return ret;
		ret.rootElement = docType.getName();
		ret.publicIdentifier = docType.getPublicId();
		ret.uriReference = docType.getSystemId();
		ret.isPublic = ret.publicIdentifier != null;
		if (ret.isPublic)
		{
			ret.id = PUBLIC;
		} else
		{
			ret.id = SYSTEM;
		}
		return ret;
	}

	@Override
	public String toString()
	{
		if (uriReference == null && publicIdentifier == null)
		{
			return "";
		}
		StringBuilder ret = new StringBuilder();
		// For example, PUBLIC with root r, public id p and uri u gives <!DOCTYPE r PUBLIC "p" "u"
		// >, while SYSTEM leaves out the quoted public id.
		ret.append("<!DOCTYPE ").append(rootElement).append(' ').append(id).append(' ');
		if (isPublic)
		{
			ret.append('"').append(publicIdentifier).append('"');
			ret.append(' ');
		}
		ret.append('"').append(uriReference).append('"');
		ret.append(' ').append(">\n");
		return ret.toString();

	}
}
