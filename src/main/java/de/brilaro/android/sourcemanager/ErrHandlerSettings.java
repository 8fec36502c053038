/*
 * Chainable options for ErrHandlerBuilder; each setter returns the same instance. Alternative-path
 * search starts enabled, and the DTO cache flag starts false.
 */
package de.brilaro.android.sourcemanager;

public class ErrHandlerSettings {
    private boolean mSearchForAlternativePathEnabled;
    private boolean mUseDTOCache;

    public ErrHandlerSettings() {
        // When this flag is on, ResourceNotFound and NoData errors open the linker dialog instead
        // of failing at once.
        mSearchForAlternativePathEnabled = true;
    }

    public ErrHandlerSettings enableSearchForAlternativePath() {
        mSearchForAlternativePathEnabled = true;
        return this;
    }

    public ErrHandlerSettings disableSearchForAlternativePath() {
        mSearchForAlternativePathEnabled = false;
        return this;
    }

    public ErrHandlerSettings enableDTOCache() {
        mUseDTOCache = true;
        return this;
    }

    public ErrHandlerSettings disableDTOCache() {
        mUseDTOCache = false;
        return this;
    }

    boolean isSearchForAlternativePathEnabled() {
        return mSearchForAlternativePathEnabled;
    }

    boolean isUseDTOCache() {
        return mUseDTOCache;
    }
}
