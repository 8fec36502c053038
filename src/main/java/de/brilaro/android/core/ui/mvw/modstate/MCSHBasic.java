package de.brilaro.android.core.ui.mvw.modstate;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.core.ui.mvw.views.ModularViewGroup;

/**
 * Basic class for ModularChildrenStateHandler
 */
public abstract class MCSHBasic implements ModularChildrenStateHandler {
	
	
	/**
	 * The viewgroup to be handled
	 */
	protected final ViewGroup mVG;
	
	/**
	 * The ModularViewGroup to be handled
	 */
	protected final ModularViewGroup mMVG;
	
	
	
	/**
	 * Reusable Rect
	 */
	private Rect mRect = new Rect();
	
	/**
	 * See {@link #mMVG}
	 * @param mv
	 * 			Modular View Group to deliver relevant information
	 */
	public MCSHBasic( ModularViewGroup mv ) {
		mMVG = mv;
		mVG = mv.getViewGroup();
	}
	
	
	/**
	 * Returns the first hit child in the viewgroup, or null if no child was hit.
	 * @param x View local x-coordinate
	 * @param y View local y-coordinate
	 * @return the first hit child, or null
	 */
	protected View getFirstChildHit( int x, int y ) {
		// Children are tested in index order, so when hit rects overlap the lowest index wins, not
		// the topmost drawn child. An empty group returns null.
		int size = mVG.getChildCount();
		for (int i = 0; i < size; i++) {			
			View v = mVG.getChildAt( i );
			// The single reused Rect keeps this allocation free per touch, but it also means the
			// method is not reentrant across threads.
			v.getHitRect( mRect );
			
			// did it hit?
			if ( mRect.contains(x, y) ) return v;
		}
		return null;
	}
	
	/* ======================================================================
	 * Default Method Set
	 * ======================================================================
	 */
	
	@Override
	public abstract void clearAllStates();	
}
