/*
 * Describes a placed, possibly rotated rectangle: its upper-left position, scaled size, rotation
 * and content rotation, plus bounding box and corner points queried for a scaling factor,
 * optionally with production scaling or rotation taken into account.
 */
package de.torviria.xsvg;

public interface SVGRectangle {

    Point getUpperLeft();

    Dimension getScaledSize();

    float getRotation();

    ViewportRotation getRotationOfContent();

    Point getBoundingBoxOrigin(float scaling, boolean considerProductionScaling);

    Dimension getBoundingBoxDimension(float scaling);

    Point getUpperLeftCorner(float scaling, boolean considerProductionRotation);

    Point getUpperRightCorner(float scaling, boolean considerProductionRotation);

    Point getLowerLeftCorner(float scaling, boolean considerProductionRotation);

    Point getLowerRightCorner(float scaling, boolean considerProductionRotation);

}
