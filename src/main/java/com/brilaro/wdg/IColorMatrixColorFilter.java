package com.brilaro.wdg;

/**
 * A colour filter transforming colours by a 4x5 matrix (20 values, row major, as android.graphics.ColorMatrix).
 */
public interface IColorMatrixColorFilter extends IColorFilter {
}
