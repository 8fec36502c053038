/*
 * Shows a list of colors as a scrolling grid of square swatches and marks the selected one with a
 * check-mark bitmap. The grid is built lazily from onMeasure, once per distinct available width. A
 * map from color to swatch lets selectColor find the cell for a color. Clicking a swatch calls
 * selectColor, which moves the marker and reports to the listener on a later pass of the UI
 * thread.
 */
package de.brilaro.android.views.colorpicker;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.brilaro.wdg.IBitmap;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.R;
import de.brilaro.android.views.ViewImage;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ViewColorGrid extends ScrollView
{

	private List<Integer>             mFavoriteColors;
	/**
	 * Index into mFavoriteColors of the selected color. It is -1 when the initial color is not in
	 * the list, and then no swatch starts marked.
	 */
	private int                       mSelectedPosition = 0;
	/**
	 * Keyed by color, so a color listed twice maps to its last swatch. Rebuilding for a new width
	 * overwrites the entries.
	 */
	private Map<Integer, View>        mViewMap          = new TreeMap<>();
	private Integer                   mLastWidth;
	private LinearLayout              mLLVer;
	private ViewColorGridListener     mListener;
	private ViewImage mSelectedView;

	public ViewColorGrid(Context context, List<Integer> favoriteColors, int initialSelectedColor)
	{
		super(context);
		mFavoriteColors = favoriteColors;
		mSelectedPosition = mFavoriteColors.indexOf(initialSelectedColor);

	}

	public void selectColor(int color)
	{
		// Runs later on the UI thread through post. The swatch for color must already be in
		// mViewMap.
		post(() -> {

			int prevSelected;
			if(mSelectedPosition >= 0)
			{
				prevSelected = mFavoriteColors.get(mSelectedPosition);
			}

			if(mSelectedView != null)
			{
				mSelectedView.setBitmap((IBitmap) null);
			}

			mSelectedView = (ViewImage) mViewMap.get(color);
			mSelectedView.setBitmap(R.drawable.colorpicker_accept);
			// Each swatch's id is its list index, so the id doubles as the new selected position.
			mSelectedPosition = mSelectedView.getId();

			if(mListener != null)
			{
				// The arguments are 0, the selected color and its index, in that order.
				mListener.onColorChanged(0, mFavoriteColors.get(mSelectedPosition), mSelectedPosition);
			}
		});

	}

	private void initIfNeeded(int pixelAvailWidth)
	{
		// Skipped when the width is unchanged, because onMeasure can run several times without the
		// width changing.
		if(mLastWidth != null && mLastWidth == pixelAvailWidth)
		{
			return;
		}

		mLastWidth = pixelAvailWidth;
		// Rebuilds from scratch: old rows are dropped, and the marker is placed again from
		// mSelectedPosition.
		removeAllViews();
		mLLVer = new LinearLayout(getContext());
		mLLVer.setOrientation(LinearLayout.VERTICAL);

		int minPX = UIProperties.GetMinSize();
		final int maxPos = mFavoriteColors.size();

		// Cells per row is the width divided by the minimum size, and cells are stretched to fill
		// the row; e.g. 500 px with a 96 px minimum gives 5 cells of 100 px. A width below the
		// minimum still gives one cell per row.
		int cx = Math.max(1, pixelAvailWidth / minPX);
		int imgWidth = pixelAvailWidth / cx;

		boolean more = true;
		int pos = 0;
		// Row count is the ceiling of colors over columns. E.g. 12 colors in 5 columns give 3
		// rows, and the last row holds 2.
		int n = maxPos / cx;
		if(maxPos % cx > 0)
		{
			n++;
		}
		for(int i = 0; i < n && more; i++)
		{

			LinearLayout lh = new LinearLayout(getContext());
			lh.setOrientation(LinearLayout.HORIZONTAL);
			for(int k = 0; k < cx && more; k++, pos++)
			{
				// Ends the partial last row once every color has been placed.
				if(pos >= maxPos)
				{
					more = false;
					break;
				}
				final ViewImage bv = new ViewImage(getContext());
				bv.setId(pos);
				final int clr = mFavoriteColors.get(pos);
				mViewMap.put(clr, bv);
				if(pos == mSelectedPosition)
				{
					bv.setBitmap(R.drawable.colorpicker_accept);
					mSelectedView = bv;
				}
				bv.setBackgroundColor(mFavoriteColors.get(pos));
				lh.addView(bv, new ViewGroup.LayoutParams(imgWidth, imgWidth));
				bv.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// clr is captured per swatch, so a click selects that swatch's own color.
						selectColor(clr);
					}
				});

			}
			mLLVer.addView(lh);

		}

		addView(mLLVer);

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{

		// The grid has to exist before the ScrollView measures its child.
		initIfNeeded(MeasureSpec.getSize(widthMeasureSpec));

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setListenerOnColorChanged(ViewColorGridListener l)
	{
		mListener = l;
	}

	public interface ViewColorGridListener
	{
		public void onColorChanged(int red, int green, int blue);
	}

}
