/*
 * Builds an HSV color picker from a vertical hue strip with a cursor on each side, a
 * saturation/value square, a swatch showing the new color, a recent-colors list and, optionally,
 * an opacity slider. The current color lives in the shared currentColorHsv array. Touches on the
 * hue strip and calls to update from the square write into that array, and the child views,
 * cursors and listener are then refreshed from it. onMeasure sizes the square to the space left
 * after the fixed-width parts, and onLayout places the views left to right. The first layout after
 * construction or setOldColor positions the cursors. Alpha is not kept in the array; it is read
 * from the opacity slider when there is one, otherwise it is 255.
 */
package de.brilaro.android.views.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.R;

import java.util.List;

public class ViewColorPicker extends ViewGroup implements FavoriteColorsListView.FavColorListener, ColorPickView.SatValListener
{
	private CursorView                        mCursorViewL;
	private CursorView                        mCursorViewR;
	private ImageView                         mHueView;
	private ColorPickView                     mSatValView;
	private FavoriteColorsListView            mFavColorsView;
	private NewCurrentColorView               mNewCurrentColor;
	/**
	 * Hue in degrees from 0 to below 360, saturation and value from 0 to 1, in the order
	 * Color.colorToHSV uses.
	 */
	final float[]                             currentColorHsv     = new float[3];
	private List<Integer>                     mUsedColors;
	private int                               mOldColor;
	/**
	 * While set, the next onLayout positions the cursors from the current color. setOldColor sets
	 * it again.
	 */
	private boolean                           mLayoutFirstTime    = true;
	private RecentColorController             mRecentcolorController;
	private int                               mTextColor;
	private boolean                           mIsPurePicker;
	private Context                           mContext;
	private OpacityPicker mOpacityPicker;
	private boolean                           mWithOpacitySlider;


	private Listener mListener;

	public ViewColorPicker(Context context, RecentColorController rcc, int baseColor, int textColor)
	{

		this(context, rcc, baseColor, textColor, false);
	}


	public ViewColorPicker(Context context, RecentColorController rcc, int baseColor, int textColor, boolean supportOpacity)
	{
		super(context);
		mRecentcolorController = rcc;
		mWithOpacitySlider = supportOpacity;
		// A white base color is replaced by red, both for the starting HSV and for the value
		// getOldColor returns.
		if(baseColor != Color.WHITE)
		{
			Color.colorToHSV(baseColor, currentColorHsv);
			mOldColor = baseColor;
		}
		else
		{
			Color.colorToHSV(Color.RED, currentColorHsv);
			mOldColor = Color.RED;
		}

		mTextColor = textColor;
		// setupUI reads mContext, mOldColor, mWithOpacitySlider and the HSV array, so all of them
		// must be set before it runs.
		mContext = getContext();
		setupUI();
	}

	public void setOldColor(int color)
	{
		Color.colorToHSV(color, currentColorHsv);

		// Forces the next layout to move the cursors to the new color.
		mLayoutFirstTime = true;
		mSatValView.setHue(getHue());
		mNewCurrentColor.setColor(getColorWithAlpha());

		mOldColor = color;
		if(mOpacityPicker != null)
		{
			mOpacityPicker.setBaseColor(color);
		}
	}

	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int marginPX = UIProperties.GetMarginMin();

		int curX = getPaddingLeft();
		int curY = getPaddingTop();
		// Children go left to right: left cursor, hue strip, right cursor, square, optional
		// opacity slider, then a column with the new-color swatch above the recent-colors list.
		mCursorViewL.layout(curX, 0, curX + mCursorViewL.getMeasuredWidth(), curY + mCursorViewL.getMeasuredHeight());
		curX += mCursorViewL.getMeasuredWidth();

		mHueView.layout(curX, curY, curX + mHueView.getMeasuredWidth(), curY + mHueView.getMeasuredHeight());
		curX += mHueView.getMeasuredWidth();

		mCursorViewR.layout(curX, 0, curX + mCursorViewR.getMeasuredWidth(), curY + mCursorViewR.getMeasuredHeight());
		curX += mCursorViewR.getMeasuredWidth() + marginPX;

		mSatValView.layout(curX, curY, curX + mSatValView.getMeasuredWidth(), curY + mSatValView.getMeasuredHeight());
		curX += mSatValView.getMeasuredWidth() + marginPX;

		if(mOpacityPicker != null)
		{
			mOpacityPicker.layout(curX, curY, curX + mOpacityPicker.getMeasuredWidth(), curY + mOpacityPicker.getMeasuredHeight());
			curX += mOpacityPicker.getMeasuredWidth() + marginPX;
		}


		if(mNewCurrentColor.getVisibility() == View.VISIBLE)
		{
			mNewCurrentColor.layout(curX, curY, curX + mNewCurrentColor.getMeasuredWidth(), curY + mNewCurrentColor.getMeasuredHeight());
		}
		// The list starts below the swatch's measured height even when the swatch is hidden.
		curY += mNewCurrentColor.getMeasuredHeight() + marginPX;

		mFavColorsView.layout(curX, curY, curX + mFavColorsView.getMeasuredWidth(), curY + mFavColorsView.getMeasuredHeight());

		curX += mNewCurrentColor.getMeasuredWidth();
		curY = getPaddingTop();
		// Cursor placement needs laid-out child positions, such as the hue strip's getTop, so it
		// waits for the first layout.
		if(mLayoutFirstTime)
		{
			mLayoutFirstTime = false;
			setInitialColor();
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Measures in two passes. The fixed-width parts are measured first to find the leftover
		// width, which sets the square's side; the cursors, slider and hue strip are then measured
		// again at that height.
		int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();

		int wMs = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
		int hMs = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);

		mCursorViewL.measure(wMs, hMs);
		mCursorViewR.measure(wMs, hMs);
		if(this.mOpacityPicker != null)
			mOpacityPicker.measure(wMs, hMs);

		int wEx = UIProperties.GetMinSize();
		int hEx;
		wMs = MeasureSpec.makeMeasureSpec(wEx, MeasureSpec.EXACTLY);
		mNewCurrentColor.measure(wMs, hMs);

		int usedW = 0;

		usedW += mCursorViewL.getMeasuredWidth();
		usedW += UIProperties.GetMinSize();
		usedW += mCursorViewR.getMeasuredWidth();
		usedW += UIProperties.GetMarginMin();
		//2 mal fuer freiraum
		usedW += UIProperties.GetMarginMin();
		usedW += mNewCurrentColor.getMeasuredWidth();
		usedW += UIProperties.GetMarginMin();
		if(mOpacityPicker != null)
			usedW += mOpacityPicker.getMeasuredWidth() + UIProperties.GetMarginMin();

		int freeW = width - usedW;

		// The square's side is the leftover width capped by the height. E.g. 800 px wide and 400
		// px high with 300 px of fixed parts gives min(500, 400) = 400.
		freeW = Math.min(freeW, height);
		wEx = freeW;
		hEx = freeW;
		wMs = MeasureSpec.makeMeasureSpec(wEx, MeasureSpec.EXACTLY);
		hMs = MeasureSpec.makeMeasureSpec(hEx, MeasureSpec.EXACTLY);
		mSatValView.measure(wMs, hMs);

		wMs = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
		mCursorViewL.measure(wMs, hMs);
		mCursorViewR.measure(wMs, hMs);
		if(this.mOpacityPicker != null)
			mOpacityPicker.measure(wMs, hMs);
		wEx = UIProperties.GetMinSize();
		wMs = MeasureSpec.makeMeasureSpec(wEx, MeasureSpec.EXACTLY);
		mHueView.measure(wMs, hMs);

		// The list fills the column below the swatch: the square's side minus the swatch height
		// and one margin. It reuses the min-size width spec of the hue strip.
		hEx = freeW - mNewCurrentColor.getMeasuredHeight() - UIProperties.GetMarginMin();
		hMs = MeasureSpec.makeMeasureSpec(hEx, MeasureSpec.EXACTLY);
		mFavColorsView.measure(wMs, hMs);

		width = mCursorViewL.getMeasuredWidth();
		width += mHueView.getMeasuredWidth();
		width += mCursorViewR.getMeasuredWidth() + UIProperties.GetMarginMin();
		width += mSatValView.getMeasuredWidth() + UIProperties.GetMarginMin();
		width += mNewCurrentColor.getMeasuredWidth() + UIProperties.GetMarginMin();
		width += this.mOpacityPicker != null ? (mOpacityPicker.getMeasuredWidth() + UIProperties.GetMarginMin()) : 0;
		width += getPaddingLeft() + getPaddingRight();

		// The height is the square's side plus padding; any taller space offered is not used.
		height = freeW + getPaddingTop() + getPaddingBottom();

		setMeasuredDimension(width, height);
	}

	private void setupUI()
	{
		mCursorViewL = new CursorView(mContext, CursorView.Orientation.RIGHT);
		mCursorViewR = new CursorView(mContext, CursorView.Orientation.LEFT);
		mHueView = new ImageView(mContext);
		mHueView.setImageResource(R.drawable.colorpicker_hue);
		mHueView.setScaleType(ImageView.ScaleType.FIT_XY);
		mHueView.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// DOWN, MOVE and UP all set the hue, so a tap without dragging also picks a hue.
				if(event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP)
				{
					float y = event.getY();
					if(y < 0.f)
					{
						y = 0.f;
					}
					if(y > mHueView.getMeasuredHeight())
					{
						y = mHueView.getMeasuredHeight() - 0.001f; // to avoid looping from end to start.
					}
					// The top of the strip is hue 360 and the bottom is 0. E.g. y = 100 on a 400
					// px strip gives 360 - 0.9 * 100 = 270. A result of exactly 360 is folded to
					// 0.
					float hue = 360.f - 360.f / mHueView.getMeasuredHeight() * y;
					if(hue == 360.f)
					{
						hue = 0.f;
					}

					setHue(hue);

					// update view color
					mSatValView.setHue(getHue());
					mNewCurrentColor.setColor(getColor());
					mFavColorsView.updateColors(getColor());
					if(mOpacityPicker != null)
					{
						int color = getColor();
						// The slider's base color keeps the slider's own alpha and takes the new
						// RGB.
						mOpacityPicker.setBaseColor(Color.argb(mOpacityPicker.getCurrentAlpha(), Color.red(color), Color.green(color), Color.blue(color)));
					}
					// update view cursors
					moveCursor();
					moveTarget();
					if(mListener != null)
					{
						mListener.onColorChanged(getColorWithAlpha());
					}
					return true;
				}
				return false;


			}
		});
		if(mWithOpacitySlider)
		{
			mOpacityPicker = new OpacityPicker(this.getContext());
			mOpacityPicker.setBaseColor(mOldColor);
			mOpacityPicker.setOpacityChangedListener(new OpacityPicker.OpacityChangedListener()
			{
				@Override
				public void onOpacityChange(int alpha)
				{
					int color = getColorWithAlpha();
					// Sends the color, which already carries the slider's alpha, through setColor
					// to refresh the swatch and cursors. setColor ignores the tag.
					setColor(color, 0);
				}
			});
		}

		mSatValView = new ColorPickView(mContext, this);

		mSatValView.setHue(getHue());

		mNewCurrentColor = new NewCurrentColorView(mContext, getColor(), mTextColor);

		mFavColorsView = new FavoriteColorsListView(mContext, mRecentcolorController, this);

		this.addView(mHueView);
		this.addView(mSatValView);
		this.addView(mCursorViewL);
		this.addView(mCursorViewR);
		this.addView(mFavColorsView);
		this.addView(mNewCurrentColor);
		if(mOpacityPicker != null)
			addView(this.mOpacityPicker);
	}


	public void setInitialColor()
	{
		moveCursor();
		moveTarget();
		mFavColorsView.updateColors(getColor());
		invalidate();
	}

	public void setColor(int color, int tag)
	{

		// colorToHSV drops the alpha of color. Alpha reaches the opacity slider directly instead.
		Color.colorToHSV(color, currentColorHsv);

		// update view color
		mSatValView.setHue(getHue());
		mNewCurrentColor.setColor(color);
		if(mOpacityPicker != null)
		{
			mOpacityPicker.setCurrentAlpha(Color.alpha(color));
		}

		// update view cursors

		moveTarget();
		moveCursor();
	}

	@Override
	public int getCurrentColor()
	{
		return this.getColorWithAlpha();
	}

	@Override
	public void setCurrentColorViewVisibility(int visibility)
	{
		mNewCurrentColor.setVisibility(visibility);
		invalidate();
	}

	public int getOldColor()
	{
		return mOldColor;
	}

	public void update(float x, float y)
	{
		// x and y are pixel positions in the square. Saturation runs left to right and value runs
		// from top down to the bottom, and hue is unchanged. E.g. (150, 50) on a 200 px square
		// gives s = 0.75 and v = 0.75.
		setSat(1.0f / mSatValView.getMeasuredWidth() * x);
		setVal(1.0f - 1.0f / mSatValView.getMeasuredHeight() * y);
		int color = getColorWithAlpha();
		mNewCurrentColor.setColor(getColorWithAlpha());
		mFavColorsView.updateColors(getColor());
		if(mOpacityPicker != null)
		{
			int baseColor = getColor();
			mOpacityPicker.setBaseColor(Color.argb(mOpacityPicker.getCurrentAlpha(), Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor)));
		}
		if(mListener != null)
		{
			int colorWithOpacity = color;
			if(mOpacityPicker != null)
			{
				colorWithOpacity = Color.argb(mOpacityPicker.getCurrentAlpha(), Color.red(color), Color.green(color), Color.blue(color));
			}
			mListener.onColorChanged(colorWithOpacity);
		}
	}

	public int getColorAlpha()
	{
		if(mOpacityPicker != null)
			return mOpacityPicker.getCurrentAlpha();

		// Without an opacity slider the color is fully opaque.
		return 255;
	}

	public int getColorWithAlpha()
	{
		// getColor already applies the slider's alpha, so nothing is added here.
		return getColor();
	}

	protected void moveCursor()
	{
		if(!mIsPurePicker)
		{
			float y = mHueView.getTop();
			float y2 = mHueView.getBottom();
			// Maps hue back to a y offset in the strip, the inverse of the touch mapping. Hue 0
			// would land at the bottom and is moved to the top, so 0 and 360 share one spot.
			float yy = mHueView.getMeasuredHeight() - getHue() * (mHueView.getMeasuredHeight()) / 360.f;
			yy = y + (yy == mHueView.getMeasuredHeight() ? 0.f : yy);


			// Centers the cursor on the hue line, using its measured width as its size. It is then
			// clamped so its center stays within the strip's top and bottom.
			int ny = (int) (yy - Math.floor(mCursorViewL.getMeasuredWidth() / 2));
			if(ny >= (y2 - mCursorViewL.getMeasuredWidth() / 2))
			{

				ny = (int) (y2 - mCursorViewL.getMeasuredWidth() / 2);
			}
			else if(ny <= (y - mCursorViewL.getMeasuredWidth() / 2))
			{

				ny = (int) (y - mCursorViewL.getMeasuredWidth() / 2);
			}
			mCursorViewL.setPosition(0, ny);
			mCursorViewR.setPosition(0, ny);
		}
	}

	public void moveTarget()
	{
		if(!mIsPurePicker)
		{
			// The inverse of update: saturation 0 to 1 spans the width, and value 1 sits at the
			// top.
			float x = this.getSat() * mSatValView.getMeasuredWidth();
			float y = (1.f - getVal()) * mSatValView.getMeasuredHeight();
			mSatValView.setCoordinates(x, y);
		}
	}

	public int getColor()
	{
		int color = Color.HSVToColor(currentColorHsv);
		// Replaces the full alpha of the HSV color with the slider's alpha.
		return Color.argb(this.mOpacityPicker != null ? mOpacityPicker.getCurrentAlpha() : 255, Color.red(color), Color.green(color), Color.blue(color));

	}

	// region set/get colors as needed
	private float getHue()
	{
		return currentColorHsv[0];
	}

	private float getSat()
	{
		return currentColorHsv[1];
	}

	private float getVal()
	{
		return currentColorHsv[2];
	}

	private void setHue(float h)
	{
		currentColorHsv[0] = h;
	}

	private void setSat(float s)
	{
		currentColorHsv[1] = s;
	}

	private void setVal(float v)
	{
		currentColorHsv[2] = v;
	}
	// endregion

	public void setListener(Listener listener)
	{
		mListener = listener;
	}


	public interface Listener
	{
		/**
		 * Receives the color with alpha after each change made on the hue strip or the square.
		 */
		void onColorChanged(int color);
	}
}
