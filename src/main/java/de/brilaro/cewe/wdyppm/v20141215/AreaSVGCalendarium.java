package de.brilaro.cewe.wdyppm.v20141215;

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
    Object getBackgroundColor();

    @Override
    void setSVG(Id svg);
}
