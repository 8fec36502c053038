/*
 * Vertical selection panel with a tinted header row above a fixed-size vertical grid. The row
 * holds an optional bold title, a subtitle, an extra-content slot and an optional button. The
 * grid's adapter is not built in the constructor: each measure pass calls resizeList, which
 * derives the column count and tile size from the measured width and only then asks the subclass's
 * createAdapter for items. Picking an item, by the button or by a click depending on the
 * constructor flags, passes the adapter item to the callback set with setSelectedCallback.
 */
package de.brilaro.cewe.applib.core.ui.task.appsetup;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.mvw.modstate.MCSHClicked;
import de.brilaro.android.core.ui.mvw.widgets.MVW_GridVertFixedSize;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.core.lang.Function;

public abstract class AbsViewListSelection<AdapterItem> extends LinearLayout {
	protected MVW_GridVertFixedSize mViewList;
	protected TextView mTextTitle;
	protected TextView mTextSub;
	protected LinearLayout mExtraContent;
	protected Button mBtnNext;
	private Function<AdapterItem, Void> mCallback;
	private int mLastWidth;
	private UIController mController;
	private final DefaultFutureManager mFutureManager;

	public AbsViewListSelection(UIController controller, Context context, boolean bigText, boolean addButton, boolean clickOrSelect, boolean title) {
		super(context);
		mFutureManager = (DefaultFutureManager) controller.getFutureManager();
		mController=controller;
		setClickable(false);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		int pad = UIProperties.GetPadding();
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(HORIZONTAL);

		row.setBackgroundColor(getContext().getResources().getColor(R.color.light_background));
		row.setPadding(pad, pad, pad, pad);
		row.setGravity(Gravity.CENTER);
		row.setWeightSum(1f);
		row.setMinimumHeight(UIProperties.dipToPix(80));
		addView(row);
		LinearLayout textviews = new LinearLayout(context);
		textviews.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lpTextviews = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpTextviews.weight = 1;
		row.addView(textviews, lpTextviews);
		if (title) {
			mTextTitle = new TextView(context);
			mTextTitle.setTypeface(Typeface.DEFAULT_BOLD);
			mTextTitle.setTextSize(bigText ? 22 : 16);
			mTextTitle.setGravity(Gravity.CENTER);
			textviews.addView(mTextTitle);
		}
		mTextSub = new TextView(context);
		mTextSub.setTypeface(Typeface.DEFAULT);
		mTextSub.setTextSize(bigText ? 17 : 14);
		mTextSub.setGravity(Gravity.CENTER);
		textviews.addView(mTextSub);

		mExtraContent = new LinearLayout(context);
		mExtraContent.setGravity(Gravity.CENTER);
		textviews.addView(mExtraContent);

		mViewList = new MVW_GridVertFixedSize(context);
		if (addButton) {
			mBtnNext = new Button(context);
			mBtnNext.setText(R.string.dialog_choose_partner_btn);
			LinearLayout.LayoutParams lpBtn = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lpBtn.leftMargin = UIProperties.dipToPix(10);
			lpBtn.weight = 0;
			row.addView(mBtnNext, lpBtn);
			// Button mode: does nothing until a grid item is selected; callback errors are printed
			// and shown in the future manager's exception dialog.
			mBtnNext.setOnClickListener(v -> {
				if (mViewList.getSelectedItemPosition() == null) {
					return;
				}
				AdapterItem mLastClickedAccount = (AdapterItem) mViewList.getAdapter().getItem(mViewList.getSelectedItemPosition());

				if (mCallback != null) {
					try {
						mCallback.apply(mLastClickedAccount);
					} catch (Throwable t) {
						t.printStackTrace();
						mFutureManager.showExceptionDialog(getContext(), t, null, null, null);
					}
				}
			});

			// With clickOrSelect, a click on the item that is already selected also fires the
			// callback, so the first click selects and the second confirms; errors from the
			// callback are not caught here.
			if (clickOrSelect) {
				mViewList.setChildrenClickable(true);
				mViewList.getClickedHandler().registerListner((v, pos) -> {
					if (mViewList.getSelectedItemPosition() != null && mViewList.getSelectedItemPosition().intValue() == pos) {
						AdapterItem mLastClickedAccount = (AdapterItem) mViewList.getAdapter().getItem(pos);
						if (mCallback != null) {
							mCallback.apply(mLastClickedAccount);
						}
					}
				});
			}
		} else {
			// Without a button, every click fires the callback with the clicked item.
			mViewList.setChildrenClickable(true);
			mViewList.getClickedHandler().registerListner(new MCSHClicked.MCSHClickedListener() {
				@Override
				public void onClicked(View view, int position) {
					AdapterItem mLastClickedAccount = (AdapterItem) mViewList.getAdapter().getItem(position);
					if (mCallback != null) {
						mCallback.apply(mLastClickedAccount);
					}
				}
			});
		}

		mViewList.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mViewList.setChildrenSelectable(true);
		mViewList.setPaddingLayout(0, UIProperties.dipToPix(14), 0, 0);

		addView(mViewList.getThis(), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int maxwidth = View.MeasureSpec.getSize(widthMeasureSpec);
		int maxHeight = View.MeasureSpec.getSize(heightMeasureSpec);

		// On tablets the width is capped at the available width minus padding or 700 dp, whichever
		// is smaller; smartphones use the full measure width.
		if (!UIProperties.IsScreenSmarphone()) {
			// on a tablet w can fit more on width
			maxwidth = Math.min(maxwidth - getPaddingLeft() - getPaddingRight(), UIProperties.dipToPix(UIProperties.IsScreenSmarphone() ? 500 : 700));
		}
		int childSpecX = View.MeasureSpec.makeMeasureSpec(maxwidth, View.MeasureSpec.EXACTLY);
		super.onMeasure(childSpecX, heightMeasureSpec);
		// The list is measured again at the exact capped width and at the height the first pass
		// gave it, before resizeList reads its width.
		childSpecX = View.MeasureSpec.makeMeasureSpec(maxwidth, View.MeasureSpec.EXACTLY);
		int childSpecY = View.MeasureSpec.makeMeasureSpec(mViewList.getMeasuredHeight(), View.MeasureSpec.EXACTLY);
		mViewList.measure(childSpecX, childSpecY);

		resizeList();
	}

	protected void resizeList() {
		int width = mViewList.getMeasuredWidth();
		if (width < 1) {
			return;
		}
		// Columns: 1 on a smartphone in portrait or reverse portrait, 2 on a smartphone in any
		// other orientation, and 2 on tablets.
		int columns = 1;
		if(UIProperties.IsScreenSmarphone()) { //smartphones
			columns = 2; // default column count

			if(mController.getCurrentOrientation()==ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ||
					mController.getCurrentOrientation()==ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
				columns = 1;
			}
		} else { //tablets
			columns = 2;
		}

		// A single column keeps an eighth of the width as margin on each side, so width 800 gives
		// padHrz 100, tileW 600 and tileH 163. Two columns use the standard padding: width 800
		// with a padding of 16 gives tileW 368 and tileH 100.
		int padHrz = columns > 1 ? UIProperties.GetPadding() : (int) (width / 8f);
		int tileW = width / columns - padHrz * 2;
		int tileH = (int) (tileW / 3.66666667f);

		// 0.27272728 is about 1/3.6667, the same height-to-width ratio used for tileH.
		mViewList.setDesiredColumnsCountAndAspectRatio(columns, 0.27272728f);

		int hpad = 0;
		mViewList.setPaddingBetweenChildreen(hpad);

		// A width change drops the adapter and requests a new layout; the next pass finds the
		// stored width unchanged and builds a fresh adapter with the new tile sizes.
		if (mLastWidth != 0) {
			if (mLastWidth != width) {
				mLastWidth = width;
				// important to prevent a bug: assume a filled list, recreate the list if sizes change.
				// That results in an invisible list
				mViewList.setAdapter(null);
				forceLayout();
				requestLayout();
				return;
			}
		} else {
			mLastWidth = width;
		}
		if (mViewList.getAdapter() == null) {
			// Gravity is LEFT for multi-column grids and for ViewCountrySelection, and CENTER for
			// a single-column grid otherwise.
			mViewList.setAdapter(createAdapter(tileW, tileH, (columns > 1 || this instanceof ViewCountrySelection) ? Gravity.LEFT : Gravity.CENTER));
		}
	}


	@Override
	public void setPressed(boolean pressed) {
		// pressed state is ignored
	}

	public void setSelectedCallback(Function<AdapterItem, Void> callback) {
		this.mCallback = callback;
	}


	/**
	 * ACHTUNG!!! davon ausgehen, dass wir zu anfang noch nicht wissen was wir wollen!
	 * Also nur benutzen, wenn man wirklich weis was man will
	 */
	public AdapterItem getFirstElement() {
		// Returns null before the first measure pass has created the adapter, or when the adapter
		// has no items.
		if (mViewList != null && mViewList.getAdapter() != null && mViewList.getAdapter().getCount() != 0) {
			return (AdapterItem) mViewList.getAdapter().getItem(0);
		} else {
			return null;
		}
	}

	/**
	 * Called from resizeList, with the computed tile width and height and the chosen gravity,
	 * whenever the adapter is missing.
	 */
	protected abstract Adapter createAdapter(int wChild, int hChild, int gravity);
}
