package de.brilaro.android.core.ui.mvw.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import de.brilaro.android.core.ui.mvw.modlay.ModularLayout;
import de.brilaro.android.core.ui.mvw.modstate.DefaultStateSetter;
import de.brilaro.android.core.ui.mvw.modstate.ModularChildrenStateHandler;
import de.brilaro.core.lang.RefBoolean;
import de.brilaro.core.lang.RefInt;

import std.Optional;

/**
 * Modular Viewgoup is the interface to access structures based on plain ViewGroup implementations. Facts: All childs are managed by adapters and they all use
 * the ModularLayoutParams class for their layout params.
 * <p/>
 * All childs are addressed by their item IDs or by their item position in the adapter list, not by their index in the viewgroups child list!
 * <p/>
 * Strict rules for Recycle Logic ID conflicts can occur by reusing views of two different item types with the same Item ID, that's why it is necessary to
 * prevent using a view of one item for another
 * one when the item type differs.
 * <p/>
 * e.g. problematic situation:
 * A view with item_id 7 and viewtype 1 is displayed when it's scrolled away it is moved to the ScrapHeap to be reused by views that needs a new layout.
 * A new view is added to the layout with item_id 7 and viewtype 2 so a scrapped view should be used to build that one. The scrap heap is searched for a scrap
 * view with id 7 which really exists. So what you must do is to check if the item type which is requested is the same as the item type which possibly
 * should be used. In fact you should not use the same ID for different types. To make thinks easy, removeChild(View) deletes a child and adds its view
 * into the right scrap heap using its viewtype.
 * <p/>
 * Note, that clients do not add or remove views from the implementing layout directly, they invoke the methods of this interface.
 *
 * @param <gAdapter> the adapter type
 */
public interface ModularViewGroup<gAdapter extends Adapter> {

    /**
     * setGavity() sets the matching to the given gravity for every ModularLayout based implementions
     */
    void setGravity(int gravity);

    /**
     * setAdapter() sets a new adapter and restarts everything
     */
    void setAdapter(gAdapter adapter);

    /**
     * getAdapter() returns the current adapter
     *
     * @return the adapter
     */
    gAdapter getAdapter();

    /**
     * getFirstChild() returns at all times and no mather of its visibility the first child of the current layout (index == 0) if available or null.
     *
     * @return the view or null
     */
    View getFirstChild();

    /**
     * getLastChild() returns the last view which is displayed whereby the Y axis is deepest.
     *
     * @return the view reference or null
     */
    View getLastChild();

    /**
     * getMidChild() tries to find at all times the view which is displayed same distance to the first child as the last child displayed.
     *
     * @return the view reference or null
     */
    View getMidChild();

    /**
     * getFirstVisibleChild() returns the first visible child whereby first means the child who has the smallest distance to the 0|0 position The returned
     * value can point to the first child too if its visible.
     *
     * @return the optional part
     */
    Optional<View> getFirstVisibleChild();

    /**
     * removeChild() removes the given child view.
     *
     * @param v the view to remove
     */
    void removeChild(View v);

    /**
     * cleanupLayoutState() removes the children state before this child will be returned to the scrap heap.
     *
     * @param v the view to handle
     */
    void cleanupLayoutState(View v);

    /**
     * restoreState() restores views position, animation and so on so that it can be used for globally and locally transformation of an existing layout without
     * creating views loosely.
     *
     * @param v the view reference to be restored
     */
    void restoreState(View v);

    /**
     * getLayoutCurrent() returns the effectively used layout implementation.
     *
     * @return a casted ModularLayout from the current implementing layout
     */
    ModularLayout<ModularLayoutParams> getLayoutCurrent();

    /**
     * onLayoutSizeChanged() can be called from the outide if a change of the layout size is not detected.
     */
    void onLayoutSizeChanged();

    /**
     * isLayoutRequested() returns if a layout has been requested but not yet processed.
     *
     * @return true or false
     */
    boolean isLayoutRequested();

    /**
     * @return return the number of items in the adapter.
     */
    int getItemCount();

    /**
     * obtainView() obtain a defined view from current adapter at given location array position from internal array based on current (and maybe changed)
     * adapter position. calling obtainView will cause a new view to being inserted into the layout and manage the layout parameters automaticaly.
     *
     * @param itemPosition the position within the adapter
     * @param isScrap      a ref boolean with the information if requested view from adapter is a view from the scrap or freshly generated
     */
    View obtainView(int itemPosition, RefBoolean isScrap, boolean allowRequestLayout, boolean force);

    /**
     * obtainViewSize() just creates a view and determines its size for a given position.
     *
     * @param itemPosition the position
     * @param outWidth     width what will be the result
     * @param outHeight    height what will be the result in pixels
     */
    void obtainViewSize(int itemPosition, RefInt outWidth, RefInt outHeight);

    /**
     * relayoutChildren() frees and removes all childs and recreates it.
     */
    void relayoutChildren();

    /**
     * notifyDatasetInvalidated just invalidates the current local dataset.
     */
    void notifyDatasetInvalidated();

    /**
     * removeAllChildren() free and remove all childs which are currently attached to the overlying Layout
     */
    void removeAllChildren();

    /**
     * getViewByItemId() returns the currently attached view for the given item id.
     *
     * @param item_id the item id
     */
    View getViewByItemId(int item_id);

    /**
     * getViewByItemPosition() returns the currently attached view addressed by item position of the adapter.
     *
     * @param position the position within the adapter
     * @return reference to added view
     */
    View getViewByItemPosition(int position);

    /**
     * getViewIdByItemPosition() returns the id of the currently attached view addressed by item position of the adapter.
     *
     * @param itemPosition 0..n based item position
     */
    Integer getViewIdByItemPosition(int itemPosition);

    /**
     * getViewPositionByItemId() tries to search for the item, id. If not found null is returned.
     *
     * @param itemId the item id which corresponds to the adapters id, not the item position!
     * @return the item position or null
     */
    Integer getViewPositionByItemId(int itemId);

    /**
     * setViewRect() sets a calculated rect. It is recommended to forward all changes like width and height values
     * and so on for a changed view.
     *
     * @param weight the weight on which the changes was done
     */
    void setViewRect(int viewRectLeft, int viewRectTop, int viewRectRight, int viewRectBottom, float weight);

    /**
     * addViewInLayout() adds the measured and layouted view to the viewstructure. This is the way to add new layout for a given item to the view structure.
     *
     * @param child          the child to be added to layout
     * @param index          the index at which this child should be added, -1 will force the view to be added at end of list
     * @param params         the parameters for this child
     * @param preventRequest to prevent layout
     */
    boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params, boolean preventRequest);

    /**
     * attachViewToParent() attaches an view to a specific parent at a specific index in the children list without measuring nor laying out.
     *
     * @param child  the child view to be attached to a partent there
     * @param index  the index at which this view should be added
     * @param params the parameters for the view
     */
    void attachViewToParent(View child, int index, ViewGroup.LayoutParams params);

    /**
     * removeAllChildrenStateHandler() removes all children state handler from container but never detach them in any other way from their layout.
     */
    void removeAllChildrenStateHandler();

    /**
     * addChildrenStateHandler() adds a new children state handler into the view
     *
     * @param stateHandler the state handler to be added, never null
     */
    void addChildrenStateHandler(ModularChildrenStateHandler stateHandler);

    /**
     * removeChildrenStateHandler() removes a children state handler from the view
     *
     * @param stateHandler the state handler to be removed, never null
     * @return true if the state state handler was in the list and was removed or false, aka nothing was removed
     */
    boolean removeChildrenStateHandler(ModularChildrenStateHandler stateHandler);

    /**
     * setDefaultStateHandler() sets or removes (by using null) a default state handler which default the behaviors on the children.
     */
    void setDefaultStateHandler(DefaultStateSetter defaultStateSetter);

    /**
     * clearAllChilrdenStates() removes all children states and all states will be lost.
     */
    void clearAllChilrdenStates();

    /**
     * Sets the number of views the recycler keeps before it starts recycling.
     *
     * @param count the number of views to keep
     */
    void setNumberOfViewsToKeepInRecycler(int count);

    /**
     * Gives access to the ViewGroup that carries the children managed through this interface.
     * Children should still be added and removed through this interface's methods, as stated
     * above.
     */
    ViewGroup getViewGroup();

}
