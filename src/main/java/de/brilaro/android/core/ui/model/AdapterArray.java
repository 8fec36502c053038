/*
 * Supplies list and spinner rows from a list of items, and can place a thin separator row between
 * each pair of neighbouring items. getCount, getItem and getView share one row-to-item mapping:
 * with separators on, even rows hold the item at position/2 and odd rows hold separators. An item
 * that implements IViewable builds its own view, which then gets the adapter's text color, icon
 * and separator settings. Any other item is shown in a TextView styled from the adapter's fields
 * and filled by setText, and every item row then passes through the prepareView hook.
 */
package de.brilaro.android.core.ui.model;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.annotation.ColorRes;

import de.brilaro.android.core.api.API;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.utils.WDYViewCompat;

import java.util.ArrayList;
import java.util.List;

public class AdapterArray<Type> extends AbsListAdapter implements SpinnerAdapter
{


    /**
     * the array holding the visual information
     */
    protected List<Type> mArray;

    /**
     * the context
     */
    protected Context mContext;

    /**
     * the prefered text color for the labels
     */

    protected int mTextColor = Color.BLACK;

    protected Typeface mTextTypeface = Typeface.DEFAULT;

    /**
     * Passed to TextView.setTextSize(float), which reads it in scaled pixels, so the default is
     * 18sp.
     */
    protected float mTextSize = 18;
    /**
     * init fills the four padding fields with 16dp horizontally and 10dp vertically, converted to
     * pixels. They are applied only when a new TextView row is created.
     */
    private int mPaddingRight;
    private int mPaddingLeft;
    private int mPaddingBottom;
    private int mPaddingTop;
    /**
     * Gravity for new TextView rows; it replaces the CENTER gravity that getView sets just before
     * it.
     */
    private int mTextGravity = Gravity.CENTER;
    /**
     * When set, each new TextView row gets its own drawable made from this one's constant state,
     * so rows do not share a single drawable instance or its state.
     */
    private Drawable mItemBackgroundDrawable;

    /**
     * Default separator color as a packed ARGB int, used by separator rows and by item views that
     * implement IViewWithSeparator.
     */
    private int mSeparatorColor = -11776948;

    /**
     * Add the separator if true
     */
    private boolean mEnabledSeparator = false;

    /**
     * Handed to IViewWithIcon item views on every getView call; -1 is passed on as it is until
     * setIconColorRes replaces it.
     */
    @ColorRes
    private int mIconColorRes = -1;

    /**
     * Icon size in pixels, 18dp by default.
     */
    private int mIconSize = UIProperties.dipToPix(18f);

    /**
     * Starts with an empty list owned by the adapter.
     */
    public AdapterArray(Context context)
    {
        mContext = context;
        mArray = new ArrayList<Type>();
        init();

    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes to it show up in the rows; a
     * null list makes getCount return 0.
     */
    public AdapterArray(Context context, List<Type> array)
    {
        mContext = context;
        mArray = array;
        init();
    }

    /**
     * Copies the array into a new list, so later changes to the array are not seen.
     */
    public AdapterArray(Context context, Type[] array)
    {
        mContext = context;
        mArray = new ArrayList<Type>(array.length);
        for (int i = 0; i < array.length; i++) {
            mArray.add(array[i]);
        }
        init();

    }

    /**
     * Every constructor calls this to give the padding fields their dp-based defaults; setPadding
     * overrides them later.
     */
    private void init()
    {
        mPaddingLeft = mPaddingRight = UIProperties.dipToPix(16f);
        mPaddingTop = mPaddingBottom = UIProperties.dipToPix(10f);
    }

    @Override
    public boolean isItemExpandable(int position)
    {
        return false;
    }

    @Override
    public boolean expandContractItem(int position)
    {
        return false;
    }

    @Override
    public View getViewInThread(int position, View convertView, ViewGroup parent)
    {
        return getView(position, convertView, parent);
    }

    @Override
    public int getCount()
    {
        if (mArray == null) {
            return 0;
        } else if (mEnabledSeparator && mArray.isEmpty()) {
            return 0;
        } else {
            // With separators on, n items give 2n-1 rows, with no separator at either end. For
            // example, 3 items give 5 rows: items at 0, 2 and 4, separators at 1 and 3. The empty
            // check above keeps an empty list from giving -1.
            return mEnabledSeparator ? (mArray.size() * 2 - 1) : mArray.size();
        }
    }


    @Override
    public Type getItem(int position)
    {
        if (mArray == null) {
            return null;
        } else {
            // With separators on, a separator row maps to the item before it, e.g. row 3 gives
            // item 1.
            return mArray.get(mEnabledSeparator ? (position / 2) : position);
        }
    }


    @Override
    public long getItemId(int position)
    {
        // The row position serves as the id, so ids move when rows are inserted or removed.
        return position;
    }


    @Override
    public int getItemViewType(int position)
    {
        // Even positions get type 0 and odd positions type 1, so with separators on, separator
        // views are recycled only into separator rows and item views only into item rows.
        return position % 2;
    }


    @Override
    public int getViewTypeCount()
    {
        return 2;

    }

    /**
     * Reuses the recycled view if one is given; otherwise it creates a ViewSeparator with a
     * generated id. In both cases the current separator color is applied.
     */
    public View getViewSeparator(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null) {
            convertView = new ViewSeparator(mContext);
            convertView.setId(WDYViewCompat.generateViewId());
        }
        if (convertView instanceof IViewWithSeparator) {
            ((IViewWithSeparator) convertView).setSeparatorColor(this.mSeparatorColor);
        }
        return convertView;
    }

    @TargetApi(16)
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // with separators enabled, every odd position is a separator
        if (this.mEnabledSeparator && (position & 0x1) != 0) {
            return getViewSeparator(position, convertView, parent);
        }
        final Type listObject = mArray.get(mEnabledSeparator ? (position / 2) : position);
        if (listObject instanceof IViewable) {
            // The item builds or refreshes its own view from convertView, and the adapter's
            // styling is applied again on every call, unlike the TextView path below.
            View view = ((IViewable) listObject).getView(mContext, convertView);
            if (view instanceof IViewWithText) {
                ((IViewWithText) view).setTextColor(mTextColor);
            }
            if (view instanceof IViewWithIcon) {
                ((IViewWithIcon) view).setIconColorRes(this.mIconColorRes);
                ((IViewWithIcon) view).setIconSize(this.mIconSize);
            }
            if (view instanceof IViewWithSeparator) {
                ((IViewWithSeparator) view).setSeparatorColor(this.mSeparatorColor);
            }
            prepareView(view, listObject, position);
            return view;
        }
        TextView view;
        // Styling happens only for a newly created TextView. A recycled view keeps the settings it
        // was built with, so setter calls reach only rows created after them.
        if (convertView == null) {
            view = new TextView(mContext);
            if (mItemBackgroundDrawable != null) {
                if (API.getSdkVersion() >= 16) {
                    view.setBackground(mItemBackgroundDrawable.getConstantState().newDrawable());
                } else {
                    view.setBackgroundDrawable(mItemBackgroundDrawable.getConstantState().newDrawable());
                }
            }
            view.setGravity(Gravity.CENTER);
            view.setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
            view.setGravity(mTextGravity);
            view.setTextColor(mTextColor);
            view.setTypeface(mTextTypeface);
            view.setTextSize(mTextSize);
        } else {
            view = (TextView) convertView;
        }
        setText(listObject, view, position);

        prepareView(view, listObject, position);
        return view;
    }

    /**
     * The default label is the item's toString(); subclasses override this to format the label
     * differently.
     */
    protected void setText(final Type item, TextView txt, int position)
    {
        txt.setText(item.toString());
    }

    /**
     * Hook run for every item row after it is built; empty by default.
     */
    protected void prepareView(View v, final Type item, int position)
    {

    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        // A spinner's dropdown list uses the same rows as the closed view.
        return getView(position, convertView, parent);
    }

    public void setArray(List<Type> list)
    {
        // Stores the list itself, not a copy, and then notifies observers.
        mArray = list;
        notifyDataSetChanged();
    }

    public void setArray(Type[] list)
    {
        // Copies the array into a new list before notifying.
        mArray = new ArrayList<>(list.length);
        for (int i = 0; i < list.length; i++) {
            mArray.add(list[i]);
        }

        notifyDataSetChanged();
    }

    public List<Type> getArray()
    {
        return mArray;
    }

    public int indexOf(Type item)
    {

        // Returns the index in the item list, not the row position; with separators on, the item's
        // row is twice this index.
        return mArray.indexOf(item);
    }

    public boolean contains(final Type i)
    {
        if (mArray == null) {
            return false;
        }

        return mArray.contains(i);
    }

    public void setIconColorRes(final @ColorRes int colorRes)
    {
        this.mIconColorRes = colorRes;
    }

    public void setIconSize(int iconSize)
    {
        this.mIconSize = iconSize;
    }

    /**
     * The style setters do not notify observers; they affect only rows built afterwards.
     */
    public void setTextColor(int color)
    {
        mTextColor = color;
    }

    public void setTypeface(Typeface tex)
    {
        mTextTypeface = tex;
    }

    public void setTextSize(float size)
    {
        mTextSize = size;
    }

    public void setSeparatorColor(int color)
    {
        mSeparatorColor = color;
    }

    public void setPadding(int left, int top, int right, int bottom)
    {
        mPaddingLeft = left;
        mPaddingTop = top;
        mPaddingRight = right;
        mPaddingBottom = bottom;
    }

    public void setEnabledSeparator(boolean enabledSeparator)
    {
        // Does not notify observers, even though it changes getCount and the row-to-item mapping.
        this.mEnabledSeparator = enabledSeparator;
    }

    public void setTextGravity(int textGravity)
    {
        mTextGravity = textGravity;
    }

    public void setItemBackgroundDrawable(Drawable drawable)
    {
        mItemBackgroundDrawable = drawable;
    }

    /**
     * Separator row drawn as a plain view filled with the separator color.
     */
    private class ViewSeparator extends View implements IViewWithSeparator
    {
        public ViewSeparator(Context context)
        {
            super(context);
            setBackgroundColor(mSeparatorColor);
        }

        @Override
        public void setSeparatorColor(int color)
        {
            setBackgroundColor(color);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            int specW = MeasureSpec.getMode(widthMeasureSpec);
            // the separator always has a fixed height of 2 pixels
            int pixH = 2;
            // Width follows the parent only for an EXACTLY spec; for AT_MOST or UNSPECIFIED it
            // falls back to 50 pixels.
            int viewW = (specW != MeasureSpec.UNSPECIFIED && specW != MeasureSpec.AT_MOST) ? MeasureSpec.getSize(widthMeasureSpec) : 50;

            setMeasuredDimension(viewW, pixH);
        }
    }

}
