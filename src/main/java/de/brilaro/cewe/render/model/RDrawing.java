/*
 * Render-model view of a vector drawing: the stored file and the matrix that places it.
 */
package de.brilaro.cewe.render.model;

import std.datasource.abstractions.dao.Id;

/**
 * A drawing (vector strokes) placed by a drawing matrix.
 */
public interface RDrawing extends RObject {

    Id getFile();

    /**
     * Fills the caller-supplied 9-value array with the drawing matrix.
     */
    void getDrawingMatrix(float[] m);
}
