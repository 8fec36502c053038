package de.brilaro.android.core.ui.physics;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;

/**
 * Turns a view's touch events into clicks, long clicks and scrolls along one axis, then hands the
 * release velocity to a Dynamics instance that animates the scroll through computeScrollOffset. A
 * Dynamics must be set before the first touch, because startTouch uses it directly.
 */
public class TouchDetector implements ITouchDetector, View.OnTouchListener {

	/**
	 * Scrolling happens along the y axis.
	 */
	public final static int LAYOUTMODE_VERTICAL = 0;
	/**
	 * Scrolling happens along the x axis.
	 */
	public final static int LAYOUTMODE_HORIZONTAL = 1;

	private static final int PIXELS_PER_SECOND = 1000;

	private static final int TOUCH_IMMEDIATE_SCROLL_THRESHOLD = 10;

	private final static int TOUCH_STATE_RESTING = 0;

	/** touch has started, no movement beyond the threshold yet */
	private final static int TOUCH_STATE_CLICK = 1;

	/** user has moved beyond the immediate scroll threshold */
	private final static int TOUCH_STATE_IMMEDIATE_SCROLL = 2;

	/** user has moved beyond the late scroll threshold after the late scroll time */
	private final static int TOUCH_STATE_LATE_SCROLL = 3;

	private final static int TOUCH_STATE_LONG_CLICK = 4;

	private static final int SCROLL_STATE_IDLE = 0;
	/** fling */
	private static final int SCROLL_STATE_FLING = 1;
	/** scrolling has started as an immediate touch scroll */
	private static final int SCROLL_STATE_TOUCH_IMMEDIATE_SCROLL = 2;
	/** scrolling has started as a late touch scroll */
	private static final int SCROLL_STATE_TOUCH_LATE_SCROLL = 3;

	private int m_scrollState = SCROLL_STATE_IDLE;

	/**
	 * after that threshold the scrolling starts automaticly (in pixels)
	 */
	private int m_touchImmediateScrollThreshold = 10;
	/**
	 * after that threshold an immediate scroll becomes a late scroll (in
	 * pixels)
	 */
	private int m_touchLateScrollThreshold = 60;
	/**
	 * minimum time since the touch start before a late scroll can start (in
	 * millis)
	 */
	private int m_touchLateScrollTime = 300;
	/**
	 * the connection to the target, where the result with different touch
	 * states comes in the different methods
	 */
	private TouchListener m_target;
	/**
	 * the view at which the touch points are captured
	 * 
	 * @see #screen2View(MotionEvent)
	 * @see #screen2ViewX(int)
	 * @see #screen2ViewY(int)
	 */
	private View m_targetView;
	/** scroll on every move, regardless of the touch state */
	private boolean m_scrollAlways = false;

	private long m_touchStartTime;
	/** tracks the motion events from begin until end **/
	private VelocityTracker m_velocityTracker;
	private Runnable m_longPressRunnable;
	private boolean m_isScrollAllowed;

	private int m_touchState = TOUCH_STATE_RESTING;

	/** dynamics for the scroll animation after the touch */
	private Dynamics m_dynamics;

	private float m_maximumVelocity;
	private int m_touchStartX;
	private int m_touchStartY;

	private int m_scrollStartY;
	private int m_scrollStartX;

	private final Handler mHandler;

	private View mViewEndTouch;

	private boolean mIsFlingAllowed;

	private int mLayoutMode;

	private float mLastVelocity = 0;

	public TouchDetector(TouchListener target, View targetView, int layoutMode) {

		// A listener is required because every touch phase reports to it without null checks.
		if (target == null) {
			throw new IllegalStateException();
		}

		// The handler is bound to the constructing thread's looper, so the long press check runs
		// on that thread; the detector is expected to be created on the UI thread.
		mHandler = new Handler(Looper.myLooper());

		m_target = target;

		m_maximumVelocity = ViewConfiguration.get(targetView.getContext())
				.getScaledMaximumFlingVelocity();
		// The platform touch slop replaces the default immediate scroll threshold, making it
		// density dependent.
		m_touchImmediateScrollThreshold = ViewConfiguration.get(
				targetView.getContext()).getScaledTouchSlop();
		m_targetView = targetView;
		mLayoutMode = layoutMode;
	}

	@Override
	public void snapBack() {
		// Pinning both limits to the negated touch-start scroll makes the dynamics pull the
		// content back to where the current touch began.
		int scrollStart = mLayoutMode == LAYOUTMODE_VERTICAL ? m_scrollStartY : m_scrollStartX;
		m_dynamics.setCurrentMaxPosition(-scrollStart);
		m_dynamics.setCurrentMinPosition(-scrollStart);
	}

	@Override
	public void snapTo(int position) {
		if (m_dynamics.getCurrentMinPosition() != position
				|| m_dynamics.getCurrentMaxPosition() != position) {

			// Snapping re-enables scrolling, because computeScrollOffset does nothing while it is
			// disallowed.
			setScrollingIsAllowed(true);

			m_dynamics.setCurrentMaxPosition(position);
			m_dynamics.setCurrentMinPosition(position);
			scrollInsideLimitsIfNeeded();
		}
	}

	public void setTouchImmediateScrollThreshold(int pixels) {
		this.m_touchImmediateScrollThreshold = pixels;
	}

	public void setTouchLateScrollThreshold(int pixels) {
		this.m_touchLateScrollThreshold = pixels;
	}

	@Override
	public void setScrollAlways(boolean b) {
		m_scrollAlways = b;
	}

	public boolean isAtRest() {
		return m_scrollState == SCROLL_STATE_IDLE;
	}

	public int getScrollState() {
		return m_scrollState;
	}

	private void startLongPressCheck(final View v) {
		if (m_longPressRunnable == null) {
			m_longPressRunnable = new Runnable() {
				@Override
				public void run() {
					// The long click is reported only if the touch is still an unmoved click when
					// the timeout expires; it becomes a LONG_CLICK only when the target accepts
					// it, which in turn suppresses the click on UP.
					if (m_touchState == TOUCH_STATE_CLICK) {
						if (m_target.TD_longClickAt(screen2ViewX(v, m_touchStartX), screen2ViewY(v, m_touchStartY))) {
							m_touchState = TOUCH_STATE_LONG_CLICK;
						}
					}
				}
			};
		}
		// The runnable is created once and reused; it is cancelled in endTouch and when an
		// immediate scroll begins.
		mHandler.postDelayed(m_longPressRunnable,
				ViewConfiguration.getLongPressTimeout());
	}

	/** whether a touch is in progress */
	@Override
	public boolean isTouch() {
		return m_touchState != TOUCH_STATE_RESTING;
	}

	private void startTouch(View v, MotionEvent event) {
		// Resetting first drops any velocity tracker and animation view left over from an earlier
		// gesture that ended without UP or CANCEL.
		stop();

		m_touchStartX = (int) event.getX();
		m_touchStartY = (int) event.getY();
		m_touchStartTime = SystemClock.uptimeMillis();

		m_scrollStartX = v.getScrollX();
		m_scrollStartY = v.getScrollY();

		startLongPressCheck(v);

		m_velocityTracker = VelocityTracker.obtain();
		m_velocityTracker.addMovement(event);
		m_touchState = TOUCH_STATE_CLICK;

		m_isScrollAllowed = true;

		mIsFlingAllowed = true;
		// Limits set by snapTo or snapBack apply only to the gesture in which they were set.
		m_dynamics.resetMaxMinPosition();
	}

	/**
	 * is useful if e.g. the scrolling view gets a property view or another
	 * view, and the scrolling is disturbing
	 * 
	 * @see #scrollInsideLimitsIfNeeded()
	 */
	@Override
	public void setScrollingIsAllowed(boolean isAllowed) {
		m_isScrollAllowed = isAllowed;
	}

	@Override
	public void stop() {
		m_isScrollAllowed = false;
		if (m_targetView != null) {
			mViewEndTouch = null;
		}
		if (m_velocityTracker != null) {
			m_velocityTracker.recycle();
			m_velocityTracker = null;
		}
		m_scrollState = SCROLL_STATE_IDLE;
	}

	/**
	 * velocity: a value by which the scrolling should continue further with
	 * decelaretion
	 */
	private void endTouch(View v, float velocity) {
		if (m_velocityTracker != null) {
			m_velocityTracker.recycle();
			m_velocityTracker = null;
		}

		if (m_longPressRunnable != null) {
			mHandler.removeCallbacks(m_longPressRunnable);
		}

		mLastVelocity = velocity;
		if (m_dynamics != null) {
			if (mLayoutMode == LAYOUTMODE_VERTICAL) {
				// Dynamics works in negated scroll space, so a scrollY of 120 becomes position
				// -120; computeScrollOffset negates it back before calling scrollTo.
				m_dynamics.setState(-v.getScrollY(), velocity,
						AnimationUtils.currentAnimationTimeMillis());
			} else {
				m_dynamics.setState(-v.getScrollX(), velocity,
						AnimationUtils.currentAnimationTimeMillis());
			}

			mViewEndTouch = v;
			mViewEndTouch.invalidate();
		}

		m_touchState = TOUCH_STATE_RESTING;
	}

	@Override
	public boolean computeScrollOffset() {
		// Animation only advances after endTouch has recorded a view and while scrolling is
		// allowed; stop() clears both, so a new touch halts any fling in progress.
		if (m_dynamics != null && m_isScrollAllowed && mViewEndTouch != null) {
			boolean endOfFall = false;
			boolean remains = m_dynamics
					.update(AnimationUtils.currentAnimationTimeMillis());
			// The view is still positioned while a touch or scroll state is active even when the
			// dynamics has settled, so the last frame lands exactly on the final position.
			if (remains || m_touchState != TOUCH_STATE_RESTING
					|| m_scrollState != SCROLL_STATE_IDLE) {

				if (mLayoutMode == LAYOUTMODE_VERTICAL) {
					mViewEndTouch
							.scrollTo(0, (int) -m_dynamics.getPosition());
				} else {
					mViewEndTouch
							.scrollTo((int) -m_dynamics.getPosition(), 0);
				}

				if (remains) {

					// The fling callback fires once per release: the state is set to FLING before
					// the callback and blocks repeats on later frames. A plain click clears
					// mIsFlingAllowed, so the movement after it is not reported as a fling.
					if (mIsFlingAllowed && m_scrollState != SCROLL_STATE_FLING) {
						m_scrollState = SCROLL_STATE_FLING;
						if (mLayoutMode == LAYOUTMODE_VERTICAL) {
							m_target.TD_onFling(0, mLastVelocity);
						} else {
							m_target.TD_onFling(mLastVelocity, 0);
						}
					}
					return true;
				} else {
					endOfFall = true;
				}
			}
			// Reaching rest clears the view, so later calls return false until the next endTouch,
			// and TD_onIdle is reported only once.
			if (endOfFall) {
				mViewEndTouch = null;
				m_scrollState = SCROLL_STATE_IDLE;
				m_target.TD_onIdle();
			}
		}
		return false;
	}

	public void resetDynamics() {
		if (m_targetView != null) {
			if (mLayoutMode == LAYOUTMODE_VERTICAL) {
				m_dynamics.setState(-m_targetView.getScrollY(), 0,
						AnimationUtils.currentAnimationTimeMillis());
			} else {
				m_dynamics.setState(-m_targetView.getScrollX(), 0,
						AnimationUtils.currentAnimationTimeMillis());
			}
		}
	}

	@Override
	public void offsetDynamics(int diff) {
		if (mLayoutMode == LAYOUTMODE_VERTICAL) {
			if (m_targetView != null) {
				m_dynamics.offsetPosition(diff);
			}

			// The touch-start scroll is shifted by the opposite amount, because dynamics positions
			// are the negated scroll offsets; this keeps an ongoing drag consistent with the moved
			// content.
			m_scrollStartY -= diff;
		} else {
			if (m_targetView != null) {
				m_dynamics.offsetPosition(diff);
			}

			m_scrollStartX -= diff;
		}
	}

	public void screen2View(MotionEvent event) {
		screen2View(m_targetView, event);
	}

	public void screen2View(View view, MotionEvent event) {
		// The event is changed in place by adding the view's scroll offset; calling this twice on
		// the same event adds the offset twice.
		event.setLocation(event.getX() + view.getScrollX(), event.getY()
				+ view.getScrollY());
	}

	/**
	 * really just a shortcut for (x + v.getScrollX()), but can be used to check
	 * whether a click or longpress has been made in view coordinates
	 */
	public int screen2ViewX(int x) {
		return screen2ViewX(m_targetView, x);
	}

	/**
	 * really just a shortcut for (x + v.getScrollX()), but can be used to check
	 * whether a click or longpress has been made in view coordinates
	 */
	public int screen2ViewX(View view, int x) {
		return x + view.getScrollX();
	}

	/**
	 * really just a shortcut for (y + v.getScrollY()), like screen2ViewX
	 * 
	 * @see #screen2ViewX(int)
	 */
	public int screen2ViewY(int y) {
		return screen2ViewY(m_targetView, y);
	}

	/** really just a shortcut for (y + v.getScrollY()), like screen2ViewX */
	public int screen2ViewY(View view, int y) {
		return y + view.getScrollY();
	}

	@Override
	public void setDynamics(Dynamics dyn) {
		if (m_dynamics != null) {
			// The new dynamics takes over the old one's position and velocity, so swapping it
			// during an animation does not make the view jump.
			dyn.setState(m_dynamics.getPosition(), m_dynamics.getVelocity(),
					AnimationUtils.currentAnimationTimeMillis());
		}
		m_dynamics = dyn;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// The view delivering events becomes the target used by the one-argument coordinate
		// helpers and the limit checks.
		m_targetView = v;
		int curXDevice = (int) event.getX();
		int curYDevice = (int) event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startTouch(v, event);
			m_target.TD_downAt(screen2ViewX(v, curXDevice),
					screen2ViewY(v, curYDevice));

			break;
		case MotionEvent.ACTION_MOVE:
			if (m_touchState == TOUCH_STATE_IMMEDIATE_SCROLL) {
				if (m_velocityTracker != null) {
					if (startLateScrollIfNeeded(v, curXDevice, curYDevice)) {
						m_velocityTracker.addMovement(event);
						m_velocityTracker.computeCurrentVelocity(
								PIXELS_PER_SECOND, m_maximumVelocity);

						m_target.TD_onLateTouch(
								m_velocityTracker.getXVelocity(),
								m_velocityTracker.getYVelocity());
					}
				}
			} else {
				if (m_touchState == TOUCH_STATE_CLICK) {
					if (m_velocityTracker != null) {
						if (startImmediateScrollIfNeeded(v, curXDevice,
								curYDevice)) {
							m_velocityTracker.addMovement(event);
							m_velocityTracker.computeCurrentVelocity(
									PIXELS_PER_SECOND, m_maximumVelocity);
							m_target.TD_onImmediateTouch(
									m_velocityTracker.getXVelocity(),
									m_velocityTracker.getYVelocity());
						}
					}
				}
			}

			if (m_scrollAlways || m_touchState >= TOUCH_STATE_IMMEDIATE_SCROLL) {

				if (m_isScrollAllowed) {
					if (m_velocityTracker != null) {
						// VelocityTracker immediately needs aware of the new position
						m_velocityTracker.addMovement(event);
					}
					if (mLayoutMode == LAYOUTMODE_VERTICAL) {
						// The view offset is the scroll offset captured at touch start plus the
						// finger's travel, so dragging 40 px up from a start scroll of 100 scrolls
						// to 140; movement and scroll position run in opposite directions.
						v.scrollTo(0, m_scrollStartY + (m_touchStartY - curYDevice));
					} else {
						v.scrollTo(m_scrollStartX + (m_touchStartX - curXDevice), 0);
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			float velocity = 0;

			// scroll has not reached threshold: make click
			if (m_touchState == TOUCH_STATE_CLICK) {
				m_target.TD_clickAt(screen2ViewX(v, curXDevice),
						screen2ViewY(v, curYDevice));
				mIsFlingAllowed = false;

			} else if (m_touchState >= TOUCH_STATE_IMMEDIATE_SCROLL) {
				// The velocity is measured in pixels per second, capped at the platform's maximum
				// fling velocity, and taken only along the layout axis.
				if (m_velocityTracker != null) {
					// impacts velocity.
					// Increase this value if fast scrolling is too slow.
					// Decrease it if fast scrolling looses control.

					m_velocityTracker.addMovement(event);
					m_velocityTracker.computeCurrentVelocity(
							PIXELS_PER_SECOND, m_maximumVelocity);
					if (mLayoutMode == LAYOUTMODE_VERTICAL) {
						velocity = m_velocityTracker.getYVelocity();
					} else {
						velocity = m_velocityTracker.getXVelocity();
					}

				} else {
					velocity = 0;
				}
			}
			endTouch(v, velocity);

			m_target.TD_upAt(screen2ViewX(v, curXDevice),
					screen2ViewY(v, curYDevice));
			break;
		default:
			// any other action, e.g. cancel: reset everything
			endTouch(v, 0);
		}
		// Every event is consumed so that the following MOVE and UP events of the gesture keep
		// arriving here.
		return true;
	}

	private boolean startImmediateScrollIfNeeded(View v, int x, int y) {
		// The threshold is a square around the touch start: moving past it on either axis leaves
		// the click state and cancels the long press.
		if (x < m_touchStartX - m_touchImmediateScrollThreshold
				|| x > m_touchStartX + m_touchImmediateScrollThreshold
				|| y < m_touchStartY - m_touchImmediateScrollThreshold
				|| y > m_touchStartY + m_touchImmediateScrollThreshold) {
			mHandler.removeCallbacks(m_longPressRunnable);

			m_touchState = TOUCH_STATE_IMMEDIATE_SCROLL;
			m_scrollState = SCROLL_STATE_TOUCH_IMMEDIATE_SCROLL;
			return true;
		} else {
			return false;
		}

	}

	private boolean startLateScrollIfNeeded(View v, int x, int y) {
		long time = SystemClock.uptimeMillis() - m_touchStartTime;
		if (x < m_touchStartX - m_touchLateScrollThreshold
				|| x > m_touchStartX + m_touchLateScrollThreshold
				|| y < m_touchStartY - m_touchLateScrollThreshold
				|| y > m_touchStartY + m_touchLateScrollThreshold) {

			// A late scroll needs both a larger distance and enough time since touch down (default
			// 300 ms); a fast large move stays an immediate scroll.
			if (time > m_touchLateScrollTime) {
				m_touchState = TOUCH_STATE_LATE_SCROLL;
				m_scrollState = SCROLL_STATE_TOUCH_LATE_SCROLL;

				return true;
			}
		}
		return false;
	}

	/**
	 * if the dynamics' position is outside of its current min/max limits, the
	 * touch is ended with the distance to the limit as initial velocity, so the
	 * view animates back into the limits.
	 */
	public void scrollInsideLimitsIfNeeded() {
		if (m_dynamics != null && m_targetView != null) {
			float distance = m_dynamics.getDistanceToLimit();
			if (distance != 0) {
				// The distance to the limit is passed as the release velocity, so the content
				// animates back inside the limits instead of jumping there.
				endTouch(m_targetView, distance);
			}
		}
	}

	@Override
	public boolean scrollInsideMinLimitIfNeeded(int minPos) {
		if (m_dynamics != null && m_targetView != null) {
			float distance = m_dynamics.getDistanceToMinPosition(minPos);
			if (distance != 0) {
				endTouch(m_targetView, distance);
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean scrollInsideMaxLimitIfNeeded(int maxPos) {
		if (m_dynamics != null && m_targetView != null) {
			float distance = m_dynamics.getDistanceToMaxPosition(maxPos);
			if (distance != 0) {
				endTouch(m_targetView, distance);
				return true;
			}
		}
		return false;
	}

}
