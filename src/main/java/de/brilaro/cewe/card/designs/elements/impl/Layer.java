/*
 * Parses one layer of a design file and places its elements on a page. parseXML maps the
 * "layertype" attribute to a LayerType and turns each child element into a design element through
 * parseElement. It then stores the type and the element array together. addAreas asks each
 * element, in order, to add its area under a lock on the page group. If any element fails, it
 * removes the areas already added.
 */
package de.brilaro.cewe.card.designs.elements.impl;

import de.brilaro.cewe.card.designs.Design;
import de.brilaro.cewe.card.designs.elements.DesignDocument;
import de.brilaro.cewe.card.designs.elements.DesignElement;
import de.brilaro.cewe.card.designs.elements.DesignLayer;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.core.log.Log;
import de.brilaro.core.math.Matrix3f;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import std.datasource.DataSource;
import std.datasource.abstractions.dao.Id;

public class Layer implements DesignLayer
{

	Document mDocument;
	LayerType mLayerType;
	/**
	 * Null until parseXML succeeds; addAreas iterates over it, so parsing must come first.
	 */
	DesignElement[] mElements;

	public Layer(Document document)
	{
		mDocument = document;
	}

	@Override
	public LayerType getLayerType()
	{
		return mLayerType;
	}

	@Override
	public DesignDocument getParentDocument()
	{
		return mDocument;
	}

	@Override
	public DesignElement[] getElements()
	{
		return mElements;
	}

	public void parseXML(Element element) throws Design.ParseException
	{
		LayerType layerType;
		// A missing attribute reads as an empty string, and any value other than the three known
		// ones throws UnknownLayerType.
		String str = element.getAttributeNS(element.getOwnerDocument().lookupNamespaceURI("cewe"), "layertype");
		if ("transfer".equals(str))
		{
			layerType = LayerType.TRANSFER;
		} else if ("render".equals(str))
		{
			layerType = LayerType.RENDER;
		} else if ("reference".equals(str))
		{
			layerType = LayerType.REFERENCE;
		} else
		{
			throw new UnknownLayerType(str);
		}
		//iterate elements
		ArrayList el = new ArrayList(64);
		// Only element children are considered, and their document order is kept in the element
		// array.
		NodeList childNodes = element.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++)
		{
			Node item = childNodes.item(i);
			if (item.getNodeType() == Node.ELEMENT_NODE)
			{
				Element e = (Element) item;
				DesignElement de = parseElement(e);
				// parseElement may return null to signal, that the element was ignored intentionally
				if (de != null)
				{
					el.add(de);
				}
			}
		}
		synchronized (this)
		{
			// delay any modifications of fields until nothing can throw anymore
			this.mLayerType = layerType;
			this.mElements = (DesignElement[]) el.toArray(new DesignElement[el.size()]);
		}
	}

	/**
	 * Chooses the element type by local name. "g" and "path" become InlineSVG objects, which are
	 * parsed and returned at once because InlineSVG is not an ElementBase. Unknown names go to
	 * Document.handleUnknownElement and are otherwise skipped by returning null.
	 */
	protected DesignElement parseElement(Element element) throws Design.ParseException
	{
		ElementBase de;
		String localName = element.getLocalName();
		if ("textarea".equals(localName))
		{
			de = new Text(this);
		} else if ("image".equals(localName))
		{
			de = new Image(this);
		} else if ("rect".equals(localName))
		{
			de = new Rect(this);
		} else if ("g".equals(localName) || "path".equals(localName))
		{
			InlineSVG svg = new InlineSVG(this);
			svg.parseXML(element);
			return svg;
		} else
		{
			Document.handleUnknownElement(element);
			Log.d(getClass(), "Ignoring unknown element-type " + localName);
			return null;
		}
		de.parseXML(element);
		return de;
	}

	@Override
	public List<Area> addAreas(Matrix3f pageMatrix, ProjectDocument ppm, Group pageDocument, List<Id> imageReferences, DataSource ds) throws Design.ApplicationException, Design.ParseException
	{
		List<Area> areas = new ArrayList(16);
		// This is the same page-group lock that Image.addAsArea takes.
		synchronized (pageDocument)
		{
			try
		{
			// Every element receives the same imageReferences list, so image fallbacks consume it
			// in element order.
			for (DesignElement de : mElements)
			{
				Area area = de.addAsArea(pageMatrix, ppm, pageDocument, imageReferences, ds);
				areas.add(area);
			}
		}
			// make it atomic, so undo any change we have made so far
			catch (Throwable te)
		{
			// Removes only the areas of elements that had already succeeded, since the failing
			// element's area was never added to the list.
			for(Area a : areas){
				ppm.removeArea(a.getId());
			}
			throw te;
		}
		}
		return areas;
	}

	/**
	 * Thrown by parseXML for a layertype value other than transfer, render or reference.
	 */
	public static class UnknownLayerType extends Design.ParseException
	{

		public UnknownLayerType()
		{
		}

		public UnknownLayerType(String s)
		{
			super(s);
		}

		public UnknownLayerType(String s, Throwable throwable)
		{
			super(s, throwable);
		}

		public UnknownLayerType(Throwable throwable)
		{
			super(throwable);
		}

		public UnknownLayerType(String s, Throwable throwable, boolean b, boolean b1)
		{
			super(s, throwable, b, b1);
		}
	}

}
