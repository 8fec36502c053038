/*
 * Captures an SVG group or path from a design file as a standalone document and places it as a
 * locked full-page SVG area. parseXML copies the element in full, makes shallow copies of its
 * ancestor elements, appends every defs section of the source document to the new root, and keeps
 * a hash of the serialized result. addAsArea uses that hash as the file name under ".svg_current"
 * in the data source. It writes the serialized document only when no file of that name can be read
 * yet, and then sets the area's SVG to the stored entry's id. As a result, identical serialized
 * content always resolves to the same file.
 */
package de.brilaro.cewe.card.designs.elements.impl;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.card.designs.Design;
import de.brilaro.cewe.card.designs.elements.DesignDocument;
import de.brilaro.cewe.card.designs.elements.DesignElement;
import de.brilaro.cewe.card.designs.elements.DesignLayer;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaSVG;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.core.log.Log;
import de.brilaro.core.math.Matrix3f;
import de.brilaro.xml.serializer.reflection.XMLHelper;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DSHandleLocal;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

public class InlineSVG implements DesignElement
{

	DesignLayer mLayer;

	/**
	 * The standalone DOM built by parseXML, which addAsArea serializes on a cache miss.
	 */
	org.w3c.dom.Document mRippedDocument;

	/**
	 * Hash of the serialized document, used as the stored file's name.
	 */
	int mHashCode;

	public InlineSVG(DesignLayer layer) {
		mLayer = layer;
	}

	@Override
	public DesignElement.ElementType getElementType()
	{
		return DesignElement.ElementType.INLINE;
	}

	@Override
	public DesignLayer getParentLayer()
	{
		return mLayer;
	}

	@Override
	public DesignDocument getParentDocument()
	{
		return mLayer.getParentDocument();
	}

	public void parseXML(final Element element) throws Design.ParseException
	{
		//rip out the ancestor chain, only the element itself is copied deep
		// also add the defs sections
		Element ep = element;
		List<Element> chain = new ArrayList<>(16);
		while (ep != null)
		{
			// Only the element itself is copied deep; ancestors are copied shallow, which keeps
			// their attributes but drops their other children.
			chain.add((Element) ep.cloneNode(ep == element));
			Node parentNode = ep.getParentNode();
			// The walk stops at the first parent that is not an element, normally the Document
			// node.
			if (parentNode.getNodeType() == Node.ELEMENT_NODE)
			{
				ep = (Element) parentNode;
			} else
			{
				ep = null;
			}
		}
		org.w3c.dom.Document doc;
		try
		{
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e)
		{
			throw new Design.ParseException(
					"unexpected fail",
					e
			);
		}
		Node rover = doc;
		// The chain runs from the element outward, so walking it backwards nests from the
		// outermost ancestor inward: the chain [path, g, svg] is rebuilt as svg > g > path.
		for (int i = chain.size() - 1; i >= 0; i--)
		{
			Element element2 = chain.get(i);
			Element newRover = (Element) doc.adoptNode(element2);
			rover.appendChild(newRover);
			rover = newRover;
		}
		// getElementsByTagName finds defs at any depth under the source root, in document order,
		// and each one is appended as a child of the new root.
		NodeList defs = element.getOwnerDocument().getDocumentElement().getElementsByTagName("defs");
		// now iterate the defs and copy each one deep into the new root
		for (int i = 0; i < defs.getLength(); i++)
		{
			Node n = defs.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE)
			{
				Node item = doc.adoptNode(defs.item(i).cloneNode(true));
				Element rootElement = doc.getDocumentElement();
				rootElement.appendChild(item);
			}
		}
		int hashCode = 0;
		try
		{
			// The hash is taken from the serialized text, so documents that serialize identically
			// get the same file name.
			hashCode = XMLHelper.transform(doc).hashCode();
		} catch (Exception e)
		{
			throw new Design.ParseException(
					"unexpected",
					e
			);
		}
		// Both fields are replaced together, and only after every step that can throw has
		// succeeded.
		synchronized (this)
		{
			this.mRippedDocument = doc;
			this.mHashCode = hashCode;
		}
	}

	@Override
	public Area addAsArea(Matrix3f pageMatrix, ProjectDocument ppm, Group pageDocument, List<Id> imageReferences, DataSource ds) throws Design.ApplicationException, Design.ParseException
	{
		// The area always covers the page's bleed bounds, whatever the SVG element's own geometry
		// is.
		RectF pageSize = ppm.getPlaneBounds(pageDocument.getId(), PlaneType.SinglePageBleed);
		Area area = ppm.addArea(pageDocument.getId(), SubGroupId.USER_3, AreaType.SVG);
		AreaSVG svgArea = area.getAbstraction(AreaSVG.class);
		svgArea.setLeft(pageSize.left);
		svgArea.setWidth(pageSize.right -pageSize.left);
		svgArea.setTop(pageSize.top);
		svgArea.setHeight(pageSize.bottom -pageSize.top);

		//lock the area as a fixed background element
		final Markers.MarkerSet<Markers.AreaRestrictionFlag> restrictions = svgArea.getArea().getMarkerHelper().getRestrictions();
		// The flags fix the area's position, size, z-order and rotation, and forbid removing
		// either the area or its content.
		restrictions.put(Markers.AreaRestrictionFlag.FIXED_TOP_LEFT);
		restrictions.put(Markers.AreaRestrictionFlag.FIXED_WIDTH_HEIGHT);
		restrictions.put(Markers.AreaRestrictionFlag.FIXED_Z);
		restrictions.put(Markers.AreaRestrictionFlag.FIXED_ROTATION);
		restrictions.put(Markers.AreaRestrictionFlag.FIXED_REMOVAL_AREA);
		restrictions.put(Markers.AreaRestrictionFlag.FIXED_REMOVAL_CONTENT);

		//finally, synchronize the document deterministically to the hash of the inline content.
		Path path = Path.create(".svg_current", mHashCode+".svg");
		// The data source must be a DSHandleLocal, or the cast fails. A read error is treated as
		// "not stored yet".
		Result getRes = DS.get((DSHandleLocal) ds, path);
		if (getRes.hasErr())
		{
			//write it instead
			try
			{
				Log.d(getClass(), "Writing inline-svg " + path.toString());
				// The document is serialized again and written using the platform default charset;
				// a failed write is turned into an exception.
				Result<None,DSErr> writeRes = DS.writeBytes((DSHandleLocal) ds, path, XMLHelper.transform(mRippedDocument).getBytes());
				if (writeRes.hasErr())
				{
					throw writeRes.getErr().asException();
				}
				// The entry is read back after writing, because the SVG is set from the stored
				// entry's id.
				getRes = DS.get((DSHandleLocal) ds, path);
				if (getRes.hasErr())
				{
					throw ((DSErr) getRes.getErr()).asException();
				}
			} catch (Exception e)
			{
				throw new Design.ApplicationException(
						"unexpected",
						e
				);
			}
		} else
		{
			Log.d(getClass(), "Found inline-svg " + path.toString());
		}
		// Both branches end with a successful read, and the area's SVG is set to the id taken from
		// that entry.
		svgArea.setSVG(((DTO) getRes.get()).get(DTId.class).get());

		return svgArea.getArea();
	}

}
