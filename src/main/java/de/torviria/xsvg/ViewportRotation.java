/*
 * Models the four right-angle viewport rotations, declared in ascending angle order. Integer
 * angles, strings and arbitrary doubles convert to a rotation, and rotations combine by adding or
 * subtracting their angles. next and previous rely on declaration order matching clockwise order.
 */
package de.torviria.xsvg;

public enum ViewportRotation {
    NORMAL(0),
    CLOCKWISE(90),
    HALF(180),
    COUNTERCLOCKWISE(270);

    /**
     * Cached number of constants, used as the modulus in next and previous.
     */
    private final static int rotationCount = ViewportRotation.values().length;
    private int angle;

    public static ViewportRotation getViewportRotationFromAngle(int angle) {
        // Sort the value to [0,359] interval
        if (angle < 0) {
            // Java integer division truncates toward zero, so angle / 360 - 1 full turns always
            // lift the angle to zero or above. For example, -90 gives -90 - (0 - 1) * 360 = 270,
            // and -360 gives -360 - (-2) * 360 = 360, which the next check reduces to 0.
            angle -= (angle / 360 - 1) * 360;
        }
        if (angle >= 360) {
            angle = angle % 360;
        }

        for (ViewportRotation rotation : ViewportRotation.values()) {
            if (rotation.angle == angle) {
                return rotation;
            }
        }
        // Angles that are not a multiple of 90 after normalising, such as 45, yield null.
        return null;
    }

    /**
     * Example: 100.0 gives floor(100 + 405) = 505, then 505 % 360 = 145, then 145 / 90 * 90 = 90,
     * so CLOCKWISE. For -30.0, -30 % 360 stays -30, then floor(375) = 375, 375 % 360 = 15, and 15
     * / 90 * 90 = 0, so NORMAL.
     */
    public static ViewportRotation getNearestViewportRotationFromAngle(double angle) {
        // Add offset of 45 degree to map [315,45) on 0 degree NORMAL
        return getViewportRotationFromAngle((((int) Math.floor((angle % 360) + 405)) % 360) / 90 * 90);
    }

    public static ViewportRotation getViewportRotationFromString(String rotationString) {
        try {
            // Non-numeric input yields null, and a number that is not a right angle also yields
            // null through getViewportRotationFromAngle.
            return getViewportRotationFromAngle(Integer.parseInt(rotationString));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private ViewportRotation(int angle) {
        this.angle = angle;
    }

    public int getAngle() {
        return angle;
    }

    /**
     * Iterates clock wise
     *
     * @return the next rotation in clock wise direction
     */
    public ViewportRotation next() {
        return ViewportRotation.values()[(this.ordinal() + 1) % rotationCount];
    }

    /**
     * Iterates counter clock wise
     *
     * @return the next rotation in counter clock wise direction
     */
    public ViewportRotation previous() {
        return ViewportRotation.values()[(this.ordinal() + rotationCount - 1) % rotationCount];
    }

    /**
     * True for 90 and 270, where width and height trade places.
     */
    public boolean isDimensionSwapping() {
        return (this == CLOCKWISE || this == COUNTERCLOCKWISE);
    }

    /**
     * Returns the reverse rotation to the current rotation.
     *
     * @return Reverse rotation
     */
    public ViewportRotation getReverse() {
        switch (this) {
            case CLOCKWISE:
                return COUNTERCLOCKWISE;
            case COUNTERCLOCKWISE:
                return CLOCKWISE;
            case NORMAL:
            case HALF:
            default:
                return this;
        }
    }

    public ViewportRotation add(ViewportRotation that) {
        // Sums may pass 359 and differences may be negative; both are normalised, e.g. 270 + 180 =
        // 450 becomes CLOCKWISE and 0 - 90 = -90 becomes COUNTERCLOCKWISE.
        return ViewportRotation.getViewportRotationFromAngle(this.angle + that.angle);
    }

    public ViewportRotation subtract(ViewportRotation that) {
        return ViewportRotation.getViewportRotationFromAngle(this.angle - that.angle);
    }

}
