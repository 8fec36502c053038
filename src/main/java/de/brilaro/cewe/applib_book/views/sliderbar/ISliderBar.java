package de.brilaro.cewe.applib_book.views.sliderbar;

import android.view.View;

public interface ISliderBar {
	
	// starts slider bar with horizontal orientation
	public static int ORIENTATION_HORIZONTAL = 0;     
	// starts slider bar with vertical orientation
	public static int ORIENTATION_VERTICAL   = 1;
	
	
	// slider bar does not automatically jump to the nearest line	
	public static int SLIDEMODE_SMOOTH 			= 0;	
	// slider bar jumps to the nearest line after touch up
	public static int SLIDEMODE_SNAP_ONTOUCHUP  = 2;         	
	// slider bar always jumps to the nearest line
	public static int SLIDEMODE_SNAP_ALWAYS	 	= 1;
	
	
	// slider bar jumps immediately to the line
	public static int SLIDE_INSTANT				= 0;     	
	// slider bar animate to line
	public static int SLIDE_ANIMATE   			= 1;
	
	
	/**
	 * Source of data model and layout of slider bar lines  
	 * 
	 * @param adapter
	 */
	public void setAdapter(ISliderBarAdapter adapter);

	
	/**
	 * Listener to get notifications from slider bar to write for 
	 * further actions in onSliderChanged()
	 *
	 * @param listener
	 */
	public void setListener(ISliderBarListener listener);
	
	
	/**
	 * Set sider bar slide snapping mode.
	 * To define the slide snapping mode only one parameters of this list should be set
	 * 
	 * @param mode
	 */
	public void setSlideSnapping(int mode);
	
	
	/**
	 * Set slider position to the line with specified line id
	 * 
	 * @param newPosition
	 */
	public void setPosition(int newPosition);
	
	
	/**
	 * Defines an orientation of slides and text on it
	 * 
	 * @param orientation
	 */
	public void setOrientation(int orientation) throws IllegalArgumentException;
	
	
	/**
	 * Returns the current slider position.
	 */
	public int getPosition();
	
	
	/**
	 * Defines line to which the slide bar should jump and whether the jump should
	 * be smooth (with animation) or instant
	 * 
	 * @param newPosition
	 * @param mode
	 */
	public void setSliderPosition(int newPosition, int mode);

	
	/**
	 * Interface describes source of data model and layout of slider bar lines
	 */
	public static interface ISliderBarAdapter {
		/**
		 * Number of slider positions; positions run from 0 to count minus 1.
		 */
		public int getCount();
		public Object getItem(int position);
		/**
		 * The convertView passed in may be a view this adapter returned before, for reuse.
		 */
		public View getPositionView(int position,final View convertView);
	}
	
	
	/**
	 * Interface describes notifications for slider which can be received and which should be processed 
	 */
	public static interface ISliderBarListener {

		// mouse down was performed on slideThumb.
		public void onSliderStartTrackingTouch(ISliderBar sliderRoot);
	
		// mouse up was performed on slideThumb.
		public void onSliderStopTrackingTouch(ISliderBar sliderRoot);
		
		/**
		 * slide bar was changed from first line position (or max value) (= 0) 
		 * to last line position (or min value)
		 * 
		 * @param sliderRoot
		 * @param value
		 * @param touchSliderLineId
		 * @param fromUser
		 */
		public void onSliderChanged(ISliderBar sliderRoot, int value, int touchSliderLineId, boolean fromUser);
	}	
}
