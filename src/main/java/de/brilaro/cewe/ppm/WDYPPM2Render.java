/*
 * Converts document-model objects (areas, production backgrounds, groups) into render-model
 * objects. The single-argument convert overloads each wrap one area abstraction, and
 * convert(project, Area) dispatches on the area type to them, passing the project along only for
 * production backgrounds, which need its data source pool. Unknown area types and backgrounds
 * without alignment or background yield null, so callers must handle null results.
 */
package de.brilaro.cewe.ppm;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.model.RDrawing;
import de.brilaro.cewe.render.model.RGroup;
import de.brilaro.cewe.render.model.RImage;
import de.brilaro.cewe.render.model.RObject;
import de.brilaro.cewe.render.model.RSVG;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaDrawing;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaHtmlWithAddress;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground;
import de.brilaro.cewe.wdyppm.v1.AreaSVG;
import de.brilaro.cewe.wdyppm.v1.AreaSVGCalendarium;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;

import java.io.IOException;

import org.slf4j.LoggerFactory;

public class WDYPPM2Render
{

    public static RImage convert(AreaImage image)
    {
        return PPMRImage.createFromImage(image);
    }

    public static RSVG convert(AreaSVGCalendarium calendarium)
    {
        return PPMRSVG.createFromSVGCalendarium(calendarium);
    }

    public static RSVG convert(AreaSVG svg)
    {
        return PPMRSVG.createFromSVG(svg);
    }

    /**
     * Returns the concrete PPMRHTML; PostcardMarkupGenerator.createMarkup(RHTML) casts its
     * argument to this type.
     */
    public static PPMRHTML convert(AreaHtml html)
    {
        return new PPMRHTML(html);
    }

    public static RDrawing convert(AreaDrawing drawing)
    {
        return PPMRDrawing.createFromDrawing(drawing);
    }

    public static RImage convert(final CWProject<? extends ProjectDocument> project, final AreaProductionBackground background)
    {
        if (background.getAlignment() != null && background.getBackground() != null)
        {
            float[] innerMatrix = null;
            try
            {
                innerMatrix = background.getAlignment().getInnerMatrix(project.getDSPool(), background);
            }
            catch (IOException e)
            {
                // An IOException from computing the matrix is rethrown unchecked, so a read
                // failure aborts the conversion instead of returning null.
                throw new RuntimeException(e);
            }
            // The result is a custom image with the background id as its file and the computed
            // inner matrix, so it has no AreaImage behind it.
            return PPMRImage.createCustom(background.getArea(), background.getBackground(), innerMatrix);
        }
        else
        {
            return null;
        }

    }

    public static RObject convert(final CWProject<? extends ProjectDocument> project, final Area area)
    {
        // The switch has no default: types without a case fall through to the warning and the null
        // below.
        switch (area.getType())
        {
            case Image:
                return WDYPPM2Render.convert(area.getAbstraction(AreaImage.class));
            case Drawing:
                return WDYPPM2Render.convert(area.getAbstraction(AreaDrawing.class));
            case Html:
                return WDYPPM2Render.convert(area.getAbstraction(AreaHtml.class));
            case HtmlWithAddress:
                return WDYPPM2Render.convert(area.getAbstraction(AreaHtmlWithAddress.class));
            case ProductionBackground:
                return WDYPPM2Render.convert(project, area.getAbstraction(AreaProductionBackground.class));
            case SVG:
                return WDYPPM2Render.convert(area.getAbstraction(AreaSVG.class));
            case SVGCalendarium:
                return WDYPPM2Render.convert(area.getAbstraction(AreaSVGCalendarium.class));
        }
        LoggerFactory.getLogger(WDYPPM2Render.class).warn("dunno convert: " + area.getType());
        return null;
    }

    public static RGroup convert(final CWProject<? extends ProjectDocument> project, final GroupId gr)
    {
        // Looks the group up by id in the project's model and wraps it, together with the project,
        // in a PPMRGroup.
        Group group = project.getModel().get().getGroup(gr);
        return new PPMRGroup(project, group);
    }
}
