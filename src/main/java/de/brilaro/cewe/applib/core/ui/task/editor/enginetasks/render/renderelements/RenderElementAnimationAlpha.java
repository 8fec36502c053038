/*
 * Eases one alpha value toward a target with the same 300 / elapsed-ms step as
 * RenderElementAnimation. computeFrame returns true while alpha is still more than 0.25 away. Once
 * it snaps to the target, it clears the tick, so the next run times its first step from that call.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

public class RenderElementAnimationAlpha {

	private static float	TOLERANCE	= 0.25F;
	private Long			mLastTimeTick;
	private float			mSpeed		= 300;
	private float			mAlpha		= 0;

	public void set(float alpha) {
		mAlpha = alpha;
		mLastTimeTick = null;
	}

	public float get() {
		return Math.min(255, Math.max(0, mAlpha));
	}

	public boolean computeFrame(float alpha) {
		long timeStampMS = System.currentTimeMillis();
		if (mLastTimeTick == null) {
			mLastTimeTick = timeStampMS;
		}
		long elapsedTime = Math.max(1, timeStampMS - mLastTimeTick);
		mLastTimeTick = timeStampMS;

		float amountOfFrames = mSpeed / elapsedTime;
		if (Math.abs(mAlpha - alpha) > TOLERANCE) {
			mAlpha -= ((mAlpha - alpha) / amountOfFrames);
			return true;
		}
		mAlpha = alpha;
		mLastTimeTick = null;
		return false;
	}
}
