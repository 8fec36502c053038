/*
 * Shows adapter views in a vertical grid whose cells all share one column width and one row
 * height, with an MLGridVertFixedSize layout doing the placement. createLayoutStart builds that
 * layout from the two size hooks and stores it in mLayout. Every other method forwards to mLayout,
 * so none of them can be used before that build step has run.
 */
package de.brilaro.android.core.ui.mvw.views;

import android.content.Context;
import android.view.View;
import android.widget.Adapter;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.mvw.modlay.MLGridVertFixedSize;
import de.brilaro.android.core.ui.mvw.modlay.ModularLayout;

/**
 * Simple vertical grid layout with fixed/equal size items. The row height and the column width may be different,
 * but fixed.
 * <br>
 * @param <CustomAdapter> the adapter which provides the views
 */
public class MVGridVertFixedSize<CustomAdapter extends Adapter> extends MVBasic<CustomAdapter> {

	private MLGridVertFixedSize mLayout;

	public MVGridVertFixedSize(Context context) {
		super(context);
	}

	/**
	 * Defaults to 150 dip converted to pixels. It is read only when createLayoutStart builds the
	 * layout, so overriding it changes the starting size, while later changes go through the
	 * setters below.
	 */
	protected int getDesiredRowHeight() {
		return UIProperties.dipToPix(150);
	}

	protected int getDesiredColumnWidth() {
		return UIProperties.dipToPix(150);
	}

	@Override
	protected ModularLayout<ModularLayoutParams> createLayoutStart() {
		mLayout = new MLGridVertFixedSize(this, getDesiredColumnWidth(), getDesiredRowHeight());
		// Casting through the raw type makes this an unchecked cast, so the compiler does not
		// check the layout's type argument.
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
	
	public void setDesiredSize(int columnWidth, int rowHeight) {
		mLayout.setDesiredSize(columnWidth, rowHeight);
	}
	
	public void setDesiredSizeAndColumnCount(int columnWidth, int rowHeight, int columnCount) {
		mLayout.setDesiredSizeAndColumnCount(columnWidth, rowHeight, columnCount);
	}
	
	public void setDesiredColumnsCountAndRowHeight(int columnsCount, int rowHeight) {
		mLayout.setDesiredColumnsCountAndRowHeight(columnsCount, rowHeight);
	}
	
	public void setDesiredColumnsCountAndAspectRatio(int columnsCount, float aspectRatio) {
		mLayout.setDesiredColumnsCountAndAspectRatio(columnsCount, aspectRatio);
	}
	
	public void setDesiredColumnWidthAndAspectRatio(int columnWidth, float aspectRatio) {
		mLayout.setDesiredColumnWidthAndAspectRatio(columnWidth, aspectRatio);
	}

	public void setViewFooter(View v) {
		mLayout.setFooterView(v);
	}

	public void setViewHeader(View v) {
		mLayout.setHeaderView(v);
	}
}
