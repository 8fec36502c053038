/*
 * Drives one view between a closed position and an open position, keeping a four-value state that
 * moves closed → opening → open → closing → closed. The position is computed by an AnimationAlpha
 * and read back as its alpha value through getPositionOffset. In layout mode, the caller polls
 * that offset after requestLayout. Otherwise the animation runs on the view itself. open and close
 * begin a move and set a transitional state, and the end listener completes it. Listeners hear
 * onOpen and onClose as a move starts, and onOpened and onClosed once it finishes.
 */
package de.brilaro.android.core.ui.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

/** The ASlide class manages opening/closing actions on views.
 */

public class ASlide {
	public static final int STATE_CLOSED = 0;
	public static final int STATE_OPENING = 1;
	public static final int STATE_OPEN = 2;
	public static final int STATE_CLOSING = 3;
	
	/**
	 * Default move length in milliseconds. setDuration replaces it on both this field and the
	 * running animation.
	 */
	private final long DURATION_ANIM_OPENCLOSE = 400;
	private long mDuration = DURATION_ANIM_OPENCLOSE;
	private View mView;
	// Quelle und Ziel des Verschiebens.
	private int mFrom, mTo;

	/**
	 * Reused buffer that getPositionOffset fills on each call, so polling each frame allocates
	 * nothing.
	 */
	private Transformation mTrans = new Transformation();
	private AnimationAlpha mAnimOpenClose;
	
	private final boolean mOpenAtStart;
	private int mState = ASlide.STATE_CLOSED; // Die Seite schliessen
	private boolean mChangeVisibility = true;
	/**
	 * When true, the animation is only started and sampled through getPositionOffset. When false,
	 * it is attached to mView with startAnimation.
	 */
	private boolean mIsLayoutAnimation = true;
	
	// Listener
	private SlideListener mListener;

	/** Ist die Klasse zum öffnen/schliessen von Slideviews.
	 * @param openAtStart öffnet/schließt den View beim Starten.
	 */
	public ASlide(View v, int from, int to, boolean openAtStart) {
		this(v, from, to, openAtStart, true, true);
	}
	
	public ASlide(View v, int from, int to, boolean openAtStart, boolean changeVisibility) {
		this(v, from, to, openAtStart, changeVisibility, true);
	}

	public ASlide(View v, int from, int to, boolean openAtStart, boolean changeVisibility, boolean isLayoutAnim) {
		mOpenAtStart = openAtStart;
		mView = v;
		mFrom = from;
		mTo = to;
		mChangeVisibility = changeVisibility;
		mIsLayoutAnimation = isLayoutAnim;
		
		// A view that starts closed is hidden before anything else, but only when this class
		// manages visibility.
		if (mOpenAtStart == false && mChangeVisibility) {
			mView.setVisibility(View.GONE);
		}
		initAnimation();
		if (mOpenAtStart) {
			mState = STATE_OPEN;
		} else {
			mState = STATE_CLOSED;
		}
	}
	
	public void setTranslocation(int from, int to) {
		if (mFrom == from && mTo == to) {
			return; // Keine aenderung
		}
		mFrom = from;
		mTo = to;
		if (isOpenOrOpening()) {
			// Holds the animation still at the resting end that matches the current state, so
			// getPositionOffset reports the new position before the next open or close.
			mAnimOpenClose.set(mTo, mTo);
		} else {
			// Closed or closing holds at mFrom, the resting end for that state.
			mAnimOpenClose.set(mFrom, mFrom);
		}
	}

	// Animation zum bewegen der Slide views.
	private void initAnimation() {
		// Both ends are the same value, so until the first open or close the offset stays fixed at
		// the resting position for the start state.
		if (mOpenAtStart) {
			mAnimOpenClose = new AnimationAlpha(mTo, mTo);
		} else {
			mAnimOpenClose = new AnimationAlpha(mFrom, mFrom);
		}
		mAnimOpenClose.setInterpolator(new DecelerateInterpolator());
		mAnimOpenClose.setDuration(mDuration);
		// Keeps the last value after the animation ends, so getPositionOffset returns the target
		// end rather than jumping back.
		mAnimOpenClose.setFillAfter(true);
		mAnimOpenClose.startNow();
		mAnimOpenClose.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation a) {
			}
			
			@Override
			public void onAnimationRepeat(Animation a) {
			}
			
			@Override
			public void onAnimationEnd(Animation a) {
				// Only the transitional states advance. An animation ending while the state is
				// open or closed changes nothing. After a close, the view is hidden only once the
				// movement has finished.
				if (mState == ASlide.STATE_CLOSING) {
					mState = STATE_CLOSED;
					if (mChangeVisibility) {
						mView.setVisibility(View.GONE);
					}
					if (mListener != null) {
						mListener.onClosed();
					}
				} else if (mState == ASlide.STATE_OPENING) {
					mState = STATE_OPEN;
					if (mListener != null) {
						mListener.onOpened();
					}
				}
			}
		});
	}
	
	public void setChangeVisibility(boolean changeVisibility) {
		mChangeVisibility = changeVisibility;
	}
	
	public void setDuration(long duration) {
		if (mAnimOpenClose != null) {
			mAnimOpenClose.setDuration(duration);
		}
		mDuration = duration;
	}

	/**
	 * Samples the animation at the current animation clock and truncates the alpha value to an
	 * int. For example, with from 0 and to 300, it is 300 once an open has finished and 0 once a
	 * close has finished.
	 */
	public int getPositionOffset() {
		mAnimOpenClose.getTransformation(AnimationUtils.currentAnimationTimeMillis(), mTrans);
		return (int) mTrans.getAlpha();
	}

	/** Öffnet eine View.
	 * @return false, falls schon offen. true, falls nicht open.
	 */
	public boolean open() {
		// Repeated open calls while opening or open do not restart the move or fire onOpen again.
		if (mState == STATE_OPEN || mState == STATE_OPENING) {
			return false;
		}
		// The view is made visible before the move starts, so the opening is seen.
		if (mChangeVisibility) {
			mView.setVisibility(View.VISIBLE);
		}
		// Asks for a fresh layout so the parent can read the new offset.
		if (mIsLayoutAnimation) {
			mView.requestLayout();
		}
		// Runs from the closed end to the open end.
		mAnimOpenClose.set(mFrom,  mTo);
		if (mIsLayoutAnimation) {
			mAnimOpenClose.start();
		} else {
			mView.startAnimation(mAnimOpenClose);
		}
		mState = STATE_OPENING;
		if (mListener != null) {
			mListener.onOpen();
		}
		return true;
	}

	/** Schliesst eine View.
	 * @return false, falls schon geschlossen, true sonst.
	 */
	public boolean close() {
		// Mirrors open: while closing or closed, it does nothing and returns false.
		if (mState == STATE_CLOSED || mState == STATE_CLOSING) {
			return false;
		}
		if (mIsLayoutAnimation) {
			mView.requestLayout();
		}
		mAnimOpenClose.set(mTo, mFrom);
		mAnimOpenClose.start();
		if (mIsLayoutAnimation) {
			mAnimOpenClose.start();
		} else {
			mView.startAnimation(mAnimOpenClose);
		}
		mState = STATE_CLOSING;
		if (mListener != null) {
			mListener.onClose();
		}
		return true;
	}
	
	public boolean animHasEnded() {
		return mAnimOpenClose.hasEnded();
	}

	/** Öffnet bzw. schliesst die View, je nach aktuellem Zustand.
	 */
	public void openClose() {
		// A view that is closing turns around and opens again. A view that is opening or open is
		// closed.
		if (mState == STATE_CLOSED || mState == STATE_CLOSING) {
			open();
		} else {
			close();
		}
	}
	
	public boolean isOpenOrOpening() {
		return (mState == STATE_OPEN || mState == STATE_OPENING);
	}
	
	public boolean isCloseOrClosing() {
		return (mState == STATE_CLOSED || mState == STATE_CLOSING);
	}

	public int getState() {
		return mState;
	}
	
	public boolean isOpening() {
		return mState == STATE_OPENING;
	}
	
	public boolean isClosing() {
		return mState == STATE_CLOSING;
	}
	
	public void setSlideListener(SlideListener listener) {
		mListener = listener;
	}
	
	public interface SlideListener {
		public void onClose();
		public void onClosed();
		public void onOpen();
		public void onOpened();
	}
}
