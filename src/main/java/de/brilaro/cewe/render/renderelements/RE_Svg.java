/*
 * Reads an SVG file from the data source pool and clears the canvas to color 0. It then scales the
 * canvas so the document's width and height map onto the object's size times the resolution hint.
 */
package de.brilaro.cewe.render.renderelements;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;

import de.brilaro.cewe.render.model.RSVG;
import de.brilaro.core.io.IOException;

import org.slf4j.LoggerFactory;

import std.Result;
import std.datasource.DS;
import std.datasource.DataSourcePool;

public class RE_Svg extends AbsRenderElementProduction<RSVG> {
    private DataSourcePool mPool;
    
    public RE_Svg(IGraphics context, RSVG obj, DataSourcePool pool) {
        super(context, obj);
        mPool = pool;
    }
    
    @Override
    protected void render(ICanvas canvas, float aResScaleHint) throws Exception {
        canvas.drawColor(0);
        
        DS.read(mPool, getObject().getFile(), in -> {
            SVG svg;
            try {
                svg = SVG.getFromInputStream(in);
            } catch (SVGParseException e) {
                // Parse errors are rethrown as the project's IOException.
                throw new IOException(e);
            }
            
            // Example: width 200, hint 2 and document width 100 give scaleX 4; the two axes scale
            // independently, so the aspect ratio can change.
            float scaleX = getObject().getWidth() * aResScaleHint / svg.getDocumentWidth();
            float scaleY = getObject().getHeight() * aResScaleHint / svg.getDocumentHeight();
            
            canvas.scale(scaleX, scaleY);
            
            LoggerFactory.getLogger(this.getClass()).warn("FIX ME: SVG on new wdg2api");
            
            return Result.none();
        }).assertOk();
        
        
    }
}
