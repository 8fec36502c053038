/*
 * Shows adapter views as a vertical list, with MLListVert doing the placement. createLayoutStart
 * builds that layout and stores it in mLayout, which the padding getter and setter then use, so
 * they rely on the layout having been created.
 */
package de.brilaro.android.core.ui.mvw.views;

import android.content.Context;
import android.widget.Adapter;

import de.brilaro.android.core.ui.mvw.modlay.MLListVert;
import de.brilaro.android.core.ui.mvw.modlay.ModularLayout;

public class MVListVert<CustomAdapter extends Adapter> extends MVBasic<CustomAdapter> {
	private MLListVert mLayout;

	public MVListVert(Context context) {
		super(context);
	}

	@Override
	protected ModularLayout<ModularLayoutParams> createLayoutStart() {
		mLayout = new MLListVert(this);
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

	@Override
	public void requestLayout() {
		super.requestLayout();
	}

	@Override
	public void forceLayout() {
		super.forceLayout();
	}
}
