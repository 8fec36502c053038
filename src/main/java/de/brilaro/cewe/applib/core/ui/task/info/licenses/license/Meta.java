/*
 * XML mapping of two attributes, name and version, both null unless they are set from the XML.
 */
package de.brilaro.cewe.applib.core.ui.task.info.licenses.license;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * Which product a license bundle describes.
 */
@Root(name = "meta")
public class Meta {
	@Attribute
	private String name;
	@Attribute
	private String version;

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}
}
