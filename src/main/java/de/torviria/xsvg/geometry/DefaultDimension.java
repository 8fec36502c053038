/*
 * Holds a mutable float width and height used as the size of rectangles and documents. Adding,
 * scaling, rotating and setting change this instance in place and return it, so calls can be
 * chained. Use clone or the copy constructor to get an independent copy. Equality accepts any
 * Dimension whose two float sides are exactly equal, and the rounded getters convert to whole
 * units with Math.round.
 */
package de.torviria.xsvg.geometry;

import de.torviria.xsvg.Dimension;
import de.torviria.xsvg.ViewportRotation;

import java.io.Serializable;

public class DefaultDimension implements Dimension, Cloneable, Serializable {
    
    private static final long serialVersionUID = 1694550549750437817L;
    private float             width;
    private float             height;
    
    /** @see java.lang.Object#clone()
     * @see Cloneable */
    @Override
    public DefaultDimension clone() {
        // Delegates to the copy constructor, so Object.clone is never called and no
        // CloneNotSupportedException can arise; both fields are primitives, so the copy shares no
        // state.
        return new DefaultDimension(this);
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj instanceof Dimension) {
            Dimension d = (Dimension) obj;
            // Uses exact float comparison, and any Dimension implementation qualifies, not only
            // this class.
            return (width == d.getWidth()) && (height == d.getHeight());
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        // XORs the raw int bits of both sides; the widening to long is undone by the final cast.
        // Every square, for example 1×1, hashes to 0 because its two bit patterns are equal.
        long bits = Float.floatToIntBits(width);
        bits ^= Float.floatToIntBits(height);
        return (int) bits;
    }
    
    public DefaultDimension(Dimension dimension) {
        this.width = dimension.getWidth();
        this.height = dimension.getHeight();
    }
    
    public DefaultDimension(float width, float height) {
        super();
        this.width = width;
        this.height = height;
    }
    
    /** Summiert beide Dimension und &auml;ndert das Dimension Objekt (Seiten-effekt) */
    public DefaultDimension addDimension(DefaultDimension otherDimension) {
        // Adds in place, component by component: 10×5 plus 2×3 leaves this at 12×8, and the
        // argument is not changed.
        this.width = this.width + otherDimension.width;
        this.height = this.height + otherDimension.height;
        return this;
    }
    
    /** {@inheritDoc} */
    @Override
    public float getHeight() {
        return height;
    }
    
    /** {@inheritDoc} */
    @Override
    public de.brilaro.core.graphics.Dimension getRoundedDimension() {
        return new de.brilaro.core.graphics.Dimension(getRoundedWidth(), getRoundedHeight());
    }
    
    /** {@inheritDoc} */
    @Override
    public int getRoundedHeight() {
        // Math.round rounds half toward positive infinity, so 2.5 gives 3 and -2.5 gives -2.
        return Math.round(height);
    }
    
    /** {@inheritDoc} */
    @Override
    public int getRoundedWidth() {
        return Math.round(width);
    }
    
    /** {@inheritDoc} */
    @Override
    public float getWidth() {
        return width;
    }
    
    public DefaultDimension rotate(ViewportRotation rotation) {
        int rot = rotation.getAngle();
        // Angles that are not multiples of 90 go to the bounding-box rotation below. Multiples of
        // 90 only swap the sides, which avoids sine and cosine rounding error.
        if (rot % 90 != 0) {
            return rotate(rot);
        } else {
            // Angles of 90 and 270 leave a remainder of 90 and swap the sides, so 40×30 becomes
            // 30×40; 0 and 180 leave the size as it is.
            if (rot % 180 == 90) {
                float swap = width;
                width = height;
                height = swap;
            }
            return this;
        }
    }
    
    /** Rotiert die Dimension um angle grad */
    public DefaultDimension rotate(double angle) {
        // Gives the axis-aligned bounding box of the rotated size. Because sine and cosine are
        // taken as absolute values, angle a and angle -a give the same result. Example: 40×30 at
        // 30 degrees becomes about 49.6 wide (40·0.866 + 30·0.5) and 46.0 high (30·0.866 +
        // 40·0.5).
        double beta = (angle / 180) * Math.PI;
        double sinB = Math.abs(Math.sin(beta));
        double cosB = Math.abs(Math.cos(beta));
        float newWidth = (float) ((width * cosB) + (height * sinB));
        float newHeight = (float) ((height * cosB) + (width * sinB));
        this.width = newWidth;
        this.height = newHeight;
        return this;
    }
    
    /** Skaliert das Dimension Objekt (Seiteneffekt) */
    public DefaultDimension scale(double scale) {
        // Multiplies in double and then narrows to float: 10×4 scaled by 0.5 becomes 5×2.
        this.width = (float) (scale * width);
        this.height = (float) (scale * height);
        return this;
    }
    
    /**
     * Skaliert das Objekt unterschiedlich (Seiteneffekt)
     * 
     * @param scaleX
     *            - Faktor der Breite
     * @param scaleY
     *            - Faktor der H&ouml;he
     */
    public DefaultDimension scale(double scaleX, double scaleY) {
        this.width = (float) (scaleX * width);
        this.height = (float) (scaleY * height);
        return this;
    }
    
    public void setDimension(DefaultDimension newDimension) {
        // Copies the values, not the reference, so later changes to newDimension do not reach this
        // object.
        this.width = newDimension.width;
        this.height = newDimension.height;
    }
    
    public void setHeight(float height) {
        this.height = height;
    }
    
    public void setWidth(float width) {
        this.width = width;
    }
    
    /** {@inheritDoc} */
    @Override
    public String toString() {
        // String.format without a locale uses the default locale, so the decimal separator can be
        // a comma.
        return String.format("[w: %f, h:%f]", width, height);
    }
}
