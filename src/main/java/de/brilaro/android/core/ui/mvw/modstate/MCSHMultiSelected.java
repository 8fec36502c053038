package de.brilaro.android.core.ui.mvw.modstate;

import android.view.MotionEvent;
import android.view.View;

import de.brilaro.android.core.ui.mvw.views.ExtendedOnGestureListener;
import de.brilaro.android.core.ui.mvw.views.ModularViewGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The interface is quite simple.
 * <br/>
 * onClickedSelected: a selected item was clicked.<br/>
 * onSelectionChanged: an item toggled his selected state.<br/>
 * Just override what u need.
 * 
 * <br/>How it works: <br>
 * 
 * <pre>
 * a) we consider the ClickMode where an item can be deselected again.<br/>
 * a1 ) If a clicked item was <b>not</b> in the selection list before, it will be added th the selection and  we dispatch onSelectionChanged with the select state as true <br/>
 * a2 ) if an item was in the selection list before, and the DISPATCH_ON_CLICKED mode was set, we dont change anything, but dispatch onClickedSelected<br/>
 * a3 ) if an item was in the selection list before, and DESELECT mode was set, we remove that item from the selection, and dispatch the onSelectionChanged with the select state as false<br/>
 * </pre>
 *
 */
public class MCSHMultiSelected extends MCSHBasic implements ExtendedOnGestureListener {

	public interface MCSHSelectedListener {
		/**
		 * If an item was selected/unselected caused by a click event, this implementation will be called.
		 * @param v the item clicked
		 * @param position The item's position (adapter position, seen by the outside)
		 * @param newSelected the new selected state
		 */
		void onSelectionChanged( View v, int position, boolean newSelected );
		
		/**
		 * Gets only called if an item still IS in the selection, and ClickMode was set to {@link ClickMode#DISPATCH_ON_CLICKED}
		 * @param v the item clicked
		 * @param position The item's position (adapter position, seen by the outside)
		 */
		void onClickedSelected( View v, int position );
	}
	
	public enum ClickMode {
		/**
		 * Use this if u have a context menu etc. and intent to auto-select the item when clicked.  
		 */
		DISPATCH_ON_CLICKED,
		
		/**
		 * Use this if u have no context menu etc. and you expect an item to get selected onClick + w/o any other menu etc., and it is about to get deselected if clicked again 
		 */
		DESELECT 
	}
	
	
	/**
	 * The Pressed Handler
	 */
	private MCSHPressed mPressedHandler;
	
	/**
	 * The Stored Listener	 
	 */
	private ArrayList<MCSHSelectedListener> mListener;
	
	
	/**
	 * Stores the ITEM's ids (not the adapter positions) of the selected views.
	 * Positions for the listeners are looked up from the MVG by item id.
	 */
	private HashSet<Integer> mSelectedViewItemIds;


	/**
	 * Defaults to DISPATCH_ON_CLICKED, so a second click on a selected item is reported and does
	 * not deselect it.
	 */
	private ClickMode mClickMode = ClickMode.DISPATCH_ON_CLICKED;
	
	/**
	 * Default constructor
	 */
	public MCSHMultiSelected( ModularViewGroup v, MCSHPressed pressedHandler ) {
		super( v );
		mPressedHandler = pressedHandler;
		mSelectedViewItemIds = new HashSet<Integer>();		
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
		return onSingleTapUpOnView( e, mPressedHandler.getLastPressedView() );
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public boolean onSingleTapUpOnView( MotionEvent e, View v ) {
		if ( v == null ) return false;
		
		// Selection is keyed by View.getId(), which is taken to be the item id. Views sharing an
		// id therefore share one selection state.
		if ( mSelectedViewItemIds.contains( v.getId() ) ) {
			// it was selected
			if ( mClickMode == ClickMode.DISPATCH_ON_CLICKED ) dispatchOnClickSelected( v );
			else {
				// it should get unselected
				v.setSelected( false );
				// Explicit Integer autoboxing means remove(Object) is called, not a list index
				// removal.
				mSelectedViewItemIds.remove( v.getId() );
				// The set is updated before dispatching, so listeners querying getSelectedItems()
				// already see the new state.
				dispatchOnSelectionChanged( v, false );
			}			
			
		} else {
			// it was not selected
			v.setSelected( true );
			mSelectedViewItemIds.add( v.getId() );
			dispatchOnSelectionChanged( v, true );
		}
		
		return true;	
	}
	
	
	/**
	 * A more readable pattern to dispatch OnSelectionChanges  
	 * @param View v the selection changed item
	 */
	private final void dispatchOnSelectionChanged( View v, boolean newState ) {
		if ( mListener == null ) return;
		// over a copy: a listener may end the selection and so clear the listeners
		for ( MCSHSelectedListener listener : new ArrayList<MCSHSelectedListener>( mListener ) ) 
			listener.onSelectionChanged( v, mMVG.getViewPositionByItemId( v.getId() ), newState );
	}
	
	/**
	 * A more readable pattern to dispatch OnClickedSelected
	 * @param View v the clicked selected view
	 */
	private final void dispatchOnClickSelected( View v ) {
		if ( mListener == null ) return;
		for ( MCSHSelectedListener listener : new ArrayList<MCSHSelectedListener>( mListener ) ) 
			listener.onClickedSelected( v, mMVG.getViewPositionByItemId( v.getId() ) );				
	}
	
	/**
	 * Registers a new Listener
	 * @param listener
	 */
	public void registerListner( MCSHSelectedListener listener ) {
		if ( mListener == null ) mListener = new ArrayList<MCSHSelectedListener>();
		mListener.add( listener );		
	}	
	
	/**
	 * Unregisters a Listener
	 * @param listener
	 */
	public void unregisterListener( MCSHSelectedListener listener ) {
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
	public void restoreState(View v) {
		// Called when a view is bound or recycled to a new item, so the visual selected flag
		// follows the id set and not the view instance.
		if ( mSelectedViewItemIds.contains( v.getId() ) ) v.setSelected( true );
		else v.setSelected( false );		
	}
	
	/**
	 * Manually selects an item by the item's id. May fail, so check the return value.
	 * @param itemId the item id to be selected
	 * @return true if an item with this item's id was found. 
	 */
	public boolean selectByItemId( int itemId ) {
		View v = mMVG.getViewByItemId( itemId );
		// An item without a current view cannot be selected, because the id is only stored once a
		// view is found.
		if ( v == null ) return false;
		// Already selected items return true without touching the view.
		if ( mSelectedViewItemIds.contains( itemId ) ) return true;
		v.setSelected( true );
		mSelectedViewItemIds.add( itemId );
		return true;
	}
	
	/**
	 * Returns a fresh list containing the current selection item id set of this state handler.
	 * @return
	 */
	public List<Integer> getSelectedItems() {
		return new ArrayList<Integer>( mSelectedViewItemIds );
	}
	
	/*
	 * ===============================================================
	 * Default Methods
	 * ===============================================================
	 */
	
	@Override
	public boolean isAllowedToClearAllStates() {
		// Returning false keeps the selection from being cleared by bulk resets. clearAllStates()
		// must be called directly.
		return false;
	}
	
	@Override
	public void clearAllStates() {
		// Only views currently present are visually reset. All ids are dropped either way.
		for ( Integer itemId : mSelectedViewItemIds ) {
			View v = mMVG.getViewByItemId( itemId );
			if ( v != null ) v.setSelected( false );
		}
		mSelectedViewItemIds.clear();		
	}
	
	@Override
	public void destroy() {}
	
	@Override
	public View getLastPressedView() {
		// no pressed view tracked
		return null;
	}
	
	@Override
	public boolean canTellLastPressedView() {
		return false;
	}
	
	/**
	 * Determines how a click is actually handled
	 * @param mode
	 * 			The ClickMode, see {@link ClickMode}
	 */
	public void setClickMode( ClickMode mode ) {
		mClickMode = mode;
	}
	

}
