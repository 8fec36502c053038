/*
 * Describes an image for template choice: its whole pixel rectangle plus a ranked list of interest
 * rectangles, each with a weight. Area is the shared rectangle contract and AreaOfInterest adds
 * the weight. The image-level methods give the count, the union and indexed access, so callers
 * should bound indices by getNumberOfInterestingAreas.
 */
package de.brilaro.cewe.book.layout;

/**
 * What the photo book assistant knows about an image when choosing templates: its (rotated)
 * area in pixels and optional areas of interest (e.g. detected faces), most interesting first.
 */
public interface ImageMeta {

    /**
     * A rectangle in image pixels.
     */
    interface Area {
        int x();

        int y();

        int x2();

        int y2();

        int width();

        int height();

        /** width / height */
        float aspect();

        int midx();

        int midy();
    }

    /**
     * An interesting part of the image with its weight (0..1, higher is more interesting).
     */
    interface AreaOfInterest extends Area {
        float weight();
    }

    Area getArea();

    int getNumberOfInterestingAreas();

    /**
     * @return the union of the interesting areas, or null when there are none
     */
    Area getAreaOfInterest();

    /**
     * @return the n-th interesting area (0 based), or null
     */
    AreaOfInterest getAreaOfInterest(int n);
}
