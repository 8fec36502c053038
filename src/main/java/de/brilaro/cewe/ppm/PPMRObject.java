/*
 * Shared base of the area adapters: it keeps the wrapped Area and answers id, position, size,
 * rotation and auto-rotation from it on every call, so moving the area moves the render object
 * with no refresh; subclasses add type, emptiness and content.
 */
package de.brilaro.cewe.ppm;

import de.brilaro.cewe.render.model.RObject;
import de.brilaro.cewe.wdyppm.v1.Area;

/**
 * Base of the render-model adapters over a project area: the placement is read live from the
 * area.
 */
public abstract class PPMRObject implements RObject
{
    private final Area mArea;

    protected PPMRObject(Area area)
    {
        mArea = area;
    }

    public Area getArea()
    {
        return mArea;
    }

    @Override
    public String getId()
    {
        return mArea.getId();
    }

    @Override
    public float getLeft()
    {
        return mArea.getLeft();
    }

    @Override
    public float getTop()
    {
        return mArea.getTop();
    }

    @Override
    public float getWidth()
    {
        return mArea.getWidth();
    }

    @Override
    public float getHeight()
    {
        return mArea.getHeight();
    }

    @Override
    public float getRotation()
    {
        return mArea.getRotation();
    }

    @Override
    public boolean isFixedAutoRotation()
    {
        // Read from the area's markers, not from a plain property of the area.
        return mArea.getMarkerHelper().isFixedAutoRotation();
    }
}
