/*
 * Shows adapter views as a horizontal list by building an MLListHorz in createLayoutStart and
 * forwarding the spacing between children to it. mLayout is assigned only there, so the padding
 * methods need that step to have run first.
 */
package de.brilaro.android.core.ui.mvw.views;

import android.content.Context;
import android.widget.Adapter;

import de.brilaro.android.core.ui.mvw.modlay.MLListHorz;
import de.brilaro.android.core.ui.mvw.modlay.ModularLayout;

/**
 * <span class="en">A horizontal list layout.</span>
 * 
 * 
 * <br>
 * 
 * @param <CustomAdapter> The used Adapter to get the views
 */
public class MVListHorz<CustomAdapter extends Adapter> extends MVBasic<CustomAdapter> {

	private MLListHorz mLayout;

	public MVListHorz(Context context) {
		super(context);
	}

	@Override
	protected ModularLayout<ModularLayoutParams> createLayoutStart() {
		mLayout = new MLListHorz(this);
		return (ModularLayout<ModularLayoutParams>) (ModularLayout) mLayout;
	}

	@Override
	public void setPaddingBetweenChildren(int padding) {
		mLayout.setPaddingInner(padding);
	}

	@Override
	public int getPaddingBetweenChildren() {
		return mLayout.getPaddingInner();
	}
}
