/*
 * Renders an HTML object. The markup is parsed once per distinct text and laid out to the object's
 * width and height. It is then painted on a canvas scaled by the resolution hint, over a
 * background fill when one is set.
 */
package de.brilaro.cewe.render.renderelements;

import com.brilaro.wdg.Color;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;

import de.brilaro.cewe.render.model.RHTML;
import de.brilaro.core.io.UtilHash;
import de.brilaro.html.HTMLEngine;
import de.brilaro.xml.serializer.reflection.XMLHelper;

import java.util.HashMap;

import org.w3c.dom.Document;

public class RE_Html extends AbsRenderElementProduction<RHTML> {
    private final HashMap<String, Document> mCache;

    public RE_Html(IGraphics context, RHTML obj, HashMap<String, Document> cache) {
        super(context, obj);
        mCache = cache;
    }

    @Override
    protected void render(ICanvas canvas, float aResScaleHint) throws Exception {
        String markup = getObject().getMarkup();
        // The MD5 of the markup keys the shared cache, so equal markup reuses one parsed document.
        String id = UtilHash.getMD5(markup);
        Document html = mCache.get(id);
        if (html == null) {
            html = XMLHelper.load(markup);
            mCache.put(id, html);
        }


        HTMLEngine htmlEngine = new HTMLEngine(getContext());
        htmlEngine.buildRenderTree(html);
        // Layout uses unscaled object units; the scale is applied to the canvas afterwards.
        htmlEngine.layoutRenderTree(getObject().getWidth(), getObject().getHeight());


        canvas.save();
        canvas.scale(aResScaleHint, aResScaleHint);


        int bgColor = getObject().getBackgroundColor();
        // A fully transparent background is skipped; otherwise the fill is clipped to the object's
        // box and the clip undone in finally.
        if (Color.alpha(bgColor) > 0) {
            try {
                bgColor = Color.argb(Color.alpha(bgColor), Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor));
                canvas.save();
                canvas.clipRect(0, 0, getObject().getWidth(), getObject().getHeight());
                canvas.drawColor(bgColor);
            } finally {
                canvas.restore();
            }
        }
        htmlEngine.paintRenderTree(canvas);


        canvas.restore();
    }

}
