package de.brilaro.cewe.render.renderelements;

import com.brilaro.wdg.Color;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;

import de.brilaro.cewe.render.model.RHTML;
import de.brilaro.cewe.render.model.RImage;
import de.brilaro.cewe.render.model.RSVG;
import de.brilaro.cewe.wdyppm.v1.border.BorderColorStroke;

import java.util.HashMap;

import std.datasource.DataSourcePool;

public class RenderFactory {
    public interface IArea {
        float getHeight();

        float getWidth();
    }

    /**
     * The bounds a border is drawn around (the area's width and height).
     */
    public interface BorderBounds extends IArea {
    }


    /**
     * Renders synchron the supplied {@link RImage} with the given factor and including all effects into a newly created
     * bitmap image, which is returned. It is the caller's responsibility to manage the bitmap (destroy it).
     * Be aware, that the bitmap is probably very large, if the res scale is large or the base image has a very high
     * resolution.
     *
     * @param context  a context to use to create the bitmap and paint objects
     * @param obj      the image object to render
     * @param resScale the factor to use, 1 means: same size as in the supplied {@link RImage}
     * @return a new bitmap which must be destroyed
     * @throws Exception
     */
    public static IBitmap renderImage(IGraphics context, RImage obj, DataSourcePool pool, float resScale) throws Exception {
        RE_ImageProduction p = new RE_ImageProduction(context, obj, pool, null);
        p.render(resScale);
        return p.getRenderBuffer();
    }

    public static IBitmap renderHtml(IGraphics context, RHTML obj, float resScale) throws Exception {
        RE_Html p = new RE_Html(context, obj, new HashMap<>());
        p.render(resScale);
        return p.getRenderBuffer();
    }

    public static void renderHtml(ICanvas canvas, RHTML obj, float resScale) throws Exception {
        RE_Html p = new RE_Html(canvas.getGraphics(), obj, new HashMap<>());
        p.renderWithoutBuffer(canvas, resScale);
    }


    public static void renderBorderColorStroke(ICanvas canvas, IArea area, BorderColorStroke.BorderSettingsColorStroke obj, Float resScale) {
        //color
        IPaint p = canvas.getGraphics().createPaint();

        // The colour channels are 0..1 floats. For example, 0.5 gives 128.
        float redFloat = obj.colorRed().get();
        float greenFloat = obj.colorGreen().get();
        float blueFloat = obj.colorBlue().get();

        int color = Color.rgb(Math.round(redFloat * 255), Math.round(greenFloat * 255), Math.round(blueFloat * 255));

        //render
        p.setAntiAlias(true);
        p.setColor(color);

        float fragW = 4f;

        // A null resScale means no zoom.
        float zoomFactor = resScale != null ? resScale : 1f;
        int areaW = (int) (area.getWidth() * zoomFactor);
        int areaH = (int) (area.getHeight() * zoomFactor);
        // For example, a width of 0.5 at zoom 2 gives 10 px. The value is truncated toward zero.
        int borderW = (int) (obj.width().get() * 10 * zoomFactor);//10 is the size of one width unit represented in pixel

        switch (obj.position().get()) {
            case OUTSIDE:
                //the border lies outside of the area and reaches fragW into it

                float debugLL = -borderW;
                float debugTT = -borderW;
                float debugRR = debugLL + areaW + 2 * borderW;
                float debugBB = debugTT + areaH + 2 * borderW;

                //paint the 4 sides of the border
                canvas.drawRect(debugLL, debugTT, debugRR, fragW, p);
                canvas.drawRect(debugLL, areaH - fragW, debugRR, debugBB, p);
                canvas.drawRect(debugLL, 0, fragW, areaH, p);
                canvas.drawRect(areaW - fragW, 0, debugRR, areaH, p);
                break;
            case INSIDE:
                //the border lies inside of the area and reaches fragW out of it

                float debugllFragI = -fragW;
                float debugttFragI = -fragW;
                float debugrrFragI = debugllFragI + areaW + 2 * fragW;
                float debugbbFragI = debugttFragI + areaH + 2 * fragW;

                //paint the 4 sides of the border
                canvas.drawRect(debugllFragI, debugttFragI, debugrrFragI, borderW, p);
                canvas.drawRect(debugllFragI, areaH - borderW, debugrrFragI, debugbbFragI, p);
                canvas.drawRect(debugllFragI, borderW - fragW, borderW, areaH - borderW + fragW, p);
                canvas.drawRect(areaW - borderW, borderW - fragW, debugrrFragI, areaH - borderW + fragW, p);
                break;
            case CENTER:
                //the border is centered on the outline of the area

                float debugllFragC = -borderW / 2f;
                float debugttFragC = -borderW / 2f;
                float debugrrFragC = debugllFragC + areaW + borderW;
                float debugbbFragC = debugttFragC + areaH + borderW;

                //paint the 4 sides of the border
                canvas.drawRect(debugllFragC, debugttFragC, debugrrFragC, borderW / 2f, p);
                canvas.drawRect(debugllFragC, areaH - borderW / 2f, debugrrFragC, debugbbFragC, p);
                canvas.drawRect(debugllFragC, debugttFragC, borderW / 2f, debugbbFragC, p);
                canvas.drawRect(areaW - borderW / 2f, debugttFragC, areaW + borderW / 2f, debugbbFragC, p);
                break;
        }
    }

    /**
     * Renders synchron the supplied {@link RSVG} with the given factor into a newly created
     * bitmap image, which is returned. It is the caller's responsibility to manage the bitmap (destroy it).
     *
     * @param context  a context to use to create the bitmap and paint objects
     * @param obj      the svg object to render
     * @param resScale the factor to use, 1 means: same size as in the supplied {@link RSVG}
     * @return a new bitmap which must be destroyed
     * @throws Exception
     */
    public static IBitmap renderSvg(IGraphics context, RSVG obj, DataSourcePool pool, float resScale) throws Exception {
        RE_Svg p = new RE_Svg(context, obj, pool);
        p.render(resScale);
        return p.getRenderBuffer();
    }

}
