/*
 * Render-model view of a bitmap image: the stored file, a decoration, optional filter effects, and
 * border settings through RBorder, all positioned by an inner matrix.
 */
package de.brilaro.cewe.render.model;

import com.brilaro.wdg.filter.FilterSettings;

import de.brilaro.cewe.wdyppm.v1.AreaDecoration;

import java.util.List;

import std.datasource.abstractions.dao.Id;

/**
 * A bitmap image placed by an inner matrix inside its frame.
 */
public interface RImage extends RObject, RBorder {

    /**
     * Fills the caller-supplied 9-value array with the inner image matrix.
     */
    void getInnerImageMatrix(float[] m);

    Id getFile();

    AreaDecoration getDecoration();

    /**
     * @return the image effects, or null when there are none
     */
    List<FilterSettings> getEffects();
}
