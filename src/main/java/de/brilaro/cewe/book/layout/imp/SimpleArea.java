/*
 * Immutable rectangle stored as origin plus size; the far corner, centre and aspect ratio are
 * derived on every call rather than stored.
 */
package de.brilaro.cewe.book.layout.imp;

import de.brilaro.cewe.book.layout.ImageMeta;

/**
 * An immutable {@link ImageMeta.Area}.
 */
public class SimpleArea implements ImageMeta.Area {
    private final int x;
    private final int y;
    private final int width;
    private final int height;

    public SimpleArea(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    @Override
    public int x() {
        return x;
    }

    @Override
    public int y() {
        return y;
    }

    @Override
    public int x2() {
        // Far corner is origin plus size, so SimpleArea(10,20,30,40) has x2 40 and y2 60.
        return x + width;
    }

    @Override
    public int y2() {
        return y + height;
    }

    @Override
    public int width() {
        return width;
    }

    @Override
    public int height() {
        return height;
    }

    @Override
    public float aspect() {
        // A zero height yields 0 instead of infinity or NaN; 300x200 gives 1.5.
        return height == 0 ? 0f : width * 1f / height;
    }

    @Override
    public int midx() {
        // Integer division rounds the half size down, so x 0 with width 5 gives midx 2.
        return x + width / 2;
    }

    @Override
    public int midy() {
        return y + height / 2;
    }

    @Override
    public String toString() {
        return "SimpleArea[" + x + "," + y + " " + width + "x" + height + "]";
    }
}
