package de.torviria.xsvg.geometry;

import de.torviria.xsvg.Point;
import de.torviria.xsvg.ViewportRotation;

import java.io.Serializable;

/**
 * Stores doubles but getX and getY narrow them to float, so equals and callers see reduced
 * precision.
 */
public class DefaultPoint implements Point, Cloneable, Serializable {
    
    private static final long serialVersionUID = -2314299990299869575L;
    private double            x;
    private double            y;
    
    /** {@inheritDoc} */
    @Override
    public DefaultPoint clone() {
        return new DefaultPoint(this);
    }
    
    @Override
    public int hashCode() {
        long newX = Double.doubleToLongBits(getX());
        long newY = Double.doubleToLongBits(getY());
        // Same folding of 64-bit values into an int as Double.hashCode, applied to x and y and
        // XORed.
        return (int) (newX ^ (newX >>> 32)) ^ (int) (newY ^ (newY >>> 32));
    }
    
    public DefaultPoint(double x, double y) {
        super();
        this.x = x;
        this.y = y;
    }
    
    public DefaultPoint(Point point) {
        this.x = point.getX();
        this.y = point.getY();
    }
    
    /** @see java.lang.Object#equals(java.lang.Object) */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj instanceof Point) {
            Point p = (Point) obj;
            // Compares the narrowed float getters of both points, so two points differing only
            // below float precision are equal and hash alike.
            return (getX() == p.getX()) && (getY() == p.getY());
        }
        return false;
    }
    
    /** @see de.torviria.xsvg.Point#getRoundedX() */
    @Override
    public int getRoundedX() {
        return getRounded(x);
    }
    
    /** @see de.torviria.xsvg.Point#getRoundedY() */
    @Override
    public int getRoundedY() {
        return getRounded(y);
    }
    
    /** @see de.torviria.xsvg.Point#getX() */
    @Override
    public float getX() {
        return (float) x;
    }
    
    /** @see de.torviria.xsvg.Point#getY() */
    @Override
    public float getY() {
        return (float) y;
    }
    
    public void rotate(double angle) {
        double alpha = (angle / 180) * Math.PI;
        double cosA = Math.cos(alpha);
        double sinA = Math.sin(alpha);
        // Standard rotation matrix with no translation; rotates around the origin. Example: (1, 0)
        // at 90 degrees becomes (0, 1).
        transform(new double[] { cosA, -sinA, 0, sinA, cosA, 0 });
    }
    
    /** Rotiert um angle Winkel in Grad und um Zentrum(cX, cY) */
    public final void rotate(double angle, double cX, double cY) {
        // Shift so the center is the origin, rotate, then shift back; reversing the order would
        // rotate around the wrong point.
        translate(-cX, -cY);
        rotate(angle);
        translate(cX, cY);
    }
    
    public final void rotate(SVGRotation r) {
        rotate(r.getAngle(), r.getCenter().getX(), r.getCenter().getY());
    }
    
    /** Skaliert den Point um (sX/sY) */
    public void scale(double sX, double sY) {
        transform(new double[] { sX, 0, 0, 0, sY, 0 });
    }
    
    /** @see de.torviria.xsvg.Point#toString() */
    @Override
    public String toString() {
        return String.format("(%f, %f)", x, y);
    }
    
    /**
     * Transformiert X und Y Koordinate des Points mit der Transformations-Matrix M = [ (M00,M01) , (M10,M11) ] und
     * zusätzlicher Translationsmatrix [(0,M02), (1,M12)]
     */
    public void transform(double[] m) {
        double newX = m[0] * x + m[1] * y + m[2];
        double newY = m[3] * x + m[4] * y + m[5];
        
        // Both results are computed before assigning so newY still uses the old x.
        x = newX;
        y = newY;
    }
    
    /** Translatiert den Point um (dX/dY) */
    public void translate(double dX, double dY) {
        x += dX;
        y += dY;
    }
    
    /** Passt die Koordinaten an die Viewport-Rotation an */
    public void adjustForViewportRotation(ViewportRotation rotation) {
        double newX = x;
        double newY = y;
        switch (rotation) {
        case CLOCKWISE:
            // 90
            newX = y;
            // Maps (x, y) to (y, -x); for example (3, 1) becomes (1, -3).
            newY = -x;
            break;
        case COUNTERCLOCKWISE:
            // 270
            newX = -y;
            newY = x;
            break;
        case HALF:
            // 180
            newX = -x;
            newY = -y;
            break;
        case NORMAL:
        default:
            break;
        }
        x = newX;
        y = newY;
    }
    
    private static int getRounded(double d) {
        // Adds 0.5 and truncates toward zero, so it rounds half up only for non-negative values:
        // -1.7 gives -1, not -2.
        return (int) (d + 0.5d);
    }
}
