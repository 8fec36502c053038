/*
 * Feature flags of the graphics library; isActive asks Features about the constant itself.
 */
package com.brilaro.wdg;

import std.Features;

/**
 * Feature flags of the graphics library.
 */
public enum FeaturesWDG implements Features.Feature {
    /** When decoding fails, the source's first bytes are analyzed and logged. */
    PrintSrcAnalyzeIfDecodingFailed;

    @Override
    public boolean isActive() {
        return Features.isActive(this);
    }
}
