/*
 * Declares a calendar SVG area: the AreaSVG image by Id, plus a month of no fixed type and a
 * background colour held as an int.
 */
package de.brilaro.cewe.wdyppm.v1;

import std.datasource.abstractions.dao.Id;

public interface AreaSVGCalendarium extends AreaSVG {
    @Override
    Id getSVG();


    /**
     * @todo no java type
     */
    Object getMonth();


    /**
     * @todo no java type
     */
    int getBackgroundColor();

    void setBackgroundColor(int color);

    @Override
    void setSVG(Id svg);
}
