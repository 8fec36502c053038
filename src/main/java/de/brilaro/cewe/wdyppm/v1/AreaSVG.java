/*
 * Declares an SVG area with an SVG id and an inner matrix exchanged through arrays the caller
 * supplies.
 */
package de.brilaro.cewe.wdyppm.v1;

import std.datasource.abstractions.dao.Id;

public interface AreaSVG extends AreaBase {
    void getInnerMatrix(float[] matrix);

    Id getSVG();

    void setInnerMatrix(float[] matrix);

    void setSVG(Id svg);
}
