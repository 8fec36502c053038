/*
 * Mixin that settings interfaces may extend to carry the part of the image they apply to.
 */
package com.brilaro.wdg.filter;

import com.brilaro.wdg.SubBitmapIntrinsics;

import de.brilaro.property.PropertyWrite;

/**
 * Settings of a filter which may apply to a part (sub bitmap) of the image only.
 */
public interface SubBitmapIntrinsicSettings {
    PropertyWrite<SubBitmapIntrinsics> subBitmap();
}
