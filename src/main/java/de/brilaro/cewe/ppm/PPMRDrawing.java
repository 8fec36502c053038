/*
 * Presents a project drawing area to the renderer: placement comes from PPMRObject, while type,
 * emptiness, file id and drawing matrix are forwarded to the wrapped AreaDrawing.
 */
package de.brilaro.cewe.ppm;

import de.brilaro.cewe.render.model.RDrawing;
import de.brilaro.cewe.render.model.RType;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaDrawing;

import std.datasource.abstractions.dao.Id;

/**
 * Render-model adapter around an AreaDrawing.
 */
public class PPMRDrawing extends PPMRObject implements RDrawing
{
    private final AreaDrawing mDrawing;

    public PPMRDrawing(Area area, AreaDrawing drawing)
    {
        super(area);
        mDrawing = drawing;
    }

    public static PPMRDrawing createFromDrawing(AreaDrawing drawing)
    {
        // Takes the area from the drawing itself, so area and drawing belong together.
        return new PPMRDrawing(drawing.getArea(), drawing);
    }

    @Override
    public RType getType()
    {
        return RType.Drawing;
    }

    @Override
    public boolean isEmpty()
    {
        return mDrawing.isEmpty();
    }

    @Override
    public Id getFile()
    {
        return mDrawing.getDrawing();
    }

    @Override
    public void getDrawingMatrix(float[] m)
    {
        // Fills the caller's array instead of returning a new one.
        mDrawing.getDrawingMatrix(m);
    }
}
