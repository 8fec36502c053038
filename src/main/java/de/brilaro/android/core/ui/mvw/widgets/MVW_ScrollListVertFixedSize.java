/*
 * Wraps a vertical scrolling list whose inner list gives every child the same size, taken from the
 * constructor arguments, from setChildSize, or from an adapter that reports its own item width and
 * height.
 */
package de.brilaro.android.core.ui.mvw.widgets;

import android.content.Context;
import android.widget.Adapter;

import de.brilaro.android.core.ui.model.IAdapterFixedViewSize;
import de.brilaro.android.core.ui.mvw.views.MVBasic;
import de.brilaro.android.core.ui.mvw.views.MVListVertFixedSize;

public class MVW_ScrollListVertFixedSize extends MVW_ScrollListVert {
	private MVListVertFixedSize				mList;

	public MVW_ScrollListVertFixedSize(Context context) {
		super(context);
	}
	
	public MVW_ScrollListVertFixedSize(Context context, int childWidth, int childHeight){
		super(context);
		// Because mList has no initializer, a value assigned while the superclass constructor runs
		// is kept; this line needs that constructor to have called createMVList, the only place
		// mList is set.
		mList.setChildSize(childWidth, childHeight);
	}

	@Override
	protected MVBasic createMVList(Context context) {
		mList = new MVListVertFixedSize(context);
		return mList;
	}
	
	/**
	 * @see MVListVertFixedSize#setChildSize(int, int)
	 */
	public void setChildSize(int width, int height) {
		mList.setChildSize(width, height);
	}
	
	@Override
	public void setAdapter(Adapter adapter) {
		// Only adapters that implement IAdapterFixedViewSize change the child size, and they do so
		// before the adapter is handed on; any other adapter keeps the size already set.
		if(adapter instanceof IAdapterFixedViewSize) {
			IAdapterFixedViewSize a = (IAdapterFixedViewSize) adapter;
			this.setChildSize(a.getViewWidth(), a.getViewHeight());
		}
		
		super.setAdapter(adapter);
	}
}
