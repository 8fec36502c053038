/*
 * Single-child container that measures and places its first child by gravity, with optional
 * minimum and maximum sizes. Adding a view while one is shown replaces it instead of stacking,
 * through switchView. switchView either swaps at once, or shrinks the old child vertically, swaps
 * in that animation's end callback and grows the new child. mViewCurrentNext holds the view that
 * should end up shown, so a later switch overrides an earlier one that is still animating. With
 * attachExistingViews true, replaced children are detached rather than removed and kept in
 * mDetachedViews, so they can be reattached later.
 */
package de.brilaro.android.core.ui.layouts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;

import de.brilaro.android.core.ui.views.destroyable.ViewGroupDestroyable;

import java.util.HashSet;

public class LayoutFrame extends ViewGroupDestroyable {

	private int mMinimumWidth = 0;
	private int mMinimumHeight = 0;

	/**
	 * In onMeasure, values below 1 are read as a fraction of the available or requested size, and
	 * anything else as a pixel cap; Float.MAX_VALUE means no cap.
	 */
	private float mMaximumWidth = Float.MAX_VALUE;
	private float mMaximumHeight = Float.MAX_VALUE;

	private int mGravity;

	/**
	 * Children detached by an attachExistingViews switch; a view leaves this set only when it is
	 * switched back in.
	 */
	private HashSet<View> mDetachedViews = new HashSet<View>();

	/**
	 * Target of the latest switch; it is set before any animation starts and is read again in the
	 * out animation's end callback.
	 */
	private View mViewCurrentNext;

	public LayoutFrame(Context context) {
		super(context);
	}

	public LayoutFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LayoutFrame(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Takes effect at the next layout pass, as no layout is requested here.
	 */
	public void setGravity(int gravity) {
		mGravity = gravity;
	}

	/**
	 * Only the first child is placed. Without a matching gravity it starts at the left or top
	 * padding. For example, with a measured width of 400 and a child 100 wide, CENTER_HORIZONTAL
	 * gives a left edge of 200 - 50 = 150.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

		if (getChildCount() < 1) { // nothing to layout here
			return;
		}

		int measuredWidth = getMeasuredWidth();

		int measuredHeight = getMeasuredHeight();

		final int gravity = mGravity;
		final int horizontalGravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
		final int verticalGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;

		View child = getChildAt(0);
		int childTop, childLeft;

		childLeft = getPaddingLeft();
		switch (horizontalGravity) {
		case Gravity.RIGHT:
			childLeft = measuredWidth - child.getMeasuredWidth();
			break;
		case Gravity.CENTER_HORIZONTAL:
			childLeft = (measuredWidth / 2) - ((child.getMeasuredWidth() / 2));
			break;
		}

		childTop = getPaddingTop();
		switch (verticalGravity) {
		case Gravity.BOTTOM:
			childTop = measuredHeight - child.getMeasuredHeight();
			break;
		case Gravity.CENTER_VERTICAL:
			childTop = (measuredHeight / 2) - ((child.getMeasuredHeight() / 2));
			break;
		}
		child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());

	}

	/**
	 * Returns null when empty; otherwise the first child, the one that measuring and layout work
	 * on.
	 */
	public View getContentView() {
		if (getChildCount() < 1) {
			return null;
		} else {
			return getChildAt(0);
		}
	}

	/**
	 * Kept locally because onMeasure reads mMinimumWidth directly; super still receives the value.
	 */
	@SuppressLint("NewApi")
	@Override
	public void setMinimumWidth(int minWidth) {
		mMinimumWidth = minWidth;
		super.setMinimumWidth(minWidth);
	}

	@SuppressLint("NewApi")
	@Override
	public void setMinimumHeight(int minHeight) {
		mMinimumHeight = minHeight;
		super.setMinimumHeight(minHeight);
	}

	public void setMaximumWidth(float maxWidth) {
		mMaximumWidth = maxWidth;
	}

	public void setMaximumHeight(float maxHeight) {
		mMaximumHeight = maxHeight;
	}

	/**
	 * Measures the first child from its layout params, then sizes this view. EXACTLY keeps the
	 * given size. AT_MOST takes the child plus padding (at least the minimum), but never more than
	 * given. UNSPECIFIED takes the larger of the child plus padding and the minimum.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int mode = MeasureSpec.getMode(widthMeasureSpec);
		int ownWidth = MeasureSpec.getSize(widthMeasureSpec);

		int ownHeight = MeasureSpec.getSize(heightMeasureSpec);

		// no children, nothing to measure
		if (getChildCount() < 1) {
			// With no child, AT_MOST gives the smaller of the given size and the minimum, so at
			// most 500 with minimum 0 yields 0. UNSPECIFIED gives the minimum.
			if (mode != MeasureSpec.EXACTLY) {
				if (mode == MeasureSpec.AT_MOST) {
					ownWidth = Math.min(ownWidth, mMinimumWidth);
				} else {
					ownWidth = mMinimumWidth;
				}
			}

			mode = MeasureSpec.getMode(heightMeasureSpec);
			if (mode != MeasureSpec.EXACTLY) {
				if (mode == MeasureSpec.AT_MOST) {
					ownHeight = Math.min(ownHeight, mMinimumHeight);
				} else {
					ownHeight = mMinimumHeight;
				}
			}
			setMeasuredDimension(ownWidth, ownHeight);
			return;
		}

		// Find out how big everyone wants to be
		int childWidthSpec = 0;
		// A spec left at 0 equals UNSPECIFIED with size 0. This happens for WRAP_CONTENT when no
		// space is given and no maximum is set.
		int childHeightSpec = 0;
		View child = getChildAt(0);
		final LayoutParams lp = child.getLayoutParams();
		if (lp != null) {
			// the child's layout params decide its specs
			if (lp.width == ViewGroup.LayoutParams.MATCH_PARENT) {

				childWidthSpec = MeasureSpec.makeMeasureSpec(ownWidth - getPaddingLeft() - getPaddingRight(),
						MeasureSpec.EXACTLY);

			} else if (lp.width == ViewGroup.LayoutParams.WRAP_CONTENT) {

				if ((ownWidth - getPaddingLeft() - getPaddingRight()) < 1) {
					// no space given, fall back to the maximum size if one is set
					if (mMaximumWidth < Float.MAX_VALUE) {
						childWidthSpec = MeasureSpec.makeMeasureSpec((int) mMaximumWidth, MeasureSpec.AT_MOST);
					}
				} else {
					// take everything you can get
					int maxWidth = (int) (mMaximumWidth < 1 ? ownWidth * mMaximumWidth : Math.min(ownWidth,
							mMaximumWidth));
					// With ownWidth 400 and 10 px padding on each side, a maximum of 0.5 gives 200
					// - 20 = 180 AT_MOST. A maximum of 300 gives 300 - 20 = 280, and no maximum
					// gives 400 - 20 = 380.
					childWidthSpec = MeasureSpec.makeMeasureSpec(maxWidth - getPaddingLeft() - getPaddingRight(),
							MeasureSpec.AT_MOST);
				}

			} else {
				// take what's demanded

				int maxWidth = (int) (mMaximumWidth < 1 ? lp.width * mMaximumWidth : Math.min(lp.width, mMaximumWidth));
				// A fixed width is capped the same way. For example, lp.width 250 with a maximum
				// of 200 measures the child at exactly 200 minus the horizontal padding.
				childWidthSpec = MeasureSpec.makeMeasureSpec(maxWidth - getPaddingLeft() - getPaddingRight(),
						MeasureSpec.EXACTLY);
			}

			// Height follows the same rules as width, using the vertical padding and
			// mMaximumHeight.
			if (lp.height == ViewGroup.LayoutParams.MATCH_PARENT) {

				childHeightSpec = MeasureSpec.makeMeasureSpec(ownHeight - getPaddingTop() - getPaddingBottom(),
						MeasureSpec.EXACTLY);

			} else if (lp.height == ViewGroup.LayoutParams.WRAP_CONTENT) {

				if ((ownHeight - getPaddingTop() - getPaddingBottom()) < 1) {
					// no space given, fall back to the maximum size if one is set
					if (mMaximumHeight < Float.MAX_VALUE) {
						childHeightSpec = MeasureSpec.makeMeasureSpec((int) mMaximumHeight, MeasureSpec.AT_MOST);
					}
				} else {
					// take everything you can get
					int maxHeight = (int) (mMaximumHeight < 1 ? ownHeight * mMaximumHeight : Math.min(ownHeight,
							mMaximumHeight));
					childHeightSpec = MeasureSpec.makeMeasureSpec(maxHeight - getPaddingTop() - getPaddingBottom(),
							MeasureSpec.AT_MOST);
				}

			} else {
				// take what's demanded
				int maxHeight = (int) (mMaximumHeight < 1 ? lp.height * mMaximumHeight : Math.min(lp.height,
						mMaximumHeight));
				childHeightSpec = MeasureSpec.makeMeasureSpec(maxHeight - getPaddingTop() - getPaddingBottom(),
						MeasureSpec.EXACTLY);
			}

			child.measure(childWidthSpec, childHeightSpec);
		} else {
			// child has no layout params, pass our own specs through
			child.measure(widthMeasureSpec, heightMeasureSpec);
		}

		// find out what we want to be
		mode = MeasureSpec.getMode(widthMeasureSpec);
		// For example, with AT_MOST 500, a child 300 wide, 10 px padding on each side and minimum
		// 0, the width becomes min(500, max(320, 0)) = 320.
		if (mode != MeasureSpec.EXACTLY) {
			if (mode == MeasureSpec.AT_MOST) {
				ownWidth = Math.min(
						ownWidth,
						Math.max(child.getMeasuredWidth() + getPaddingLeft() + getPaddingRight(), mMinimumWidth));
			} else {
				ownWidth = Math.max(child.getMeasuredWidth() + getPaddingLeft() + getPaddingRight(), mMinimumWidth);
			}
		}

		mode = MeasureSpec.getMode(heightMeasureSpec);
		if (mode != MeasureSpec.EXACTLY) {
			if (mode == MeasureSpec.AT_MOST) {
				ownHeight = Math.min(
						ownHeight,
						Math.max(child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom(), mMinimumHeight));
			} else {
				ownHeight = Math.max(child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom(), mMinimumHeight);
			}
		}
		setMeasuredDimension(ownWidth, ownHeight);
	}

	/**
	 * Keeps at most one child. When one is shown, the new view goes through switchView with
	 * WRAP_CONTENT params and animation. Otherwise it is added directly and recorded as the switch
	 * target.
	 */
	@Override
	public void addView(View child) {

		// if there is already a child, switch it for the new one
		if (getChildCount() > 0) {
			switchView(child);
		} else { // remember this for animations
			mViewCurrentNext = child;
			super.addView(child);
		}

	}

	/**
	 * Same as above, but the caller's params reach the switch.
	 */
	@Override
	public void addView(View child, LayoutParams params) {

		// if there is already a child, switch it for the new one
		if (getChildCount() > 0) {
			switchView(child, params);
		} else { // remember this for animations
			mViewCurrentNext = child;
			super.addView(child, params);
		}

	}

	/**
	 * The shorter overloads fill in attachExistingViews false, WRAP_CONTENT params and animated
	 * true as needed; all end in the four-argument version.
	 */
	public void switchView(View newChild) {
		switchView(false, newChild);
	}

	public void switchView(boolean attachExistingViews, View newChild) {
		final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		switchView(attachExistingViews, newChild, params);
	}

	public void switchView(View newChild, final ViewGroup.LayoutParams params) {
		switchView(false, newChild, params);
	}
	
	public void switchView(boolean detachView, View newChild, final ViewGroup.LayoutParams params){
		switchView(detachView, newChild, params, true);
	}

	public void switchView(View newChild, boolean animated) {
		switchView(false, newChild, animated);
	}

	public void switchView(boolean attachExistingViews, View newChild, boolean animated) {
		final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		switchView(attachExistingViews, newChild, params, animated);
	}

	public void switchView(View newChild, final ViewGroup.LayoutParams params,
			boolean animated) {
		switchView(false, newChild, params, animated);
	}
	
	public void switchView(boolean attachExistingViews, View newChild, final ViewGroup.LayoutParams params,
			final boolean animated) {

		// A running animation on the shown child loses its listener before it is cleared, so the
		// end callback of an earlier switch does not run and cannot swap in a view after this
		// switch has chosen its target.
		View currentChild = this.getChildAt(0);
		if (currentChild != null) { // on starting stop any running animation on the active child
			Animation anim = currentChild.getAnimation();
			if (anim != null && !anim.hasEnded()) {
				anim.setAnimationListener(null);
			}
			currentChild.setAnimation(null);
			currentChild.clearAnimation();
		}

		// Returns early only when the view is both shown and the pending target. If a different
		// switch is pending, switching back to the shown view still runs.
		if (mViewCurrentNext == newChild && currentChild == newChild) {// already in here
			return;
		}

		final boolean hasParent = (getParent() != null);
		// Animation needs a parent and a child to shrink. Without either, or with animated false,
		// the swap is immediate.
		final boolean mayAnimate = (hasParent && (currentChild != null)) && animated;

		mViewCurrentNext = newChild;

		if (mayAnimate) {
			// Scales the old child's height from 1 to 0 around this view's centre over 150 ms; the
			// pivot is given in absolute pixels.
			ScaleAnimation animOut = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f, getWidth() / 2, getHeight() / 2);

			animOut.setDuration(150);
			animOut.setInterpolator(new AccelerateInterpolator());
			animOut.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				/*
				 * on ending the animation switch in the new view and animate it's showing
				 */
				public void onAnimationEnd(Animation animation) {

					// Reads mViewCurrentNext rather than newChild, so the latest requested switch
					// wins. If that view is already the first child, only the grow-in animation
					// runs.
					if (getChildAt(0) != mViewCurrentNext) {
						if (attachExistingViews) {
							for (int i = 0; i < getChildCount(); i++) {
								mDetachedViews.add(getChildAt(i));
							}

							// Children are recorded before detachAllViewsFromParent. The target is
							// reattached at index 0 if it was detached before, and added fresh
							// otherwise.
							detachAllViewsFromParent();
							boolean removed = mDetachedViews.remove(mViewCurrentNext);
							if (removed) {
								LayoutFrame.super.attachViewToParent(mViewCurrentNext, 0, params);
								// attachViewToParent does not request a layout itself, so one is
								// requested here.
								requestLayout();
							} else {
								LayoutFrame.super.addView(mViewCurrentNext, params);
							}
						} else {
							// Without reuse, every old child is removed before the target is
							// added.
							removeAllViews();
							LayoutFrame.super.addView(mViewCurrentNext, params);

						}
					}
					ScaleAnimation animIn = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f, getWidth() / 2, getHeight() / 2);

					animIn.setDuration(150);
					animIn.setInterpolator(new DecelerateInterpolator());
					// Shows the incoming view even if it had been set invisible or gone earlier.
					mViewCurrentNext.setVisibility(View.VISIBLE);
					mViewCurrentNext.startAnimation(animIn);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			currentChild.startAnimation(animOut);
		} else {

			// Same reuse rules as the animated path, applied to newChild at once.
			if (attachExistingViews) {
				for (int i = 0; i < getChildCount(); i++) {
					mDetachedViews.add(getChildAt(i));
				}
				detachAllViewsFromParent();
				boolean removed = mDetachedViews.remove(newChild);
				if (removed) {
					LayoutFrame.super.attachViewToParent(newChild, 0, params);
					requestLayout();
				} else {
					LayoutFrame.super.addView(newChild, params);
				}
			} else {
				removeAllViews();
				LayoutFrame.super.addView(newChild, params);
			}

			mViewCurrentNext.setVisibility(View.VISIBLE);
		}

	}

}
