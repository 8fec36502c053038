package de.brilaro.android.core.ui.mvw.modstate;

import android.view.MotionEvent;
import android.view.View;

import de.brilaro.android.core.ui.mvw.views.ExtendedOnGestureListener;
import de.brilaro.android.core.ui.mvw.views.ModularViewGroup;

import java.util.ArrayList;

/**
 * This class is a ModularChildrenStateHandler holding information about the long Pressed View:
 * <br/>
 * a) The App will most certainly set his View on fire when enough clicked. But our view framework could track only the current clicked view <br/>
 * b)The Listeners are there<br/>
 * c) Finding out which view was clicked isn't as easy as it seems, since this very class must implement ExtendedGestureListener<br/>
 * d) IF we implemented OnClickListeners to the single views, we then can safely tell which view was clicked. We could use the same pattern as {@link MultiSelectionStateHolder} does as well.<br/>
 * e) But this class and the whole state/listener system wants to be easy to handle, and preventing Stateholder from searching the view at all. So the way is set to E 
 */
public class MCSHLongPressed extends MCSHBasic implements ExtendedOnGestureListener {
	
	public interface MCSHLongPressedListener {
		/**
		 * Dispatched if a view was longpressed.
		 * @param v
		 * @param position
		 */
		void onLongPressed( View v, int position );
	}
	
	/**
	 * Only listeners implementing this subinterface get release callbacks. Plain
	 * MCSHLongPressedListener instances receive only onLongPressed.
	 */
	public interface MCSHLongPressedAndRelasedListener extends MCSHLongPressedListener {
		/*
		 * gets dispatched when the up or cancel action triggered after a long press.
		 */
		void onLongPressRelease( View v, int position );
	}
	
	
	/**
	 * The Pressed Handler
	 */
	private MCSHPressed mPressedHandler;
	
	/**
	 * The Stored Listener	 
	 */
	private ArrayList<MCSHLongPressedListener> mListener;
	
	
	/**
	 * Set on long press and held until the following ACTION_UP or ACTION_CANCEL, so the tap,
	 * scroll and fling callbacks of that gesture report it as consumed.
	 */
	private boolean mHasLongPressed;
	
	
	// -----

	
	/**
	 * Temporary View Holding the latest long pressed View
	 */
	private View mLastClickedView;
	
	
	// ------
	
	/**
	 * Default constructor
	 */
	public MCSHLongPressed( ModularViewGroup v, MCSHPressed pressedHandler ) {
		super( v );
		mPressedHandler = pressedHandler;
		mHasLongPressed = false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		// The release is dispatched once per long press. The flag is cleared, and the event
		// consumed, even when no pressed view is known any more.
		if ( mHasLongPressed && ( evt.getAction() == MotionEvent.ACTION_UP || evt.getAction() == MotionEvent.ACTION_CANCEL ) ) {
			View v = mPressedHandler.getLastPressedView();			
			if ( v != null ) dispatchLongPressRelease( v );
			mHasLongPressed = false;	
			return true;				
		}
		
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
		// Returning true after a long press swallows the tap, so click handlers sharing the event
		// do not also fire.
		return mHasLongPressed;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return mHasLongPressed;
		
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// The flag is set before the null check, so the release is still consumed even when there
		// was no view to report.
		mHasLongPressed = true;
		
		View v = mPressedHandler.getLastPressedView();		
		if ( v == null ) return;		
		mLastClickedView = v;
		dispatchLongPressedClicked( mLastClickedView );
		
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return mHasLongPressed;		
	}

	@Override
	public boolean onSingleTapUpOnView(MotionEvent e, View v) {
		return mHasLongPressed;
	}
	
	/**
	 * Returns the View long pressed last, or null,
	 * @return
	 */
	public View getLastLongPressedView() {
		return mLastClickedView;
	}
	
	/**
	 * A more readable pattern to dispatch Clicked  
	 * @param v
	 */
	private final void dispatchLongPressedClicked( View v ) {
		if ( mListener == null ) return;		
		// Nothing is dispatched for an id with no known position.
		Integer position = mMVG.getViewPositionByItemId( v.getId() );
		if ( position == null ) return;
		for ( MCSHLongPressedListener listener : mListener ) listener.onLongPressed( v, position );
	}
	
	/**
	 * Will be dispatched when we longpressed a view and it was released or cancelled afterwards
	 * @param v
	 */
	private final void dispatchLongPressRelease( View v ) {
		if ( mListener == null ) return;
		Integer position = mMVG.getViewPositionByItemId( v.getId() );
		if ( position == null ) return;
		for ( MCSHLongPressedListener listener : mListener ) {
			if ( listener instanceof MCSHLongPressedAndRelasedListener ) 
				((MCSHLongPressedAndRelasedListener)listener).onLongPressRelease( v, position );
		}
	}
	
	/**
	 * Registers a new Listener
	 * @param listener
	 */
	public void registerListner( MCSHLongPressedListener listener ) {
		if ( mListener == null ) mListener = new ArrayList<MCSHLongPressedListener>();
		mListener.add( listener );		
	}
	
	
	/**
	 * Copies the current listener stack into the scope. Useful to preserve unremovable listeners and then
	 * clear the entire listener stack.
	 * @return
	 */
	public ArrayList<MCSHLongPressedListener> copyListener() {
		ArrayList<MCSHLongPressedListener> newList = new ArrayList<MCSHLongPressedListener>();
		if ( mListener != null ) for ( MCSHLongPressedListener listener : mListener ) newList.add( listener );
		return newList;
	}
	
	
	/**
	 * Unregisters a Listener
	 * @param listener
	 */
	public void unregisterListener( MCSHLongPressedListener listener ) {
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
	
	/*
	 * =================================================================
	 * Default Methods
	 * =================================================================
	 */
	
	@Override
	public void restoreState(View v) {}
	
	@Override
	public boolean isAllowedToClearAllStates() {
		return true;
	}
	
	@Override
	public boolean canTellLastPressedView() {
		return false;
	}
	
	@Override
	public View getLastPressedView() {
		return null;
	}
	
	@Override
	public void clearAllStates() {}
	
	@Override
	public void destroy() {}
}
