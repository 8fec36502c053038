package de.brilaro.core.graphics;

import de.brilaro.core.math.Matrix3f;
import de.brilaro.core.math.UtilMath;

/**
 * Class for some special Requirements. We need a Rect that still ratains if a
 * {@link Matrix3f} is applied. This may like this: v = A * v where A is the
 * matrix and v is the rect. Not applying ATA * v, where A is the matrix around
 * which the rect is rotated.
 */
@Deprecated
public class RectPointsF {
	// coordinate axis: x = width, y = height
	// the x-axis is to the right, the y-axis is to the bottom. this is the
	// standard
	// screen positioning
	
	public float[] coordinates = new float[8];
	
	public static final int TOP_LEFT_X = 0;
	public static final int TOP_LEFT_Y = 1;
	
	// min y, should be top
	public static final int TOP_RIGHT_X = 2;
	public static final int TOP_RIGHT_Y = 3;
	
	// max y should be bottom
	public static final int BOT_LEFT_X = 4;
	public static final int BOT_LEFT_Y = 5;
	
	public static final int BOT_RIGHT_X = 6;
	public static final int BOT_RIGHT_Y = 7;
	
	/**
	 * This is one shared scratch instance. It is used only while holding the RectPointsF.class
	 * lock.
	 */
	private static final RectPointsF sTmp = new RectPointsF();
	
	public RectPointsF() {
		
	}
	
	public RectPointsF(RectF rect) {
		set(rect);
	}
	
	public void set(RectPointsF rp) {
		System.arraycopy(rp.coordinates, 0, coordinates, 0, 8);
	}
	
	public void mapRect(Matrix3f m) {
		// All four corners are mapped, so after a rotation the shape keeps its real corners
		// instead of being widened to an axis-aligned rectangle.
		m.mapPoints(coordinates);
	}
	
	public void set(RectF rect) {
		coordinates[TOP_LEFT_X] = rect.left;
		coordinates[TOP_LEFT_Y] = rect.top;
		
		coordinates[TOP_RIGHT_X] = rect.right;
		coordinates[TOP_RIGHT_Y] = rect.top;
		
		coordinates[BOT_LEFT_X] = rect.left;
		coordinates[BOT_LEFT_Y] = rect.bottom;
		
		coordinates[BOT_RIGHT_X] = rect.right;
		coordinates[BOT_RIGHT_Y] = rect.bottom;
	}
	
	public void set(Rect rect) {
		coordinates[TOP_LEFT_X] = rect.left;
		coordinates[TOP_LEFT_Y] = rect.top;
		
		coordinates[TOP_RIGHT_X] = rect.right;
		coordinates[TOP_RIGHT_Y] = rect.top;
		
		coordinates[BOT_LEFT_X] = rect.left;
		coordinates[BOT_LEFT_Y] = rect.bottom;
		
		coordinates[BOT_RIGHT_X] = rect.right;
		coordinates[BOT_RIGHT_Y] = rect.bottom;
	}
	
	public boolean intersects(RectF rect) {
		// non instance, but not that nice at all
		synchronized (RectPointsF.class) {
			
			sTmp.set(rect);
			return UtilMath.areRectsColliding(coordinates, sTmp.coordinates);
		}
	}
	
	public boolean intersects(Rect rect) {
		// non instance, but not that nice at all
		synchronized (RectPointsF.class) {
			
			sTmp.set(rect);
			return UtilMath.areRectsColliding(coordinates, sTmp.coordinates);
		}
	}
	
	/**
	 * No lock is needed here because the shared scratch instance is not used.
	 */
	public boolean intersects(RectPointsF rect) {
		// code duplication, because we want to encapsulate the coordinates into
		// the rect
		// instead of spitting the coordinates array inside. therefore we
		// forward it here.
		
		return UtilMath.areRectsColliding(coordinates, rect.coordinates);
	}
	
	/**
	 * Enlarges the RectF, if the the one, who hits this method, does not
	 * completely contains the given one
	 *
	 * @param dstRect the rect to be enlarged
	 * @param srcRect the rect to be included
	 */
	public static void enlargeToContain(RectF dstRect, RectF srcRect) {
		if (srcRect.left < dstRect.left) {
			dstRect.left = srcRect.left;
		}
		if (srcRect.top < dstRect.top) {
			dstRect.top = srcRect.top;
		}
		
		if (srcRect.right > dstRect.right) {
			dstRect.right = srcRect.right;
		}
		
		if (srcRect.bottom > dstRect.bottom) {
			dstRect.bottom = srcRect.bottom;
		}
	}
	
	/**
	 * The edges are inverted to the extremes, so the first enlargeToContain takes every edge of
	 * its source.
	 */
	public static void reset(RectF rect) {
		rect.top = Float.MAX_VALUE;
		rect.bottom = -Float.MAX_VALUE;
		rect.left = Float.MAX_VALUE;
		rect.right = -Float.MAX_VALUE;
	}
	
	/**
	 * Writes the axis-aligned bounding box of the four points into r.
	 *
	 * @param r the rect receiving the bounding box
	 */
	public void getBoundingBox(RectF r) {
		float maxX = -Float.MAX_VALUE;
		float minX = Float.MAX_VALUE;
		float minY = Float.MAX_VALUE;
		float maxY = -Float.MAX_VALUE;
		
		// Odd indices hold y values and even indices hold x values, as the index constants define.
		for (int i = 1; i < 8; i += 2) {
			if (minY > coordinates[i]) {
				minY = coordinates[i];
			}
			if (maxY < coordinates[i]) {
				maxY = coordinates[i];
			}
		}
		for (int i = 0; i < 8; i += 2) {
			if (minX > coordinates[i]) {
				minX = coordinates[i];
			}
			if (maxX < coordinates[i]) {
				maxX = coordinates[i];
			}
		}
		
		r.set(minX, minY, maxX, maxY);
	}
	
	@Override
	public String toString() {
		return "top_left: " + coordinates[TOP_LEFT_X] + "|" + coordinates[TOP_LEFT_Y] +
				"top_right: " + coordinates[TOP_RIGHT_X] + "|" + coordinates[TOP_RIGHT_Y] +
				"bot_left: " + coordinates[BOT_LEFT_X] + "|" + coordinates[BOT_LEFT_Y] +
				"bot_right: " + coordinates[BOT_RIGHT_X] + "|" + coordinates[BOT_RIGHT_Y];
	}
}
