package de.brilaro.android.core.ui.mvw.modlay;

import android.view.View;

import de.brilaro.android.core.ui.mvw.views.ModularLayoutParams;

import std.Optional;

/**
 * Strategy contract that a modular view group uses to measure, position and recycle its children.
 */
public interface ModularLayout<LP extends ModularLayoutParams>
{
    void setGravity(int gravity);

    void clear();

    void setPadding(int padding, int paddingTop, int paddingRight, int paddingBottom);

    int getPaddingLeft();

    int getPaddingTop();

    int getPaddingRight();

    int getPaddingBottom();

    /**
     * Creates a LayoutParam fitting to the layout param.
     * The LayoutParams are typically different for list, grid and stack layouts.
     * Do not call this directly or cache the outdated results. Call getLayoutParams(view).
     *
     * @return LayoutParams for the layout group.
     */
     LP createLayoutParams();


    /**
     * @param view the view
     * @return Returns a Modular Layout Params Instance attached to the child by associatedViews
     */
     LP getLayoutParams(View view);

    /**
     * Measures the given child view considering the params  from getLayoutParams(child).
     * The correct measure specs depend on wether the child's size on the main axis is fixed or will be calculated according to its contents.
     * Does not member variables to the child. Do not write data to the child's measuredSize.
     *
     * @param child The child who is about to be measured.
     */
     void childMeasure(View child, LP mlLayoutParams);

    void layout(int l, int t, int r, int b);

    void setLayoutListener(LayoutListener listener);

    void setOnAddViewListener(OnAddViewListener onAddViewListener);

    void setLoadingChildrenLazy(boolean loadingLazyChildren);

    Optional<Integer> getSpecificItemTop(int item);

    Optional<Integer> getSpecificItemLeft(int item);


    /**
     * Called every time a child has been added and laid out by the layout.
     */
    interface OnAddViewListener
    {
        void onAddView(View view);
    }

    /**
     * onLayoutFilled follows a complete fill. The other two callbacks fire when the item at
     * position 0 or at the last position is added.
     */
    interface LayoutListener
    {
        void onLayoutFilled();

        void onAddingFirstChild();

        void onAddingLastChild();
    }

    /**
     * Measures CachedWidth and CachedHeight
     *
     * @param widthSpec  the width specification
     * @param heightSpec the height specification
     */
    void measure(int widthSpec, int heightSpec);

    int getMeasuredWidth();

    int getMeasuredHeight();

    /**
     * This method must perform the positioning of all children.
     */
    void setViewRect(int left, int top, int right, int bottom, float externalHeight);

    Integer getViewIdByItemPosition(int position);

    Integer getViewPositionByItemId(int id);
}
