/*
 * Declares access to an area's drawing Id and a matrix passed as a float array.
 */
package de.brilaro.cewe.wdyppm.v1;

import std.datasource.abstractions.dao.Id;

/**
 * A drawing encapsulated in an area
 */
public interface AreaDrawing extends AreaBase {
    public Id getDrawing();
    public void setDrawing(Id drawing);
    public void getDrawingMatrix(float [] m);
    public void setDrawingMatrix(float [] m);
}
