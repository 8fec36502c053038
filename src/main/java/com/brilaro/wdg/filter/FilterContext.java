/*
 * Per-filter view of a FilterStack run. reset sets the origin, bitmap and settings that the next
 * filter sees, filters read them through the getters, and destroy clears them. One Origin object
 * is reused and overwritten by each reset. Interruption comes from a flag set by interrupt, which
 * nothing here clears, or from the running thread's interrupt status.
 */
package com.brilaro.wdg.filter;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IBitmap;

import javax.annotation.Nullable;

import std.datasource.AccessId;
import std.datasource.DTO;

/**
 * What a filter of a {@link FilterStack} sees while it runs: its settings, the bitmap being filtered and the origin
 * (the source image the bitmap was made from). A context can be interrupted, which stops the stack between filters.
 */
public class FilterContext<S extends FilterSettings> {
    private final FilterStack mStack;
    private final Origin mOrigin = new Origin();
    /**
     * Volatile so that interrupt can be called from a thread other than the one running the
     * filters.
     */
    private volatile boolean mInterrupted;
    private boolean mDestroyed;
    private S mSettings;
    private IBitmap mBitmap;

    public FilterContext(FilterStack stack) {
        mStack = stack;
    }

    /**
     * Sets what the next filter sees.
     */
    @SuppressWarnings("unchecked")
    void reset(@Nullable AccessId source, @Nullable DTO origin, @Nullable Dimension originSize, IBitmap bitmap, FilterSettings settings) {
        mOrigin.mSource = source;
        mOrigin.mDTO = origin;
        // Without a given origin size, the bitmap's own size is used; for example, a 640x480
        // bitmap gives 640x480.
        mOrigin.mDimension = originSize != null ? originSize : new Dimension(bitmap.getWidth(), bitmap.getHeight());
        mBitmap = bitmap;
        // Unchecked cast: the settings must be of the type S that the filter expects, or a
        // ClassCastException appears later where getSettings is used.
        mSettings = (S) settings;
    }

    public S getSettings() {
        return mSettings;
    }

    public IBitmap getBitmap() {
        return mBitmap;
    }

    public Origin getOrigin() {
        return mOrigin;
    }

    public FilterStack getStack() {
        return mStack;
    }

    public void interrupt() {
        mInterrupted = true;
    }

    public boolean isInterrupted() {
        // Also true when the running thread was interrupted, without clearing that thread's flag.
        return mInterrupted || Thread.currentThread().isInterrupted();
    }

    void destroy() {
        mDestroyed = true;
        mSettings = null;
        mBitmap = null;
    }

    public boolean isDestroyed() {
        return mDestroyed;
    }

    /**
     * The source image of the filtered bitmap.
     */
    public class Origin {
        private AccessId mSource;
        private DTO mDTO;
        private Dimension mDimension;

        /**
         * The (rotated) size of the source image; the filtered bitmap has the same aspect ratio.
         */
        public Dimension getDimension() {
            return mDimension;
        }

        /**
         * Where the source image can be read; null if the stack has no origin.
         */
        @Nullable
        public AccessId getSourceAccess() {
            return mSource;
        }

        /**
         * The entry of the source image; null if the stack has no origin.
         */
        @Nullable
        public DTO getSourceDataObject() {
            return mDTO;
        }
    }
}
