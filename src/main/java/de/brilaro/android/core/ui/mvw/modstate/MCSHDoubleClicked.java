package de.brilaro.android.core.ui.mvw.modstate;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class MCSHDoubleClicked implements ModularChildrenStateHandler,GestureDetector.OnDoubleTapListener {

	public interface MCSHDoubleClickedListener {
		void onDoubleClicked( View v, int position );
	}
	
	/**
	 * The Pressed Handler
	 */
	private MCSHPressed mPressedHandler;
	
	/**
	 *	Everlasting Listener	 
	 */
	private ArrayList<MCSHDoubleClickedListener> mListener;
	
	
	/*
	 * A golden rule in Android is: "if a view gets pressed. it must get an ACTION_UP event after. even it will get cancelled."
	 * So we can rely on storing the last ActionUp View and compare it with the view pressed on the double tap.
	 */
	
	private View mLastActionUpEventView;
	
	
	// ------
	
	/**
	 * Default constructor
	 */
	public MCSHDoubleClicked( MCSHPressed pressedHandler ) {	
		this.mPressedHandler = pressedHandler;
	}
	
	
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		// A double tap counts only when the view pressed now is the same instance that received
		// the last ACTION_UP, so a second tap landing on another child is rejected.
		View pressedView = mPressedHandler.getLastPressedView();
		if ( pressedView != null && pressedView == mLastActionUpEventView ) {
			mLastDoubleClickedView = pressedView;
			dispatchOnDoubleClicked( mLastDoubleClickedView );
			return true;
		}
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}	
	
	/**
	 * Temporary View Holding the latest double clicked View
	 */
	private View mLastDoubleClickedView;
	
	
	/**
	 * Returns the View double clicked last, or null,
	 * @return
	 */
	public View getLastDoubleClickedView() {
		return mLastDoubleClickedView;
	}
	
	/**
	 * A more readable pattern to dispatch Clicked  
	 * @param v
	 */
	private final void dispatchOnDoubleClicked( View v ) {
		if ( mListener == null ) return;
		// An id with no known position is not dispatched.
		Integer position = mPressedHandler.mMVG.getViewPositionByItemId( v.getId() );
		if ( position == null ) return;
		for ( MCSHDoubleClickedListener listener : mListener ) 
			listener.onDoubleClicked( v, position );
	}
	
	
	/**
	 * Registers a new Listener
	 * @param listener
	 */
	public void registerListner( MCSHDoubleClickedListener listener ) {
		if ( mListener == null ) mListener = new ArrayList<MCSHDoubleClickedListener>();
		mListener.add( listener );		
	}
	
	
	/**
	 * Copies the current listener stack into the scope. Useful to preserve unremovable listeners and then
	 * clear the entire listener stack.
	 * @return
	 */
	public ArrayList<MCSHDoubleClickedListener> copyListener() {
		// This is a shallow copy. Later register or clear calls do not affect the returned list.
		ArrayList<MCSHDoubleClickedListener> newList = new ArrayList<MCSHDoubleClickedListener>();
		if ( mListener != null ) for ( MCSHDoubleClickedListener listener : mListener ) newList.add( listener );
		return newList;
	}
	
	
	/**
	 * Unregisters a Listener
	 * @param listener
	 */
	public void unregisterListener( MCSHDoubleClickedListener listener ) {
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
	}
	
	
	/**
	 * Clears Temporary States
	 */
	public void clear() {
		mLastDoubleClickedView = null;
		mLastActionUpEventView = null;
	}
	
	
	/**
	 * Manually Call touch event
	 * @return
	 */
	@Override
	public boolean onTouchEvent( MotionEvent evt ) {
		// Must be fed before the gesture detector reports onDoubleTap, otherwise
		// mLastActionUpEventView still holds the first tap's view.
		if ( evt.getAction() == MotionEvent.ACTION_UP ) {
			View pressedView = mPressedHandler.getLastPressedView();
			if ( pressedView != null ) {
				mLastActionUpEventView = pressedView;
				return true;
			}
			
		}		
		return false;		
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
	public void destroy() {}
}
