/*
 * Vertical list whose children all get one width and height in pixels, with the placement done by
 * MLListVertFixedSize. createLayoutStart creates that layout, and the sizing constructor and every
 * setter go through the mLayout it stores.
 */
package de.brilaro.android.core.ui.mvw.views;

import android.content.Context;

import de.brilaro.android.core.ui.mvw.modlay.MLListVertFixedSize;
import de.brilaro.android.core.ui.mvw.modlay.ModularLayout;

public class MVListVertFixedSize extends MVBasic {
	private MLListVertFixedSize mLayout;

	public MVListVertFixedSize(Context context) {
		super(context);
	}

	/**
	 * w,h in pixels
	 * 
	 * @param context the context
	 * @param childWidth the child width
	 * @param childHeight the child height
	 */
	public MVListVertFixedSize(Context context, int childWidth, int childHeight) {
		super(context);
		// This needs createLayoutStart to have run during super(context), since mLayout is
		// assigned nowhere else.
		mLayout.setChildSize(childWidth, childHeight);
	}

	@Override
	protected ModularLayout<ModularLayoutParams> createLayoutStart() {
		mLayout = new MLListVertFixedSize(this);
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
	
	public void setChildSize(int width, int height) {
		mLayout.setChildSize(width, height);
	}
}
