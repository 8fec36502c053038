/*
 * Path builder tied to an IGraphics: moveTo starts a contour, lineTo and cubicTo extend it, and
 * rLineTo moves relative to the last point.
 */
package com.brilaro.wdg;

/**
 * A geometric path of lines and curves.
 */
public interface IPath {
    IGraphics getGraphics();

    void moveTo(float x, float y);

    void lineTo(float x, float y);

    void rLineTo(float x, float y);

    void cubicTo(float controlX1, float controlY1, float controlX2, float controlY2, float x, float y);
}
