/*
 * Satisfies the filter contract without touching pixels, so a pipeline can keep an entry under the
 * id it was given.
 */
package com.brilaro.wdg.filter.effects;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.PixelFormat;
import com.brilaro.wdg.filter.FilterContext;
import com.brilaro.wdg.filter.FilterSettings;
import com.brilaro.wdg.filter.ImageFilter;
import com.brilaro.wdg.filter.Template;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Stands for a filter which could not be created: leaves the bitmap as it is.
 */
public class NoOpFilter implements ImageFilter<FilterSettings> {
    private final String mId;

    public NoOpFilter(String id) {
        mId = id;
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public List<Template<FilterSettings>> getTemplates() {
        return Collections.emptyList();
    }

    @Override
    public Set<PixelFormat> getSupportedFormats() {
        // Accepts every pixel format, since it never reads the bitmap.
        return EnumSet.allOf(PixelFormat.class);
    }

    @Override
    public int getVersion() {
        // Version 0, distinct from the 1 of AbsPixelFilter filters.
        return 0;
    }

    /**
     * Ignores even the enabled flag; every call is a no-op.
     */
    @Override
    public void run(FilterContext<FilterSettings> context, IBitmap bitmap) {
        // nothing to do
    }
}
