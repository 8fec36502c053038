package com.brilaro.wdg;

/**
 * Stores a possibly rotated rectangle as its four corner points, so it can be mapped through a
 * matrix and still be tested for overlap.
 */
public class RectPointsF {
  public static final int TOP_LEFT_X = 0;
  public static final int TOP_LEFT_Y = 1;
  public static final int TOP_RIGHT_X = 2;
  public static final int TOP_RIGHT_Y = 3;
  public static final int BOT_LEFT_X = 4;
  public static final int BOT_LEFT_Y = 5;
  public static final int BOT_RIGHT_X = 6;
  public static final int BOT_RIGHT_Y = 7;
  /**
   * Shared scratch object for the intersects overloads. It is only used while holding the class
   * lock, so instances never share it concurrently.
   */
  private static final RectPointsF sTmp = new RectPointsF();
  /**
   * ALWAYS AN ARRAY OF 8 (eight) FLOAT VALUES!
   * <br/>
   * coordinates[0] = top_left_x
   * coordinates[1] = top_left_y
   * coordinates[2] = top_right_x
   * coordinates[3] = top_right_y
   * coordinates[4] = bottom_left_x
   * coordinates[5] = bottom_left_y
   * coordinates[6] = bottom_right_x
   * coordinates[7] = bottom_right_y
   * <p/>
   * e.g. RectF style:
   * <pre>
   * coordinates[LEFT] -> coordinates[0] | coordinates[TOP] -> coordinates[1]
   * coordinates[RIGHT] -> coordinates[2] | coordinates[TOP] -> coordinates[3]
   * coordinates[LEFT] -> coordinates[4] | coordinates[BOTTOM] -> coordinates[5]
   * coordinates[RIGHT] -> coordinates[6] | coordinates[BOTTOM] -> coordinates[7]
   * </pre>
   */
  public float[] coordinates = new float[8];

  /**
   * All eight coordinates start at 0.
   */
  public RectPointsF() {
  }

  public RectPointsF(RectF org) {
    set(org);
  }

  /**
   * Copies all eight values, so the two objects do not share an array afterwards.
   */
  public void set(RectPointsF other) {
    System.arraycopy(other.coordinates, 0, coordinates, 0, 8);
  }

  /**
   * Transforms the corners in place. The corners can then stop being axis-aligned, which is why
   * intersects works on points and not on edges.
   */
  public void mapRect(IMatrix matrix) {
    matrix.mapPoints(coordinates);
  }

  public void set(RectF org) {
    coordinates[TOP_LEFT_X] = org.left;
    coordinates[TOP_LEFT_Y] = org.top;
    coordinates[TOP_RIGHT_X] = org.right;
    coordinates[TOP_RIGHT_Y] = org.top;
    coordinates[BOT_LEFT_X] = org.left;
    coordinates[BOT_LEFT_Y] = org.bottom;
    coordinates[BOT_RIGHT_X] = org.right;
    coordinates[BOT_RIGHT_Y] = org.bottom;
  }

  public void set(Rect org) {
    coordinates[TOP_LEFT_X] = org.left;
    coordinates[TOP_LEFT_Y] = org.top;
    coordinates[TOP_RIGHT_X] = org.right;
    coordinates[TOP_RIGHT_Y] = org.top;
    coordinates[BOT_LEFT_X] = org.left;
    coordinates[BOT_LEFT_Y] = org.bottom;
    coordinates[BOT_RIGHT_X] = org.right;
    coordinates[BOT_RIGHT_Y] = org.bottom;
  }

  public boolean intersects(RectF other) {
    // Locks on the class because sTmp is static and every instance writes into it before the
    // collision test reads it.
    synchronized (RectPointsF.class) {
      sTmp.set(other);
      return areRectsColliding(coordinates, sTmp.coordinates);
    }
  }

  public boolean intersects(Rect other) {
    synchronized (RectPointsF.class) {
      sTmp.set(other);
      return areRectsColliding(coordinates, sTmp.coordinates);
    }
  }

  /**
   * No scratch object is needed here, so no lock is taken.
   */
  public boolean intersects(RectPointsF other) {
    return areRectsColliding(coordinates, other.coordinates);
  }

  /**
   * Enlarges the given lhs dst to contain the given rhs src.
   */
  public static void enlargeToContain(RectF dst, RectF src) {
    if (src.left < dst.left) {
      dst.left = src.left;
    }

    if (src.top < dst.top) {
      dst.top = src.top;
    }

    if (src.right > dst.right) {
      dst.right = src.right;
    }

    if (src.bottom > dst.bottom) {
      dst.bottom = src.bottom;
    }
  }

  /**
   * resets a rectanle that the first call to {@link #enlargeToContain(RectF, RectF)}
   * will simply set the values.
   */
  public static void reset(RectF rect) {
    // Each side starts beyond any finite value, so the first enlargeToContain call copies every
    // side of its source.
    rect.top = Float.MAX_VALUE;
    rect.bottom = -Float.MAX_VALUE;
    rect.left = Float.MAX_VALUE;
    rect.right = -Float.MAX_VALUE;
  }

  public void getBoundingBox(RectF r) {
    // Odd indices hold y and even indices hold x. The first loop stores its largest y in max_x,
    // and the second stores its largest x in max_y. The final set call maps them to bottom and
    // right.
    float max_y = -Float.MAX_VALUE; // right
    float max_x = -Float.MAX_VALUE; // bottom

    float min_y = Float.MAX_VALUE; // top
    float min_x = Float.MAX_VALUE; // left

    // For corners (1,2), (5,2), (1,7) and (5,7), the result is left=1, top=2, right=5, bottom=7.
    for (int i = 1; i < 8; i += 2) {
      if (min_y > coordinates[i]) {
        min_y = coordinates[i];
      }

      if (max_x < coordinates[i]) {
        max_x = coordinates[i];
      }
    }

    for (int i = 0; i < 8; i += 2) {
      if (min_x > coordinates[i]) {
        min_x = coordinates[i];
      }

      if (max_y < coordinates[i]) {
        max_y = coordinates[i];
      }
    }

    r.set(min_x, min_y, max_y, max_x);
  }

  @Override
  public String toString() {
    return "top_left: " + coordinates[TOP_LEFT_X] + "|" + coordinates[TOP_LEFT_Y]
        + "top_right: " + coordinates[TOP_RIGHT_X] + "|" + coordinates[TOP_RIGHT_Y]
        + "bot_left: " + coordinates[BOT_LEFT_X] + "|" + coordinates[BOT_LEFT_Y]
        + "bot_right: " + coordinates[BOT_RIGHT_X] + "|" + coordinates[BOT_RIGHT_Y];
  }

  /**
   * Checks whether the two given rects do collide with each other.
   * This is an implementation of an efficient algorithm which is based on the Separating Axis Theorem.
   * Not a single square root is required in this procedure.
   *
   * @param rectA coordinates must be an array of 8 floating point values which represents the edges of a tilted rectangle.
   * @param rectB same as rectA
   */
  private static final boolean areRectsColliding(float[] rectA, float[] rectB) {
    // The two edges of rectA that meet at its top-right corner give two of the four separating
    // axes. For a rectangle, the opposite edges are parallel, so two axes per rectangle are
    // enough.
    float AB_x = rectA[TOP_RIGHT_X] - rectA[TOP_LEFT_X];
    float AB_y = rectA[TOP_RIGHT_Y] - rectA[TOP_LEFT_Y];
    float BC_x = rectA[TOP_RIGHT_X] - rectA[BOT_RIGHT_X];
    float BC_y = rectA[TOP_RIGHT_Y] - rectA[BOT_RIGHT_Y];

    // The two edges of rectB that meet at its top-left corner give the other two axes.
    float EF_x = rectB[TOP_LEFT_X] - rectB[BOT_LEFT_X];
    float EF_y = rectB[TOP_LEFT_Y] - rectB[BOT_LEFT_Y];
    float FG_x = rectB[TOP_LEFT_X] - rectB[TOP_RIGHT_X];
    float FG_y = rectB[TOP_LEFT_Y] - rectB[TOP_RIGHT_Y];

    // The rectangles overlap only if their projections overlap on every axis. One axis without
    // overlap separates them, and evaluation stops there.
    return isAxisCollision(rectA, rectB, AB_x, AB_y)
        && isAxisCollision(rectA, rectB, BC_x, BC_y)
        && isAxisCollision(rectA, rectB, EF_x, EF_y)
        && isAxisCollision(rectA, rectB, FG_x, FG_y);

  }

  /**
   * Returns true if the projections of rectA and rectB onto the given edge axis overlap.
   */
  private static final boolean isAxisCollision(float[] rectA, float[] rectB, float edgeAxisX, float edgeAxisY) {
    // first test the properties of rectB
    int alpha1 = GenerateScalar(rectB[0], rectB[1], edgeAxisX, edgeAxisY);
    // Projects all four corners of rectB and keeps the lowest and highest value.
    int alpha2 = GenerateScalar(rectB[2], rectB[3], edgeAxisX, edgeAxisY);
    int alpha_min = Math.min(alpha1, alpha2);
    int alpha_max = Math.max(alpha1, alpha2);
    alpha1 = GenerateScalar(rectB[4], rectB[5], edgeAxisX, edgeAxisY);
    alpha_min = Math.min(alpha_min, alpha1);
    alpha_max = Math.max(alpha_max, alpha1);
    alpha1 = GenerateScalar(rectB[6], rectB[7], edgeAxisX, edgeAxisY);
    alpha_min = Math.min(alpha_min, alpha1);
    alpha_max = Math.max(alpha_max, alpha1);

    //we found min and max for rectB

    // now test the properties from a
    int beta1 = GenerateScalar(rectA[0], rectA[1], edgeAxisX, edgeAxisY);
    // Projects all four corners of rectA the same way.
    int beta2 = GenerateScalar(rectA[2], rectA[3], edgeAxisX, edgeAxisY);
    int beta_min = Math.min(beta1, beta2);
    int beta_max = Math.max(beta1, beta2);
    beta1 = GenerateScalar(rectA[4], rectA[5], edgeAxisX, edgeAxisY);
    beta_min = Math.min(beta_min, beta1);
    beta_max = Math.max(beta_max, beta1);
    beta1 = GenerateScalar(rectA[6], rectA[7], edgeAxisX, edgeAxisY);
    beta_min = Math.min(beta_min, beta1);
    beta_max = Math.max(beta_max, beta1);

    // The projections overlap when either interval contains the other's maximum. Touching
    // endpoints count as overlap because the comparisons are inclusive.
    if (beta_min <= alpha_max && beta_max >= alpha_max) {
    } else if (alpha_min <= beta_max && alpha_max >= beta_max) {
    } else {
      return false;
    }

    // the projections overlap on this axis
    return true;
  }

  /**
   * Projects (x, y) onto the axis and returns the weighted sum of the projected point's
   * components, truncated to int. The square length in the denominator avoids a square root. For
   * the point (3, 4) and the axis (1, 0), s = 3 and the result is 3.
   */
  private static final int GenerateScalar(float x, float y, float xAxis, float yAxis) {
    float s = (x * xAxis + y * yAxis) / (xAxis * xAxis + yAxis * yAxis);
    return (int) (xAxis * (s * xAxis) + yAxis * (s * yAxis));
  }

}
