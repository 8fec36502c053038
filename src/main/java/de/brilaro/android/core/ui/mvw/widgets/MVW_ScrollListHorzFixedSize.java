/*
 * Horizontal scrolling list widget whose list gives every child one fixed width and height, taken
 * from the two-int constructor, setChildSize, or an adapter implementing IAdapterFixedViewSize.
 */
package de.brilaro.android.core.ui.mvw.widgets;

import android.content.Context;
import android.widget.Adapter;

import de.brilaro.android.core.ui.model.IAdapterFixedViewSize;
import de.brilaro.android.core.ui.mvw.views.MVBasic;
import de.brilaro.android.core.ui.mvw.views.MVListHorzFixedSize;

public class MVW_ScrollListHorzFixedSize extends MVW_ScrollListHorz{
	
	private MVListHorzFixedSize mList;
	
	public MVW_ScrollListHorzFixedSize(Context context) {
		super(context);
		mList = (MVListHorzFixedSize)getModview();
	}
	
	public MVW_ScrollListHorzFixedSize(Context context, int childWidth, int childHeight) {
		super(context);
		// This constructor never assigns mList, so this line needs createMVList to have run during
		// super(context).
		mList.setChildSize(childWidth, childHeight );
	}
	
	@Override
	protected MVBasic createMVList(Context context) {
		mList = new MVListHorzFixedSize(context);
		return mList;
	}
	
	public void setChildSize(int childWidth, int childHeight ){
		mList.setChildSize(childWidth, childHeight);
	}
	
	@Override
	public void setAdapter(Adapter adapter){
		// The size is applied before the superclass receives the adapter; other adapters keep the
		// current size.
		if (adapter instanceof IAdapterFixedViewSize){
			IAdapterFixedViewSize fixedSizeAdapter = (IAdapterFixedViewSize)adapter;
			setChildSize(fixedSizeAdapter.getViewWidth(), fixedSizeAdapter.getViewHeight());
		}
		super.setAdapter(adapter);
	}

}
