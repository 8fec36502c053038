/*
 * Adds a prepare and release step around run for filters needing whole-image state.
 */
package com.brilaro.wdg.filter;

import com.brilaro.wdg.IBitmap;

/**
 * A filter which computes state from the whole image before it runs (once per filter stack), and releases it.
 */
public interface ImageFilterStateful<S extends FilterSettings> extends ImageFilter<S> {
    void prepare(FilterContext<S> context, IBitmap fullIntentBitmap) throws FilterException;

    /**
     * Also called by the factory on a prototype that was never prepared.
     */
    void unprepare();
}
