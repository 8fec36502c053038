/*
 * Parses an SVG element's transform and preserveAspectRatio attributes into two fields, then uses
 * the parsed transform to turn a rectangle into a new rectangle plus a rotation angle in degrees.
 * parseXML must run before convertTransform, because convertTransform reads mTransform without a
 * null check. SVGTransforms is a composite that builds its matrix by pre-concatenating each
 * child's matrix in list order. SVGRotation is the only concrete child defined here.
 */
package de.brilaro.cewe.card.designs.elements.impl;

import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.card.designs.Design;
import de.brilaro.core.lang.Pair;
import de.brilaro.core.math.Matrix3f;

import java.util.List;

import org.w3c.dom.Element;

public class SVGBaseElement {
    protected SVGTransforms mTransform;
    protected SVGUtils.PreserveAspectRatio mPreserveAspectRatio;
    
    // Simple composite of transformations
    public static class SVGTransforms implements SVGTransform {

        public static class SVGRotation implements SVGTransform {
            public float angle;
            public float x = 0f;
            public float y = 0f;

            @Override
            public Matrix3f toMatrix() {
                Matrix3f rotation = new Matrix3f();
                // Rotates by angle around the pivot (x, y). Both pivot values default to zero, so
                // a one-argument rotate(a) pivots on the origin.
                rotation.preRotate(angle, x, y);
                return rotation;
            }
        }

        protected SVGTransform[] mTransforms;
        
        public SVGTransforms(List<SVGTransform> transforms) {
            mTransforms = transforms.toArray(new SVGTransform[transforms.size()]);
        }

        public boolean hasRotation() {
            for (SVGTransform transform : mTransforms) {
                if (transform instanceof SVGRotation) {
                    return true;
                }
            }
            return false;
        }
        
        /**
         * Adds up the angles of all rotation children and ignores their pivots, so
         * rotate(30,5,5);rotate(15) reports 45. With no rotations the result is 0.
         */
        public float getRotationAngle() {
            float angle = 0.0f;

            for (SVGTransform transform : mTransforms) {
                if (transform instanceof SVGRotation) {
                    angle += ((SVGRotation) transform).angle;
                }
            }

            return angle;
        }

        @Override
        public Matrix3f toMatrix() {
            Matrix3f transform = new Matrix3f();
            for (SVGTransform subtransform : mTransforms) {
                transform.preConcat(subtransform.toMatrix());
            }
            return transform;
        }
    }
    
    public interface SVGTransform {
        Matrix3f toMatrix();
    }
    
    protected void parseXML(Element element) throws Design.ParseException {
        SVGTransforms transform = SVGUtils.parseTransform(element.getAttribute("transform"));
        SVGUtils.PreserveAspectRatio ratio = SVGUtils.parsePreserveAspectRatio(element.getAttribute("preserveAspectRatio"));

        // Both attributes are parsed before the lock is taken, so a parse exception leaves the
        // previous transform and ratio in place. The two fields are then replaced together under
        // the instance lock.
        synchronized (this) {
            mTransform = transform;
            mPreserveAspectRatio = ratio;
        }
    }
    
    protected Pair<RectF, Float> convertTransform(Matrix3f t, RectF rect) {

        // This is +1, -1 or 0 depending on whether bottom lies below, above or on top. It is
        // applied to the computed height later, so a flipped source rect keeps a negative height.
        final float vertical_scale = Math.signum(rect.bottom - rect.top);


        // Transform points of original rect
        final float[] ps = new float[] {
                rect.left, rect.top,
                rect.right, rect.top,
                rect.right, rect.bottom,
        };

        // The element transform is pre-concatenated onto new Matrix3f(t) rather than onto t. ps
        // then holds the mapped top-left, top-right and bottom-right corners.
        Matrix3f transform = new Matrix3f(t);
        transform.preConcat(mTransform.toMatrix());
        transform.mapPoints(ps);


        // New width and height is directly computed from the overall transformation;
        // this means any skew operation is ignored.
        final float new_width = (float) Math.sqrt((ps[2] - ps[0]) * (ps[2] - ps[0]) + (ps[3] - ps[1]) * (ps[3] - ps[1]));
        // Height is the length of the mapped right edge, from top-right to bottom-right.
        float new_height = (float) Math.sqrt((ps[4] - ps[2]) * (ps[4] - ps[2]) + (ps[5] - ps[3]) * (ps[5] - ps[3]));


        // Angle projected from the transformed width (which is always horizontal in cart's canvas)
        // to the actual new width.
        float angle = (float) Math.acos((ps[2]-ps[0]) / new_width);
        // acos alone gives 0 to π, so when the mapped top edge runs upward the angle is mirrored
        // to 2π minus it. Example: mapped points (0,0), (0,10), (-5,10) give width 10 and height
        // 5; acos(0/10) = π/2, no mirroring, so the angle is 90 degrees.
        if (ps[3] < ps[1])
            angle = (float) (2.0 * Math.PI - angle);

        angle = (float) (angle * 360.0f / (2.0 * Math.PI));
        // positive or negative scaling?
        new_height *= vertical_scale;


        Matrix3f test = new Matrix3f();
        test.preRotate(angle, new_width / 2.0f, new_height / 2.0f);

        final float[] test_src = new float[] {
                0f, 0f,
                0f, new_width,
                new_width, new_height
        };
        IMatrix i = SkiaGraphics.getInstance().createMatrix();
        i.setPolyToPoly(test_src, 0, ps, 0, 3);

        float[] ti = new float[9];
        float[] tt = new float[9];

        test.getValues(ti);
        i.getValues(tt);

        // Indices 2 and 5 are the translation entries of the 3x3 values. Their difference becomes
        // the left/top of the returned rect, which keeps new_width and new_height.
        final float[] bounding_box_offset = new float[] { tt[2] - ti[2], tt[5] - ti[5] };
        final RectF new_rect = new RectF(bounding_box_offset[0],
                bounding_box_offset[1],
                bounding_box_offset[0] + new_width,
                bounding_box_offset[1] + new_height);

        return new Pair(new_rect, angle);
    }
    
}
