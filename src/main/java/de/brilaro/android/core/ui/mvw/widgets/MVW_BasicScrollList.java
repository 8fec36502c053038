package de.brilaro.android.core.ui.mvw.widgets;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Adapter;

import de.brilaro.android.core.ui.dnd.DnDOnDragStartListener;
import de.brilaro.android.core.ui.mvw.modstate.MCSHClicked;
import de.brilaro.android.core.ui.mvw.modstate.MCSHDoubleClicked;
import de.brilaro.android.core.ui.mvw.modstate.MCSHLongPressed;
import de.brilaro.android.core.ui.mvw.modstate.MCSHMultiSelected;
import de.brilaro.android.core.ui.mvw.modstate.MCSHPressed;
import de.brilaro.android.core.ui.mvw.modstate.MCSHSelected;
import de.brilaro.android.core.ui.mvw.views.ExtendedOnGestureListener;
import de.brilaro.android.core.ui.mvw.views.MVBasic;
import de.brilaro.android.core.ui.mvw.views.ModularViewGroup;

/**
 * Scrolling list widget contract. Item content comes from CustomAdapter and the children live in
 * the ModularViewGroup from getModview().
 */
public interface MVW_BasicScrollList<CustomAdapter extends Adapter> {
    /**
     * @return the internally managed <code>ModularViewGroup</code>
     */
    ModularViewGroup getModview();

    /**
     * Connects an adapter to this adapter view.
     * <p/>
     * If an adapter was already present, all data will be erased and an new view will be created for the new adapter.
     */
    void setAdapter(CustomAdapter adapter);

    /**
     * Returns the adapter currently associated with this view
     *
     * @return the adapter
     */
    CustomAdapter getAdapter();

    /**
     * Enables or disables the pressed state handling (<code>MCSHPressed</code>) of the children.
     *
     * @param childrenPressable true to enable pressed handling
     */
    void setChildrenPressable(boolean childrenPressable);

    /**
     * Enables or disables the selected state handling (<code>MCSHSelected</code>) of the children.
     *
     * @param childrenSelectable true to enable selected handling
     */
    void setChildrenSelectable(boolean childrenSelectable);

    /**
     * Enables or disables the multi selected state handling (<code>MCSHMultiSelected</code>) of the children.
     *
     * @param childrenMultiSelectable true to enable multi selected handling
     */
    void setChildrenMultiSelectable(boolean childrenMultiSelectable);

    /**
     * Enables or disables the long pressed state handling (<code>MCSHLongPressed</code>) of the children.
     *
     * @param childrenLongPressed true to enable long pressed handling
     */
    void setChildrenLongPressable(boolean childrenLongPressed);

    /**
     * Enables or disables the clicked state handling (<code>MCSHClicked</code>) of the children.
     *
     * @param childrenClickable true to enable click handling
     */
    void setChildrenClickable(boolean childrenClickable);

    /**
     * Enables or disables the double clicked state handling (<code>MCSHDoubleClicked</code>) of the children.
     *
     * @param childrenDoubleClickable true to enable double click handling
     */
    void setChildrenDoubleClickable(boolean childrenDoubleClickable);

    /**
     * Return the layout gravity
     */
    int getGravity();

    /**
     * Return the padding between childreen padding
     */
    int getPaddingBetweenChildren();

    /**
     * Return the padding between Widget and childreen
     */
    int getPaddingLayoutLeft();

    /**
     * Top layout padding, in pixels like the setter, as set through setPaddingLayout().
     */
    int getPaddingLayoutTop();

    /**
     * Right layout padding, as set through setPaddingLayout().
     */
    int getPaddingLayoutRight();

    /**
     * Bottom layout padding, as set through setPaddingLayout().
     */
    int getPaddingLayoutBottom();

    /**
     * Counterpart of getGravity().
     */
    void setGravity(int gravity);

    /**
     * Value is in pixels, so density-dependent sizes must be converted by the caller.
     */
    void setPaddingBetweenChildreen(int pixel);

    /**
     * Sets the widget between padding. It is important to have a look into resources because of the actual screen density relations.
     */
    void setPaddingLayout(int left, int top, int right, int bottom);

    /**
     * @return Returns the pressed item will be delivered by the provided <code>ModularLayout</code>.
     */
    View getPressedView();

    /**
     * @return Returns the selected item will be delivered by the provided <code>ModularLayout</code>.
     */
    View getSelectedView();

    /**
     * Get the current pressed handler.
     *
     * @return the pressed handler or null
     */
    MCSHPressed getPressedHandler();

    /**
     * Get the current selected handler.
     *
     * @return the selected handler or null
     */
    MCSHSelected getSelectedHandler();

    /**
     * Multi selected handler, counterpart of setChildrenMultiSelectable().
     */
    MCSHMultiSelected getMultiSelectedHandler();

    /**
     * Long pressed handler, counterpart of setChildrenLongPressable().
     */
    MCSHLongPressed getLongPressedHandler();

    /**
     * Double clicked handler, counterpart of setChildrenDoubleClickable().
     */
    MCSHDoubleClicked getDoubleClickedHandler();

    /**
     * Clicked handler, counterpart of setChildrenClickable().
     */
    MCSHClicked getClickedHandler();

    /**
     * Scroll the current known view to be entirely visible
     * <p/>
     * This function is needed in case of programmatically to make sure that particular view is completely visible in the current viewport.
     *
     * @param itemPosition the view corresponding to the adapter item position
     * @param smooth       if true, the scroll will be animated, else it occurs immediately.
     */
    void scrollToItemByPosition(int itemPosition, boolean smooth);

    /**
     * Tells our content view to scroll to the item at the given position without animation.
     */
    void forceScrollToItemByPosition(int position);

    /**
     * Tells our content view to scroll to its current start position without animation.
     */
    void forceScrollToStart();

    /**
     * Instructs the scroll view to scroll to the end on the next layout.
     */
    void scrollToEndNextOnLayout();

    /**
     * Instructs the scroll view to scroll to the current end position with animation.
     */
    void scrollToEndSmoothly();

    /**
     * Scrolls to the given position without animation.
     */
    void forceScrollTo(int newX, int newY);

    /**
     * Adds a new scroll changed listener.
     */
    void addOnScrollChangedListener(ScrollChangedListener listener);

    /**
     * Remove specific @<code>listener</code>
     */
    void removeScrollChangedListener(ScrollChangedListener listener);

    /**
     * Removes all scrolling view listeners.
     */
    void clearScrollChangedListeners();

    /**
     * Interface definition for a callback to be invoked when the view is scrolled.
     */
    public interface ScrollChangedListener {
        /**
         * Parameters follow View.onScrollChanged: new left and top scroll offsets, then the old
         * ones.
         */
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    /**
     * Registers a listener for drag starts. Undo it with unRegisterOnDragStartListener().
     */
    void registerOnDragStartListener(DnDOnDragStartListener dragstart);

    /**
     * Counterpart of registerOnDragStartListener().
     */
    void unRegisterOnDragStartListener(DnDOnDragStartListener dragstart);

    /**
     * Return the current selected item position. Return value == null if no item is selected.
     */
    public Integer getSelectedItemPosition();

    /**
     * Return the current pressed item position. Return value == null if no item is pressed.
     */
    public Integer getPressedItemPosition();

    /**
     * Return last child item pressed (down) on the surface.
     */
    public View getLastPressedView();

    /**
     * Returns the implementing widget as a View for code that needs plain View access.
     */
    View getThis();

    /**
     * Scrolls fully in the given direction.
     */
    boolean fullScroll(int direction);

    /**
     * Sets the fixed background drawable, read back through getFixedBackground().
     */
    void setFixedBackground(Drawable drawable);

    /**
     * Counterpart of setFixedBackground().
     */
    Drawable getFixedBackground();

    /**
     * Style value as taken by View.setScrollBarStyle.
     */
    void setScrollBarStyle(int style);

    /**
     * getMeasuredWidth()
     *
     * @return same as getMeasuredWidth from view
     */
    int getMeasuredWidth();

    /**
     * getMeasuredHeight()
     *
     * @return same as getMeasuredHeight from view
     */
    int getMeasuredHeight();

    /**
     * Activate or Deactiveate the internal scroll feature
     *
     * @param enabled
     */
    void setScrollingEnabled(boolean enabled);

    /**
     * Counterpart of setInterceptForwardTouchEvents().
     */
    boolean isInterceptForwardTouchEvents();

    /**
     * Sets the flag read back by isInterceptForwardTouchEvents().
     */
    void setInterceptForwardTouchEvents(boolean forward);


    /**
     * Registers the listener type declared in MVBasic for adapter changes.
     */
    void setOnNewAdapterListener(MVBasic.OnNewAdapterListener onNewAdapterListener);

    /**
     * Adds an gesture listener to the internal used gesturelistener
     */
    void registerGestureListener(ExtendedOnGestureListener listener);

    /**
     * Reflects the last setChildrenMultiSelectable() value.
     */
    boolean isChildrenMultiSelectableEnabled();

    /**
     * Same contract as View.measure, with MeasureSpec-encoded values.
     */
    void measure(int widthMeasureSpec, int heightMeasureSpec);

    /**
     * Same contract as View.layout, with coordinates relative to the parent.
     */
    void layout(int left, int top, int right, int bottom);

    /**
     * Relative scroll by the given pixel deltas, as View.scrollBy.
     */
    void scrollBy(int x, int y);

    /**
     * Absolute scroll to the given pixel offsets, as View.scrollTo.
     */
    void scrollTo(int x, int y);
}
