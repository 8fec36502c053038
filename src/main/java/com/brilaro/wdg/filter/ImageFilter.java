/*
 * Contract each filter implements; the factory reads getId and getTemplates from a prototype, and
 * callers invoke run with a context holding the settings.
 */
package com.brilaro.wdg.filter;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.PixelFormat;

import java.util.List;
import java.util.Set;

/**
 * Applies settings S to a bitmap in place.
 */
public interface ImageFilter<S extends FilterSettings> {
    /**
     * The id the settings name in {@link FilterSettings#filterId()}.
     */
    String getId();

    /**
     * The presets of this filter, the default first.
     */
    List<Template<S>> getTemplates();

    Set<PixelFormat> getSupportedFormats();

    /**
     * The version of the filter's algorithm; results of different versions differ.
     */
    int getVersion();

    /**
     * Reads its settings from the context; the pixel filters return at once when they are
     * disabled.
     */
    void run(FilterContext<S> context, IBitmap bitmap) throws FilterException;
}
