/*
 * Eases position, size, rotation, alpha and a 3x3 inner matrix from current values toward targets
 * passed in on each frame. hasStopped acts as the gate: while stopped, it starts the animation as
 * soon as any target is outside tolerance, and it returns false for as long as the animation runs.
 * Each computeFrame step moves every value by its remaining distance divided by a frame count
 * taken from the elapsed time, and snaps it to the target once within tolerance. The animation
 * stops when no value moved. set jumps straight to given values and stops; the mutating methods
 * are synchronized, the getters are not.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

/**
 * Moves position, size, rotation, alpha and inner matrix step by step towards target values.
 */
public class RenderElementAnimation {

	/**
	 * Position, size and alpha snap within 1 unit and rotation within 0.5 degrees; matrix
	 * tolerance is relative to the current matrix's first entry.
	 */
	private static float	TOLERANCE		= 1F;
	private static float	TOLERANCE_MAT	= 0.001f;
	private static float	TOLERANCE_ROT	= 0.5F;

	private float			mLeft;
	private long			mLastTimeTick	= 0;
	private float			mTop;
	private float			mWidth;
	private float			mHeight;
	private float			mRotation;
	private float[]			mInnerMatrix;

	private State			mState			= State.STOPPED;
	/**
	 * amountOfFrames = mSpeed / elapsed ms. Example: 16 ms gives 18.75, so each frame covers about
	 * 1/18.75 of the remaining distance; at 300 ms or more it becomes 1 and the value jumps to its
	 * target.
	 */
	private float			mSpeed			= 300;
	private float			mAlpha			= 255;

	private enum State {
		RUNNING, STOPPED
	}

	public synchronized void set(float left, float top, float width, float height, float rotation) {
		stop();
		mLeft = left;
		mTop = top;
		mWidth = width;
		mHeight = height;
		mRotation = normalizeAngle(rotation);
	}

	/**
	 * innerMatrix must hold at least 9 values; they are copied into an array that is allocated
	 * once and then reused.
	 */
	public synchronized void set(float left, float top, float width, float height, float rotation, float[] innerMatrix) {
		set(left, top, width, height, rotation);
		if (mInnerMatrix == null) {
			mInnerMatrix = new float[9];
		}
		for (int i = 0; i < 9; i++) {
			mInnerMatrix[i] = innerMatrix[i];
		}
	}

	public synchronized void setAlpha(float alpha) {
		mAlpha = alpha;
	}

	public float getLeft() {
		return mLeft;
	}

	public float getTop() {
		return mTop;
	}

	public float getWidth() {
		return mWidth;
	}

	public float getHeight() {
		return mHeight;
	}

	public float getRotation() {
		return mRotation;
	}

	/**
	 * Only the read is clamped to 0..255; the stored alpha can sit outside that range.
	 */
	public float getAlpha() {
		return Math.min(255, Math.max(0, mAlpha));
	}

	public float[] getInnerMatrix() {
		return mInnerMatrix;
	}

	private void start() {
		if (mState == State.STOPPED) {
			// The tick is reset only when starting from STOPPED, so the first frame measures from
			// the start and not from an old timestamp.
			mLastTimeTick = System.currentTimeMillis();
		}
		mState = State.RUNNING;
	}

	private void stop() {
		mState = State.STOPPED;
	}

	/**
	 * Returns true only when stopped and every value is within tolerance of its target; the first
	 * value found outside tolerance starts the animation.
	 */
	public synchronized boolean hasStopped(float left, float top, float width, float height, float rotation, float alpha, float[] innerMatrix) {
		if (mState == State.RUNNING) {
			return false;
		}
		if (Math.abs(mLeft - left) > TOLERANCE) {
			start();
			return false;
		}
		if (Math.abs(mTop - top) > TOLERANCE) {
			start();
			return false;
		}
		if (Math.abs(mWidth - width) > TOLERANCE) {
			start();
			return false;
		}
		if (Math.abs(mHeight - height) > TOLERANCE) {
			start();
			return false;
		}

		rotation = normalizeAngle(rotation);
		if (Math.abs(mRotation - rotation) > TOLERANCE_ROT) {
			start();
			return false;
		}

		if (Math.abs(mAlpha - alpha) > TOLERANCE) {
			start();
			return false;
		}

		// The matrix is compared only when both arrays exist. Example: first entry 2 gives a
		// tolerance of 0.002, and a first entry of 0 makes any difference count.
		if (mInnerMatrix != null && innerMatrix != null) {
			for (int i = 0; i < mInnerMatrix.length; i++) {
				if (Math.abs(mInnerMatrix[i] - innerMatrix[i]) > Math.abs(TOLERANCE_MAT * mInnerMatrix[0])) {
					start();
					return false;
				}
			}
		}
		stop();
		return true;
	}

	public synchronized void computeFrame(float left, float top, float width, float height, float rotation, float alpha, float[] innerMatrix) {
		long timeStampMS = System.currentTimeMillis();
		// Clamped to at least 1 ms so the division below can't divide by zero.
		long elapsedTime = Math.max(1, timeStampMS - mLastTimeTick);
		mLastTimeTick = timeStampMS;

		float amountOfFrames = Math.max(1f, mSpeed / elapsedTime);
		boolean isMoving = false;
		if (Math.abs(mLeft - left) > TOLERANCE) {
			mLeft -= ((mLeft - left) / amountOfFrames);
			isMoving = true;
		} else
			mLeft = left;
		if (Math.abs(mTop - top) > TOLERANCE) {
			mTop -= ((mTop - top) / amountOfFrames);
			isMoving = true;
		} else
			mTop = top;

		if (Math.abs(mWidth - width) > TOLERANCE) {
			mWidth -= ((mWidth - width) / amountOfFrames);
			// Width and height are floored at 1 only while easing; snapping takes the target as it
			// is.
			mWidth = Math.max(1, mWidth);
			isMoving = true;
		} else
			mWidth = width;
		if (Math.abs(mHeight - height) > TOLERANCE) {
			mHeight -= ((mHeight - height) / amountOfFrames);
			mHeight = Math.max(1, mHeight);
			isMoving = true;
		} else
			mHeight = height;

		rotation = normalizeAngle(rotation);

		if (mRotation != rotation) {
			// Normalizing the difference makes rotation take the short way round. Example: current
			// 170 and target -170 give 340, normalized to -20, so the rotation steps up toward
			// 190.
			float rot = normalizeAngle(mRotation - rotation);
			if (Math.abs(rot) > TOLERANCE_ROT) {
				mRotation -= normalizeAngle(rot / amountOfFrames);
				isMoving = true;
			} else {
				mRotation = rotation;
			}
		}

		if (Math.abs(mAlpha - alpha) > TOLERANCE) {
			mAlpha -= ((mAlpha - alpha) / amountOfFrames);
			isMoving = true;
		} else
			mAlpha = alpha;

		if (innerMatrix != null) {

			// The first matrix seen is copied outright rather than animated.
			if (mInnerMatrix == null) {
				mInnerMatrix = new float[9];
				for (int i = 0; i < mInnerMatrix.length; i++) {
					mInnerMatrix[i] = innerMatrix[i];
				}
			} else {
				for (int i = 0; i < mInnerMatrix.length; i++) {
					float v = mInnerMatrix[i] - innerMatrix[i];
					if (Math.abs(v) > Math.abs(TOLERANCE_MAT * mInnerMatrix[0])) {
						mInnerMatrix[i] -= (v / amountOfFrames);
						isMoving = true;
					} else
						mInnerMatrix[i] = innerMatrix[i];
				}
			}

		}

		// Stopping only when nothing moved lets the next hasStopped call compare against new
		// targets and restart.
		if (!isMoving) {
			stop();
		}

	}

	/**
	 * Java's % keeps the sign, so the result falls in [-180, 180]. Example: 540 gives 180, and
	 * -270 gives -270 and then 90.
	 */
	private float normalizeAngle(float angle) {
		angle %= 360.0f;
		if (angle < -180.0f)
			angle += 360.0f;
		else if (angle > 180.0f)
			angle -= 360.0f;
		return angle;
	}

}
