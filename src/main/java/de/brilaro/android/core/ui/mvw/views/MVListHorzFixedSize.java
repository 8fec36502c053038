package de.brilaro.android.core.ui.mvw.views;

import android.content.Context;

import de.brilaro.android.core.ui.mvw.modlay.MLListHorzFixedSize;
import de.brilaro.android.core.ui.mvw.modlay.ModularLayout;

public class MVListHorzFixedSize extends MVBasic {

	/**
	 * Assigned in createLayoutStart; the sizing constructor dereferences it right after super, so
	 * it must already be set at that point.
	 */
	private MLListHorzFixedSize mLayout;

	public MVListHorzFixedSize(Context context) {
		super(context);
	}

	/**
	 * Instantiates a new mV list horz fixed size.
	 * 
	 * @param context the context
	 * @param childWidth the child width
	 * @param childHeight the child height
	 */
	public MVListHorzFixedSize(Context context, int childWidth, int childHeight) {
		super(context);
		// This line relies on mLayout having been created during the super constructor, before
		// field initializers of this class would run.
		mLayout.setChildSize(childWidth, childHeight);
	}

	@Override
	protected ModularLayout<ModularLayoutParams> createLayoutStart() {
		mLayout = new MLListHorzFixedSize(this);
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
	
	/**
	 * Width and height are forwarded unchanged; every child gets this size.
	 */
	public void setChildSize(int width, int height) {
		mLayout.setChildSize(width, height);
	}
}
