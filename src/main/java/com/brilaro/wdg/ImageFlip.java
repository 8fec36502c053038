/*
 * Names the three mirrorings that ImageOrientation pairs with a clockwise rotation.
 */
package com.brilaro.wdg;

/**
 * A mirroring of an image, applied before its rotation.
 */
public enum ImageFlip {
    None,
    Horizontal,
    Vertical
}
