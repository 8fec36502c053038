/*
 * Pairs a rotation angle in degrees with the center point it turns about.
 * DefaultPoint.rotate(SVGRotation) uses both to rotate a point around that center. The Point is
 * kept as it was passed, not copied.
 */
package de.torviria.xsvg.geometry;

import de.torviria.xsvg.Point;

import java.io.Serializable;

public class SVGRotation implements Serializable {
    
    private static final long serialVersionUID = -1173190266048442733L;
    private final float       angle;
    private final Point       center;
    
    public float getAngle() {
        return angle;
    }
    
    public Point getCenter() {
        return center;
    }
    
    /**
     * @param angle
     *            - Rotationswinkel Grad
     * @param point
     *            - Fixpunkt des Drehzentrums
     */
    public SVGRotation(float angle, Point point) {
        this.angle = angle;
        center = point;
    }
    
    /** {@inheritDoc} */
    @Override
    public String toString() {
        return String.format("(a:%f,c:%s)", angle, center);
    }
}
