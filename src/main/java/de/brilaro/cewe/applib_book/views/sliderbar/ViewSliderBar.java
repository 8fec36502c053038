/*
 * A seek bar over the adapter's positions, with the adapter's view for the current position shown
 * above it. The seek bar's range comes from the adapter's count. Its change callback keeps
 * mPosition and the shown view in step and forwards real changes to the listener, while
 * programmatic moves go through setSliderPosition. The position view is requested from the adapter
 * with the current view passed for reuse. It is only swapped in the frame when the adapter returns
 * a different view.
 */
package de.brilaro.cewe.applib_book.views.sliderbar;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import de.brilaro.android.core.ui.UIProperties;

/**
 * A slider over the adapter's positions (e.g. page counts) that shows the view of the chosen
 * position (e.g. its price) above the slider.
 */
public class ViewSliderBar extends LinearLayout implements ISliderBar {
	private final FrameLayout mPositionFrame;
	private final SeekBar mSeekBar;
	private ISliderBarAdapter mAdapter;
	private ISliderBarListener mListener;
	private View mPositionView;
	private int mPosition;
	private int mSnapMode = SLIDEMODE_SNAP_ALWAYS;

	public ViewSliderBar(Context context) {
		super(context);
		// super is called because this class's own setOrientation only checks its argument and
		// lays nothing out.
		super.setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		mPositionFrame = new FrameLayout(context);
		addView(mPositionFrame, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mSeekBar = new SeekBar(context);
		addView(mSeekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				int old = mPosition;
				// mPosition is updated before the listener runs, so getPosition already returns
				// the new value inside the callback.
				mPosition = progress;
				showPositionView();
				// Only real changes are forwarded, with the old and new value and whether the user
				// moved the slider.
				if (mListener != null && old != progress) {
					mListener.onSliderChanged(ViewSliderBar.this, old, progress, fromUser);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				if (mListener != null) {
					mListener.onSliderStartTrackingTouch(ViewSliderBar.this);
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (mListener != null) {
					mListener.onSliderStopTrackingTouch(ViewSliderBar.this);
				}
			}
		});
	}

	@Override
	public void setAdapter(ISliderBarAdapter adapter) {
		mAdapter = adapter;
		// The seek bar runs from 0 to count - 1: e.g. 5 positions give max 4, and no adapter or an
		// empty one gives 0.
		mSeekBar.setMax(adapter == null ? 0 : Math.max(0, adapter.getCount() - 1));
		showPositionView();
	}

	@Override
	public void setListener(ISliderBarListener listener) {
		mListener = listener;
	}

	/**
	 * The slider moves in whole positions whatever the mode.
	 */
	@Override
	public void setSlideSnapping(int mode) {
		mSnapMode = mode;
	}

	@Override
	public void setPosition(int newPosition) {
		setSliderPosition(newPosition, SLIDE_INSTANT);
	}

	@Override
	public int getPosition() {
		return mPosition;
	}

	@Override
	public void setSliderPosition(int newPosition, int mode) {
		// Written before setProgress, so for a value inside the range the change callback sees old
		// equal to progress and the listener is not told of this move.
		mPosition = newPosition;
		mSeekBar.setProgress(newPosition);
		showPositionView();
	}

	@Override
	public void setOrientation(int orientation) throws IllegalArgumentException {
		if (orientation != ORIENTATION_HORIZONTAL && orientation != ORIENTATION_VERTICAL) {
			throw new IllegalArgumentException("orientation " + orientation);
		}
		// the slider always runs horizontally; only horizontal use is known
	}

	/**
	 * @return the height of the slider without the position view
	 */
	public int getSolidSizeHeight() {
		int h = mSeekBar.getMeasuredHeight();
		// Before the first measure the height is 0, so 48 dp is returned as an estimate.
		return h > 0 ? h : UIProperties.dipToPix(48);
	}

	private void showPositionView() {
		// Without positions the frame is emptied, so no stale view stays shown.
		if (mAdapter == null || mAdapter.getCount() == 0) {
			mPositionFrame.removeAllViews();
			mPositionView = null;
			return;
		}
		// Clamped into 0..count - 1 because mPosition can hold a value set from outside; e.g. 7
		// with 5 positions shows position 4.
		int pos = Math.max(0, Math.min(mPosition, mAdapter.getCount() - 1));
		View v = mAdapter.getPositionView(pos, mPositionView);
		// A reused view is already in the frame, so only a new view replaces the old one.
		if (v != mPositionView) {
			mPositionFrame.removeAllViews();
			mPositionFrame.addView(v);
			mPositionView = v;
		}
	}
}
