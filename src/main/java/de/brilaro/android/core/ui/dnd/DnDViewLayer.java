package de.brilaro.android.core.ui.dnd;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.core.log.Log;

/**
 * This view provides a layer on the top of the android view hierarchy.<br>
 * If there is an drag and drop event detected by a dragsource, this view also re-renders
 * the correct position of the associated DnDView ghost-view to simulate a moving object.<br>
 * This is done without any need of performance intensive re-layouting of your views.
 *
 */
public class DnDViewLayer extends ViewGroup implements DragSourceListener{
	//set to true for debugging
	private static boolean DEBUG = false;
	
	private int mOffsetX;
	private DnDView mDnD;
	private int mOffsetY;
	private int mX;
	private int mY;
	
	public DnDViewLayer(Context context) {
		super(context);
		setWillNotDraw(false);
	}

	@Override
	public void dragStart(DnDEvent p_Event) {
		//first clear previous dnd object if any:
		if (mDnD!=null){
			mDnD.clearAnimation();
			this.removeAllViews();
			
			mDnD=null;
		}		
		
		mDnD = p_Event.getTransferable().getDnDView();
		
		// A view that still has a parent is not added, since a view can belong to only one parent.
		if (mDnD!=null && mDnD.getParent()==null){			

		
			// Measuring with 0,0 gives an unspecified spec, so the view reports its own size.
			mDnD.measure(0,0);
			mDnD.setVisibility(View.VISIBLE);
			mDnD.switchState(0, false);

			addView(mDnD);
			// set to finger position
			setCoordinates(p_Event);
			layoutDnD();
			invalidate();

		}
	}
	
	private void setCoordinates(DnDEvent p_Event){
		// The offset moves the ghost from the event's view-local coordinates into this layer's
		// coordinates.
		mX = (int)p_Event.getMotionEvent().getX() + mOffsetX;
		mY = (int)p_Event.getMotionEvent().getY() + mOffsetY;
		
		if(DEBUG){
			Log.d(getClass(),"### setCoordinates, x: " + p_Event.getMotionEvent().getX() 
					+ " y: " + p_Event.getMotionEvent().getY() + " mOffsetX: " + mOffsetX
					+ " mOffsetY: " + mOffsetY);			
		}
	}
	
	public void setOffset(int offsetX, int offsetY){
		mOffsetX = offsetX;
		mOffsetY = offsetY;
	}
	
	public void setOffsetX(int offsetX){
		mOffsetX = offsetX;
	}
	
	@Override
	public void onDrag(DnDEvent p_Event) {
		//finger position
		setCoordinates(p_Event);
		layoutDnD();
		invalidate();		
	}

	@Override
	public void dragDropEnd(DnDEvent p_Event) {
		if (mDnD == null){
			return;
		}
		// The state is switched before hiding, so the success animation can still play while the
		// view is gone.
		mDnD.switchState(p_Event.wasDropSuccessful() ? DnDView.STATUS_SUCCESS : DnDView.STATUS_ERROR_AFTER_DROP, false);
		mDnD.setVisibility(View.GONE);
		//finger position
		setCoordinates(p_Event);
		layoutDnD();
		invalidate();		
	}

	@Override
	public void dragDropRejected(DnDEvent p_Event) {
	}

	@Override
	public void dragEnter(DnDEvent p_Event) {
		if (mDnD == null){
			return;
		}
		mDnD.switchState(DnDView.STATUS_ENTER, false);
	}

	@Override
	public void dragExit(DnDEvent p_Event) {
		if (mDnD == null){
			return;
		}
		mDnD.switchState(DnDView.STATUS_NORMAL, false);
	}

	@Override
	public void dragOver(DnDEvent p_Event) {
	}

	@Override
	public void dropActionChanged(DnDEvent p_Event) {
	}
	
	@Override
	protected void onLayout(boolean p_Changed, int p_Left, int p_Top,int p_Right, int p_Bottom) {
		layoutDnD();		
	}
	
	private void layoutDnD(){
		if (mDnD==null){
			return;
		}
		
		// The ghost is centred on the finger, e.g. a 100 by 60 view at 200,300 lays out from
		// 150,270 to 250,330.
		int left = mX - mDnD.getMeasuredWidth()/2;
		int top = mY - mDnD.getMeasuredHeight()/2;
		
		if(DEBUG){
			Log.d(getClass(),"### left: " + left + " top: " + top + " mx: " + mX + " my: " + mY);
		}
		
		mDnD.layout(
                left,top,
                left + mDnD.getMeasuredWidth(),
                top + mDnD.getMeasuredHeight());
		
	
	}

}
