package de.brilaro.cewe.prints.util;

import com.brilaro.wdg.IMatrix;

import de.brilaro.core.math.UtilMath;
import de.brilaro.core.math.Vec2f;

public class UtilWdgMath {

    /**
     * Calculates a dimension that fits into the outside of the target, same as {@link UtilWdgMath#scaleFitOutside(Vec2f, Vec2f)}
     *
     * @param source source dimension in e.g. pixels
     * @param target target dimension in e.g. millimeter
     * @return scaled dimension in target dimension
     */
    public static Vec2f dimFitOutside(Vec2f source, Vec2f target) {
        return source.mul(scaleFitOutside(source, target));
    }

    /**
     * Calculates a scale factor that fits into the outside of the target
     *
     * @param source source dimension in e.g. pixels
     * @param target target dimension in e.g. millimeter
     * @return the scale factor of source to target dimension
     */
    public static float scaleFitOutside(Vec2f source, Vec2f target) {
        return UtilMath.fitOutside(source.getX(), source.getY(), target.getX(), target.getY());
    }

    /**
     * Calculates a dimension that fits into the inside of the target, same as {@link UtilWdgMath#scaleFitInside(Vec2f, Vec2f)}
     *
     * @param source source dimension in e.g. pixels
     * @param target target dimension in e.g. millimeter
     * @return scaled dimension in target dimension
     */
    public static Vec2f dimFitInside(Vec2f source, Vec2f target) {
        return source.mul(scaleFitInside(source, target));
    }

    /**
     * Calculates a scale factor that fits into the inside of the target
     *
     * @param source source dimension in e.g. pixels
     * @param target target dimension in e.g. millimeter
     * @return the scale factor of source to target dimension
     */
    public static float scaleFitInside(Vec2f source, Vec2f target) {
        return UtilMath.fitInside(source.getX(), source.getY(), target.getX(), target.getY());
    }

    /**
     * Creates a matrix which fits into the outside center of the target by pre-transforming. As result the outside
     * will be cropped.
     *
     * @param target target dimension
     * @param source source dimension
     * @return a scale factor
     */
    public static float matrixFitOutsideCenter(IMatrix matrix, Vec2f source, Vec2f target) {
        // The pre-operations apply to points in reverse order: the source centre is moved to the
        // origin, scaled, then moved to the target centre. Source 200x100 into target 100x100
        // gives scale 1, with the centre at (100,50) mapped to (50,50) and 50 units cropped on
        // each side.
        matrix.preTranslate(target.getX() / 2f, target.getY() / 2f);
        float scale = scaleFitOutside(source, target);
        matrix.preScale(scale, scale);
        matrix.preTranslate(-source.getX() / 2f, -source.getY() / 2f);
        return scale;
    }

    /**
     * Will transform a matrix which was build on a different target density (which was used to calculate the given
     * scale) but to which the given targetDensity dim other. This actual incorporates a different density of a foreign
     * bitmap which shall be scaled onto a canvas with a different target density for an instance.
     *
     * @param matrix            input matrix for which all transformations will be run
     * @param otherSize         the size of the object for which the other scale factor was used
     * @param other             the foreign matrix with a scale like assumed or calculated by {@link UtilWdgMath#scaleFitOutside(Vec2f, Vec2f)}
     * @param targetDensitySize the size in the target density, used to calculate the scale factor of the other matrix
     */
    public static void matrixConcatOtherDensity(IMatrix matrix, Vec2f otherSize, IMatrix other, Vec2f targetDensitySize) {
        // The scale is derived from the same fit-outside rule that produced other, so other can be
        // undone correctly.
        float scale = scaleFitOutside(otherSize, targetDensitySize);
        matrixConcatOtherDensity(matrix, other, scale);
    }

    /**
     * Will transform a matrix which was build on a different target density (which was used to calculate the given
     * scale) but to which the given targetDensity dim other. This actual incorporates a different density of a foreign
     * bitmap which shall be scaled onto a canvas with a different target density for an instance.
     *
     * @param matrix    input matrix for which all transformations will be run
     * @param other     the foreign matrix with a scale like assumed or calculated by {@link UtilWdgMath#scaleFitOutside(Vec2f, Vec2f)}
     * @param scale     the scale factor which would have been applied for the other matrix
     */
    public static void matrixConcatOtherDensity(IMatrix matrix, IMatrix other, float scale) {
        // A scale of 0 makes inv infinite and corrupts the matrix. The sequence is: points are
        // scaled by scale, transformed by other, then scaled by 1/scale, which re-expresses other
        // in the target density.
        float inv = 1f / scale; // transform backwards our actual target density
        matrix.preScale(inv, inv);
        matrix.preConcat(other);
        matrix.preScale(scale, scale);
    }
}
