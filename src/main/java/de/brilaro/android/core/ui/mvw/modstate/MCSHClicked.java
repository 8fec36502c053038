package de.brilaro.android.core.ui.mvw.modstate;

import android.view.MotionEvent;
import android.view.View;

import de.brilaro.android.core.ui.mvw.views.ExtendedOnGestureListener;
import de.brilaro.android.core.ui.mvw.views.ModularViewGroup;

import java.util.ArrayList;

/**
 * This class is a ModularChildrenStateHandler holding information about the latest View clicked:
 * <br/>
 * a) The App will most certainly set his View on fire when enough clicked. But our view framework could track only the current clicked view <br/>
 * b)The Listeners are there<br/>
 * c) Finding out which view was clicked isn't as easy as it seems, since this very class must implement ExtendedGestureListener<br/>
 * d) IF we implemented OnClickListeners to the single views, we then can safely tell which view was clicked. We could use the same pattern as {@link MultiSelectionStateHolder} does as well.<br/>
 * e) But this class and the whole state/listener system wants to be easy to handle, and preventing Stateholder from searching the view at all. So the way is set to E
 *  
 *
 */
public class MCSHClicked extends MCSHBasic implements ExtendedOnGestureListener {

	public interface MCSHClickedListener {
		/**
		 * Delivers the latest clicked View, and its position.
		 * @param v
		 * @param position
		 */
		void onClicked(View v, int position);
	}
	
	/**
	 * The Pressed Handler
	 */
	private MCSHPressed mPressedHandler;
	
	/**
	 * The Stored Listener	 
	 */
	private ArrayList<MCSHClickedListener> mListener;
	
	// -----

	
	/**
	 * Temporary View Holding the latest clicked View
	 */
	private View mLastClickedView;
	
	
	// ------
	
	/**
	 * Default constructor
	 */
	public MCSHClicked( ModularViewGroup v, MCSHPressed pressedHandler ) {
		super( v );
		mPressedHandler = pressedHandler;		
		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}	

	@Override
	public void onShowPress(MotionEvent e) { }
	
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Tapped view comes from the pressed handler rather than from hit testing the event, so
		// this relies on MCSHPressed having seen the ACTION_DOWN first.
		return onSingleTapUpOnView( e, mPressedHandler.getLastPressedView() );
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public boolean onSingleTapUpOnView(MotionEvent e, View v ) {
		// Null or disabled views are ignored and the previous last clicked view is kept.
		if ( v == null || !v.isEnabled() ) return false;
		
		mLastClickedView = v;
		dispatchOnClicked( mLastClickedView );
		return true;	
	}
	
	/**
	 * Returns the View clicked last, or null,
	 * @return
	 */
	public View getLastClickedView() {
		return mLastClickedView;
	}
	
	/**
	 * A more readable pattern to dispatch Clicked  
	 * @param v
	 */
	private final void dispatchOnClicked( View v ) {
		if ( mListener == null ) return;
		// The position is looked up by the view id, which is treated as the item id. When the
		// lookup yields null the click is still recorded in mLastClickedView, but no listener
		// hears of it.
		Integer position = mMVG.getViewPositionByItemId( v.getId() );		
		if ( position == null ) return;
		// Listeners run in registration order. Adding or removing a listener from inside onClicked
		// modifies the list during iteration.
		for ( MCSHClickedListener listener : mListener ) listener.onClicked( v, position );
	}
	
	
	/**
	 * Registers a new Listener
	 * @param listener
	 */
	public void registerListner( MCSHClickedListener listener ) {
		if ( mListener == null ) mListener = new ArrayList<MCSHClickedListener>();
		mListener.add( listener );		
	}
	
	
	/**
	 * Unregisters a Listener
	 * @param listener
	 */
	public void unregisterListener( MCSHClickedListener listener ) {
		if ( mListener == null ) return;
		mListener.remove( listener );
	}
	
	
	/**
	 * Removes all Listeners from this SState Holder
	 */
	public void clearListener() {
		if ( mListener == null ) return;
		mListener.clear();
	}
	
	@Override
	public void clearAllStates() {
		// Only the remembered view is dropped, and registered listeners stay.
		mLastClickedView = null;		
	}
	
	@Override
	public boolean canTellLastPressedView() {
		return false;
	}
	
	@Override
	public void destroy() {}
	
	@Override
	public View getLastPressedView() {
		return null;
	}
	
	@Override
	public boolean isAllowedToClearAllStates() {
		return true;
	}
	
	@Override
	public void restoreState(View v) {}
	
}
