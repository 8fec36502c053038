/*
 * Render-model view of an SVG frame: the stored file and the matrix placing its content.
 */
package de.brilaro.cewe.render.model;

import std.datasource.abstractions.dao.Id;

/**
 * An SVG document placed in a frame.
 */
public interface RSVG extends RObject {

    Id getFile();

    /**
     * Fills the caller-supplied 9-value array with the inner matrix.
     */
    void getInnerMatrix(float[] m);
}
