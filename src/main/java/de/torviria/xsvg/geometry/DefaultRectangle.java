/*
 * Models an axis-aligned rectangle as an upper-left DefaultPoint plus a DefaultDimension. The
 * two-argument constructor keeps the objects it is given, so scale, rotate and translate change
 * them in place and the change is visible wherever they are shared; the Rectangle copy constructor
 * builds fresh ones. mergeBoundingBoxes returns a new rectangle covering both inputs, and contains
 * tests a point with inclusive edges.
 */
package de.torviria.xsvg.geometry;

import de.torviria.xsvg.Point;
import de.torviria.xsvg.Rectangle;
import de.torviria.xsvg.ViewportRotation;

public class DefaultRectangle implements Rectangle {
    
    /**
     * Point and dimension are held by reference and changed in place; the getters hand out these
     * same objects.
     */
    private final DefaultPoint     point;
    private final DefaultDimension dimension;
    
    @Override
    public DefaultPoint getUpperLeftPoint() {
        return point;
    }
    
    /** {@inheritDoc} */
    @Override
    public DefaultDimension getDimension() {
        return dimension;
    }
    
    public DefaultRectangle(DefaultPoint point, DefaultDimension dimension) {
        this.point = point;
        this.dimension = dimension;
    }
    
    public DefaultRectangle(Rectangle rect) {
        this.point = new DefaultPoint(rect.getUpperLeftPoint());
        this.dimension = new DefaultDimension(rect.getDimension());
    }
    
    public DefaultRectangle scale(double factor) {
        // Scales the corner and the size by the same factor, so the whole rectangle scales about
        // the origin. Corner (2,4) with size 10×6 and factor 2 becomes corner (4,8) with size
        // 20×12.
        point.scale(factor, factor);
        dimension.scale(factor);
        return this;
    }
    
    /** {@inheritDoc} */
    @Override
    public DefaultRectangle mergeBoundingBoxes(Rectangle r) {
        // Builds the union box from the smaller left and top edges and the larger right and bottom
        // edges, minus the minimum. Example: (0,0) 10×10 merged with (5,5) 10×10 gives (0,0)
        // 15×15. Neither input changes.
        float minX = Math.min(point.getX(), r.getUpperLeftPoint().getX());
        float minY = Math.min(point.getY(), r.getUpperLeftPoint().getY());
        float width = Math.max(point.getX() + dimension.getWidth(), r.getUpperLeftPoint().getX()
                + r.getDimension().getWidth())
                - minX;
        float height = Math.max(point.getY() + dimension.getHeight(), r.getUpperLeftPoint().getY()
                + r.getDimension().getHeight())
                - minY;
        return new DefaultRectangle(new DefaultPoint(minX, minY), new DefaultDimension(width, height));
    }
    
    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Uses getClass, so a subclass prints its own class name.
        StringBuilder stringBuilder = new StringBuilder(getClass().getName());
        stringBuilder.append("[");
        stringBuilder.append("position:").append(point.toString());
        stringBuilder.append(",");
        stringBuilder.append("dimension:").append(dimension.toString());
        stringBuilder.append("]");
        return stringBuilder.toString();
    }
    
    /**
     * Die Achse und die Mittelachse muss bekannt sein!
     * 
     * @param rotation
     *            - Viewport-Rotation
     * @param center
     *            - Mittelpunkt
     * @return Diese Rectangle Objekt
     */
    public DefaultRectangle rotate(ViewportRotation rotation, Point center) {
        // With no rotation, nothing is touched and no trigonometry is done.
        if (rotation == ViewportRotation.NORMAL) {
            return this;
        } else {
            // Rotating the corner point about the center means it is no longer the upper-left
            // corner. The switch below shifts it by edges of the rotated size so that it is the
            // minimum corner again.
            point.rotate(rotation.getAngle(), center.getX(), center.getY());
            // Nun ist die Dimension falsch -> Mache diese Richtig
            dimension.rotate(rotation.getAngle());
            // Passe pos an, wenns drumm ging
            switch (rotation) {
            case CLOCKWISE:
                point.translate(-dimension.getWidth(), 0);
                break;
            case COUNTERCLOCKWISE:
                point.translate(0, -dimension.getHeight());
                break;
            case HALF:
                point.translate(-dimension.getWidth(), -dimension.getHeight());
                break;
            default:
                break;
            }
        }
        return this;
    }
    
    public void translate(float dx, float dy) {
        point.translate(dx, dy);
    }
    
    @Override
    public boolean contains(Point p) {
        // Edges count as inside. For (0,0) 10×10, the points (10,10) and (0,5) are contained and
        // (10.1,0) is not.
        return p.getX() >= point.getX() && p.getY() >= point.getY() && p.getX() <= point.getX() + dimension.getWidth()
                && p.getY() <= point.getY() + dimension.getHeight();
    }
}
