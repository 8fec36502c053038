package de.brilaro.cewe.card.designs.elements.impl;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.card.designs.Design;
import de.brilaro.cewe.card.designs.elements.DesignElement;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.core.math.Matrix3f;
import de.brilaro.html.Unit;

import java.util.List;

import org.w3c.dom.Element;

import std.datasource.DataSource;
import std.datasource.abstractions.dao.Id;

/**
 * A filled SVG rectangle turned into an HTML area that keeps only its background color.
 */
public class Rect extends ElementBase
{

	Integer mFillColor = null;

	public Rect(Layer layer)
	{
		super(layer);
	}

	@Override
	public DesignElement.ElementType getElementType()
	{
		return DesignElement.ElementType.RECT;
	}

	@Override
	public synchronized Area addAsArea(Matrix3f pageMatrix, ProjectDocument ppm, Group pageDocument, List<Id> imageReferences, DataSource ds)
	{
		synchronized (pageDocument)
		{
			//we can not control the content size (we do not know), but we have hints to construct a reasonable default text

			final Area area = ppm.addArea(pageDocument.getId(), SubGroupId.USER_3, AreaType.Html);
			try
			{
				setAreaProperties(pageMatrix, area);

				final Markers.MarkerSet<Markers.AreaRestrictionFlag> restrictions = area.getMarkerHelper().getRestrictions();
				// The rectangle's content is fixed while its background may still be changed.
				restrictions.put(Markers.AreaRestrictionFlag.FIXED_CONTENT_VARIABLE_BACKGROUND);

				// textareas may not be larger than the page size. Adjust to max value.
				RectF bounds = ppm.getPlaneBounds(pageDocument.getId(), PlaneType.SinglePageBleed);
				// Width and height are capped separately to the page-with-bleed size; the position
				// is left unchanged, so the area can still extend past the page.
				if (area.getWidth() > bounds.width())
				{
					area.setWidth(bounds.width());
				}
				if (area.getHeight() > bounds.height())
				{
					area.setHeight(bounds.height());
				}

				AreaHtml textArea = area.getAbstraction(AreaHtml.class);

				// only the background is taken over
				if (mFillColor != null)
				{
					textArea.setBackgroundColor(mFillColor);
				}
				//We assume a very small text by default.

				final HtmlTextEditorPPM texted = HtmlTextEditorPPM.editHTML(textArea);
				texted.setTextSize(10, Unit.POINT);
				// A blank two-line text at 10 point keeps the area from having empty content while
				// staying minimal.
				texted.setText(" \n ");
				texted.invalidate();

				return area;
			} catch (Throwable t)
			{
				// The added area is removed on any failure before rethrowing.
				ppm.removeArea(area.getId());
				throw t;
			}
		}
	}

	@Override
	public void parseXML(Element element) throws Design.ParseException
	{
		Integer perfectialBgColor;
		String fill = element.getAttribute("fill");
		if (!fill.isEmpty())
		{
			try
			{
				// A bad fill color goes to the document's handler; if that does not throw, the
				// rectangle has no background color.
				perfectialBgColor = new Integer(SVGUtils.parseColor(fill));
			} catch (Design.ParseException e)
			{
				Document.handleParseException(e);
				perfectialBgColor = null;
			}
		} else
		{
			perfectialBgColor = null;
		}

		// delay setting values until the parsing that may throw is done
		synchronized (this)
		{
			super.parseXML(element);
			this.mFillColor = perfectialBgColor;
		}
	}
}
