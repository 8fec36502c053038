/*
 * Adapter handing the render factory only an area's current size; width and height are read from
 * the area on each call, not copied at construction.
 */
package de.brilaro.cewe.ppm;

import de.brilaro.cewe.render.renderelements.RenderFactory;
import de.brilaro.cewe.wdyppm.v1.Area;

/**
 * Exposes only the area's width and height to the render factory.
 */
class WDYPPM2OrderTxTAreaSize implements RenderFactory.IArea
{
    /**
     * Held but not read by these methods.
     */
    final WDYPPM2OrderTxT owner;
    final Area area;

    WDYPPM2OrderTxTAreaSize(WDYPPM2OrderTxT owner, Area area)
    {
        this.owner = owner;
        this.area = area;
    }

    @Override
    public float getWidth()
    {
        return area.getWidth();
    }

    @Override
    public float getHeight()
    {
        return area.getHeight();
    }
}
