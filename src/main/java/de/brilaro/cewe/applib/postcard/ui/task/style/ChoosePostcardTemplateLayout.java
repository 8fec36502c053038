/*
 * A vertical layout holding a header text and a scrolling template grid whose shape depends on
 * screen orientation. In landscape the header sits above a horizontal grid of two rows. In
 * portrait the header becomes the vertical grid's own header and the grid has one column.
 * setAdapter and setOnItemClickedListener forward to whichever list was built, and a bridge turns
 * the list's click handler into a standard AdapterView listener.
 */
package de.brilaro.cewe.applib.postcard.ui.task.style;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import de.brilaro.android.core.ui.mvw.modstate.MCSHClicked;
import de.brilaro.android.core.ui.mvw.widgets.MVW_BasicScrollList;
import de.brilaro.android.core.ui.mvw.widgets.MVW_GridHorzFixedSize;
import de.brilaro.android.core.ui.mvw.widgets.MVW_GridVertFixedSize;
import de.brilaro.cewe.applib.core.ui.views.HtmlTextView;
import de.brilaro.cewe.applib.postcard.R;

public class ChoosePostcardTemplateLayout extends LinearLayout {
    MVW_BasicScrollList mList;
    HtmlTextView  mHeader;

    public ChoosePostcardTemplateLayout(Context context) {
        super(context);

        setOrientation(VERTICAL);

        initLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    protected void initLayout() {
        // Removing all views first lets initLayout rebuild the header and list without duplicating
        // them.
        removeAllViews();

        mHeader = new HtmlTextView(getContext());
        mHeader.setText(R.string.style_picker_header_title);
        final int padding = getContext().getResources().getDimensionPixelSize(R.dimen.defaultPadding);
        mHeader.setPadding(padding, padding, padding, padding);
        mHeader.setGravity(Gravity.CENTER_HORIZONTAL);
        mHeader.setTextColor(getContext().getResources().getColor(R.color.fg_80));

        // Orientation is read only when the layout is built, so a later rotation changes nothing
        // unless initLayout runs again.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            addView(mHeader, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            MVW_GridHorzFixedSize l = new MVW_GridHorzFixedSize(getContext());
            l.setDesiredRowsCountAndAspectRatio(2, 1.5f);
            mList = l;
            addView(l);
        } else {
            MVW_GridVertFixedSize l = new MVW_GridVertFixedSize(getContext());
            mList = l;
            l.setViewHeader(mHeader);
            // One column with an aspect ratio of 2/3, about 0.667, against 1.5 for the landscape
            // rows.
            l.setDesiredColumnsCountAndAspectRatio(1, 2f / 3f);
            addView(l);
        }
    }

    /**
     * Any existing listener is cleared first, so repeated calls never stack handlers; a null
     * listener only clears and leaves children clickability unchanged.
     */
    public void setOnItemClickedListener(final AdapterView.OnItemClickListener onItemClickedListener) {
        if (mList.getClickedHandler() != null) {
            mList.getClickedHandler().clearListener();
        }

        if (onItemClickedListener == null) {
            return;
        }

        mList.setChildrenClickable(true);
        mList.getClickedHandler().registerListner(new MCSHClicked.MCSHClickedListener() {
            @Override
            public void onClicked(View v, int position) {
                // The AdapterView argument is null. The id comes from the adapter's getItemId,
                // which for TemplateAdapter equals the position.
                onItemClickedListener.onItemClick(null, v, position, mList.getAdapter().getItemId(position));
            }
        });
    }

    public void setAdapter(Adapter adapter) {
        mList.setAdapter(adapter);
    }

}
