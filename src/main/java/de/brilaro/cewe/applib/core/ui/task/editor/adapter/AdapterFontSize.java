/*
 * Offers a scrolling list of integer font sizes, each shown as a centered black number. Positions
 * map onto sizes by adding mSizeStart, both in getItem and in getView.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;

public class AdapterFontSize extends BaseAdapter {

    private Context mContext;
    private int mSizeStart = 6;
    private int mSizeEnd = 999;

    public AdapterFontSize(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        // 999 − 6 = 993 items, so positions 0 to 992 cover sizes 6 to 998; mSizeEnd itself is
        // never listed.
        return (mSizeEnd-mSizeStart);
    }

    @Override
    public Object getItem(int i) {
        // Returns a boxed Integer size; for example, position 4 gives 10.
        return (i+mSizeStart);
    }

    public int getSizeStart() {
        return mSizeStart;
    }

    public int getSizeEnd() {
        return mSizeEnd;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewFontSize view_b;
        if (view == null) {
            view_b = new ViewFontSize(mContext);
        } else {
            view_b = (ViewFontSize)view;
        }
        view_b.setFontSize(position+mSizeStart);

        return view_b;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }


    class ViewFontSize extends TextView {

        public ViewFontSize(Context context) {
            super(context);
            init(context);
        }

        public ViewFontSize(Context context, int fontSize) {
            super(context);
            init(context);
            setFontSize(fontSize);
        }

        private void init(Context context) {
            int iPadLR = UIProperties.dipToPix(14.0f);
            int iPadTB = UIProperties.dipToPix(9.0f);
            setPadding(iPadLR, iPadTB, iPadLR, iPadTB);
            // The text size depends on the screen class: 16 on smartphones and 20 otherwise, in
            // the default scaled unit of setTextSize(float).
            float f = (UIProperties.IsScreenSmarphone()) ? 16.0f : 20.0f;
            setTextSize(f);
            setGravity(Gravity.CENTER);
            setTextColor(0xFF000000);
        }

        public void setFontSize(int size) {
            setText(""+size);
        }
    }
}
