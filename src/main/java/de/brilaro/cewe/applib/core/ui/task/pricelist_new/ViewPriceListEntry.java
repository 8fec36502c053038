/*
 * Builds a single price-list row as a RelativeLayout: an arrow icon pinned to the right, a price
 * text to its left, and a title that starts at the left edge and ends where the price begins. It
 * implements Checkable so a ListView in single choice mode can mark it. Checking also sets the
 * view's selected state, which its background drawable can use. Callers fill the row through
 * setTitle and setPrice after construction.
 */
package de.brilaro.cewe.applib.core.ui.task.pricelist_new;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.datasourceviewgetter.Utils;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.utils.Compat;

public class ViewPriceListEntry extends RelativeLayout implements Checkable {
	private ImageView	mArrow;
	private TextView	mPrice;
	private TextView	mTitle;
	private boolean		mChecked	= false;

	public ViewPriceListEntry(Context context) {
		super(context);
		// This white background is replaced at the end of the constructor by the tile drawable.
		setBackgroundColor(Color.WHITE);

		RelativeLayout.LayoutParams lParamArrow = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lParamArrow.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		this.mArrow = new ImageView(getContext());
		// Generated ids are needed because the LEFT_OF rules below refer to sibling views by id.
		this.mArrow.setId(Compat.generateViewId());
		addView(this.mArrow, lParamArrow);

		// The arrow is tinted with the light price-list colour and scaled to a square whose side
		// comes from dipToPix(30.0f, 20.0f).
		Bitmap bitmapArrow = Utils.colorBitmap(getContext(), R.drawable.uis_start_ico_arrow_more,
				getContext().getResources().getColor(R.color.text_color_pricelist_very_light));
		this.mArrow.setImageDrawable(new BitmapDrawable(getContext().getResources(), Bitmap
				.createScaledBitmap(bitmapArrow, UIProperties.dipToPix(30.0f, 20.0f),
						UIProperties.dipToPix(30.0f, 20.0f), true)));

		RelativeLayout.LayoutParams lParamText = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lParamText.addRule(RelativeLayout.ALIGN_RIGHT);
		lParamText.addRule(RelativeLayout.LEFT_OF, this.mArrow.getId());

		this.mPrice = new TextView(getContext());
		this.mPrice.setId(Compat.generateViewId());
		int paddingPrice = UIProperties.GetMargin() * 2;
		this.mPrice.setPadding(paddingPrice, 0, paddingPrice, 0);
		this.mPrice.setTextAppearance(getContext(), R.style.TextAppearance_Small);
		this.mPrice.setTextColor(getContext().getResources().getColor(
				R.color.text_color_pricelist_very_light));
		addView(this.mPrice, lParamText);

		// Title
		RelativeLayout.LayoutParams lParam = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		// The title's right edge stops at the price's left edge, so a long title cannot run under
		// the price or the arrow.
		lParam.addRule(LEFT_OF, this.mPrice.getId());

		this.mTitle = new TextView(getContext());
		this.mTitle.setTextAppearance(getContext(), R.style.TextAppearance_Small);

		addView(this.mTitle, lParam);
		setBackgroundResource(R.drawable.maps_location_tile);
	}

	public void setTitle(String name) {
		this.mTitle.setText(name);
	}

	public void setTitle(int titleRes) {
		this.mTitle.setText(titleRes);
	}

	public void setPrice(String priceString) {
		this.mPrice.setText(priceString);
	}

	@Override
	public void setChecked(boolean checked) {
		// Mirroring the flag into the selected state lets state-dependent drawables show the
		// checked row.
		this.mChecked = checked;
		setSelected(checked);
	}

	@Override
	public boolean isChecked() {
		return this.mChecked;
	}

	@Override
	public void toggle() {
		this.mChecked = !this.mChecked;
	}
}
