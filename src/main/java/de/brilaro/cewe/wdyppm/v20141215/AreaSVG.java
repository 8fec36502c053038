/*
 * Vector-image area abstraction that gets and sets its SVG by Id.
 */
package de.brilaro.cewe.wdyppm.v20141215;

import std.datasource.abstractions.dao.Id;

public interface AreaSVG extends AreaBase {
    Id getSVG();

    void setSVG(Id svg);
}
