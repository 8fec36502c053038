/*
 * Presents an SVG area to the renderer: placement comes from PPMRObject, the type is the one given
 * at construction, and emptiness, file id and inner matrix are forwarded to the wrapped AreaSVG.
 */
package de.brilaro.cewe.ppm;

import de.brilaro.cewe.render.model.RSVG;
import de.brilaro.cewe.render.model.RType;
import de.brilaro.cewe.wdyppm.v1.AreaSVG;

import std.datasource.abstractions.dao.Id;

/**
 * Render-model adapter around an AreaSVG (or AreaSVGCalendarium).
 */
public class PPMRSVG extends PPMRObject implements RSVG
{
    private final AreaSVG mSvg;
    private final RType mType;

    public PPMRSVG(AreaSVG svg, RType type)
    {
        super(svg.getArea());
        mSvg = svg;
        mType = type;
    }

    public static PPMRSVG createFromSVG(AreaSVG svg)
    {
        return new PPMRSVG(svg, RType.SVG);
    }

    public static PPMRSVG createFromSVGCalendarium(AreaSVG calendarium)
    {
        return new PPMRSVG(calendarium, RType.SVG);
    }

    @Override
    public RType getType()
    {
        return mType;
    }

    @Override
    public boolean isEmpty()
    {
        return mSvg.isEmpty();
    }

    @Override
    public Id getFile()
    {
        return mSvg.getSVG();
    }

    @Override
    public void getInnerMatrix(float[] m)
    {
        // Fills the caller's array; the matrix is the SVG's inner one, not the area placement.
        mSvg.getInnerMatrix(m);
    }

    /**
     * Package-only access to the wrapped AreaSVG.
     */
    AreaSVG getDelegate()
    {
        return mSvg;
    }
}
