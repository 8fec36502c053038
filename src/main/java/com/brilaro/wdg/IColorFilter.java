/*
 * A colour filter tied to an IGraphics and released by destroy.
 */
package com.brilaro.wdg;

/**
 * A filter which modifies the colour of each pixel drawn with a paint.
 */
public interface IColorFilter {
    IGraphics getGraphics();

    void destroy();
}
