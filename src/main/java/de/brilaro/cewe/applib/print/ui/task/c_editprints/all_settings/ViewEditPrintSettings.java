/*
 * A vertical list of three clickable rows (format, aspect ratio, copies), each with a title on the
 * left and the current value on the right. setData shows a Data object. Clicks are forwarded to an
 * OnViewAction, which may be set at any time because each row looks up the listener only when
 * clicked. The view never edits the data itself: the owner opens a chooser, changes the settings
 * and calls setData again.
 */
package de.brilaro.cewe.applib.print.ui.task.c_editprints.all_settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.model.PrintType;
import de.brilaro.cewe.applib.print.util.UtilPrintInfo;
import de.brilaro.cewe.prints.model.PrintAspectRatio;

/**
 * The three settings that apply to all prints (format, aspect ratio, copies), one row each; a
 * click on a row asks the owner to open its chooser.
 */
public class ViewEditPrintSettings extends LinearLayout {

	/**
	 * The chosen settings.
	 */
	public static class Data {
		public PrintType format;
		public PrintAspectRatio aspectRatio;
		public int quantity;

		public Data(PrintType format, PrintAspectRatio aspectRatio, Integer quantity) {
			this.format = format;
			this.aspectRatio = aspectRatio;
			// A missing quantity means one copy.
			this.quantity = quantity == null ? 1 : quantity;
		}

		public Data(Data copy) {
			// Copies the fields only; the format and aspect ratio objects stay shared with the
			// original.
			this(copy.format, copy.aspectRatio, copy.quantity);
		}

		public PrintType getFormat() {
			return format;
		}
	}

	/**
	 * Told when the settings changed.
	 */
	public interface OnDataChanged {
		void onDataChanged(Data data);
	}

	/**
	 * Told when a row was clicked.
	 */
	public interface OnViewAction {
		void onClickFormat();

		void onClickAspectRatio();

		void onClickQuantity();
	}

	private final TextView mFormatValue;
	private final TextView mAspectRatioValue;
	private final TextView mQuantityValue;
	private final LinearLayout mAspectRatioRow;
	private OnViewAction mOnViewAction;
	private Data mData;

	public ViewEditPrintSettings(@NonNull Context context) {
		this(context, null);
	}

	public ViewEditPrintSettings(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// The lambda reads mOnViewAction at click time, so a listener set later still receives
		// clicks; with none set, a click does nothing.
		mFormatValue = addRow(R.string.uis_editprint_format, () -> {
			if (mOnViewAction != null) mOnViewAction.onClickFormat();
		});
		mAspectRatioValue = addRow(R.string.uis_editprint_aspect_ratio, () -> {
			if (mOnViewAction != null) mOnViewAction.onClickAspectRatio();
		});
		// addRow returns the value text, so its parent is the row; it is kept to hide the whole
		// row in setAspectRatioVisible.
		mAspectRatioRow = (LinearLayout) mAspectRatioValue.getParent();
		mQuantityValue = addRow(R.string.uis_editprint_quantity, () -> {
			if (mOnViewAction != null) mOnViewAction.onClickQuantity();
		});
	}

	private TextView addRow(int titleRes, Runnable onClick) {
		LinearLayout row = new LinearLayout(getContext());
		row.setOrientation(HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		// Rows are at least 48 dp high, whatever the text size.
		row.setMinimumHeight(UIProperties.dipToPix(48));
		int pad = UIProperties.GetPadding();
		row.setPadding(pad, 0, pad, 0);
		TextView title = new TextView(getContext());
		title.setText(titleRes);
		// Zero width with weight 1 lets the title take all space the value leaves, which pushes
		// the value to the right end.
		row.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		TextView value = new TextView(getContext());
		row.addView(value, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// The listener sits on the whole row, so clicks on the title and on the value both count.
		row.setOnClickListener(v -> onClick.run());
		addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return value;
	}

	public void setOnViewAction(OnViewAction onViewAction) {
		mOnViewAction = onViewAction;
	}

	/**
	 * @return the shown settings (the object itself; changes must be set again)
	 */
	public Data getData() {
		return mData;
	}

	public void setData(Data data) {
		// A null clears the stored data but leaves the last shown texts in place.
		mData = data;
		if (data == null) {
			return;
		}
		// Shows "-" when there is no format, and the format's product name otherwise.
		mFormatValue.setText(data.format == null ? "-" : UtilPrintInfo.getProductName(getContext(), data.format));
		if (data.aspectRatio == PrintAspectRatio.ORIGINAL) {
			mAspectRatioValue.setText(R.string.uis_editprint_aspect_ratio_original);
		} else if (data.aspectRatio == PrintAspectRatio.CLASSIC) {
			mAspectRatioValue.setText(R.string.uis_editprint_aspect_ratio_classic);
		} else {
			// Any other ratio, null included, shows "-".
			mAspectRatioValue.setText("-");
		}
		// e.g. quantity 3 shows "3×".
		mQuantityValue.setText(data.quantity + "\u00d7");
	}

	public void setAspectRatioVisible(boolean visible) {
		mAspectRatioRow.setVisibility(visible ? VISIBLE : GONE);
	}
}
