/*
 * Declares bitmap creation, cropping through a WDMatrix, scaling, and decoding of files with
 * optional EXIF handling or ScaleOptions. It also declares pixel copying and encoding to a file
 * path. Operations that touch files declare IOException.
 */
package de.brilaro.wdg;

import de.brilaro.core.graphics.ScaleOptions;

import java.io.IOException;

/**
 * Creates, decodes and encodes bitmaps of the legacy drawing API.
 */
public interface WDBitmapFactory {
    WDBitmap createBitmap(int width, int height, WDColorspace colorspace);
    de.brilaro.core.graphics.Dimension decodeBitmapSize(String path, boolean readExifOrientation) throws IOException;
    WDBitmap decode(String absolutePath, boolean applyExif) throws IOException;
    WDBitmap createBitmap(WDBitmap src, int x, int y, int width, int height, WDMatrix matrix, WDBitmapFactory.Interpolation interpolation);
    void encode(WDBitmap bitmap, String dstFilePath, WDBitmapFactory.Format format, int quality) throws IOException;
    boolean copyPixel(WDBitmap src, WDBitmap dst);
    WDBitmap scaleBitmap(WDBitmap src, int dstWidth, int dstHeight, Interpolation interpolation);
    WDBitmap createBitmap(WDBitmap src);
    WDBitmap decode(String absolutePath, boolean applyExif, ScaleOptions scaleOptions, Interpolation interpolation) throws IOException;

    /**
     * Output formats for encode; the quality is passed alongside the format.
     */
    enum Format {
        JPG,
        PNG
    }

    /**
     * Sampling choices for scaling, for matrix-based creation and for scaled decoding.
     */
    enum Interpolation {
        NearestNeighbor,
        Bilinear
    }
}
