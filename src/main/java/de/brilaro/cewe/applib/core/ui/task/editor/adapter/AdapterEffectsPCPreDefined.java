/*
 * Backs a spinner of four predefined photo-correction choices. Each item is a string resource id,
 * and its position matches one of the EFFECT_ID_ constants. getView draws the closed spinner as
 * plain white text, and getDropDownView draws each list row centered on a dark background at a
 * fixed 48 dip height.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;

public class AdapterEffectsPCPreDefined extends ArrayAdapter<Integer> {

    public static final int EFFECT_ID_FIX_MANUAL = 0;
    public static final int EFFECT_ID_FIX        = 1;
    public static final int EFFECT_ID_FIX_DARK   = 2;
    public static final int EFFECT_ID_FIX_TINT   = 3;

    /**
     * Static, so all instances share this one array; each constructor call refills the same four
     * slots.
     */
    private static Integer[] mListPreDefined = new Integer[4];

    private static final int EFFECT_FIX       = R.string.pb_effect_fix_default;
    private static final int EFFECT_FIX_DARK  = R.string.pb_effect_fix_dark;
    private static final int EFFECT_FIX_TINT  = R.string.pb_effect_fix_tint;
    private static final int EFFECT_FIX_MANUAL = R.string.pb_effect_fix_manual;

    private static final int HEIGHT_DPI = 48;

    private final int mHeight;
    private Context mContext;

    public AdapterEffectsPCPreDefined(Context context, int textViewResourceId) {
        super(context, textViewResourceId, mListPreDefined);

        // Filled after super() has received the array reference; getCount and getItem read the
        // array directly, so the values filled here are what is shown.
        mListPreDefined[EFFECT_ID_FIX_MANUAL] = EFFECT_FIX_MANUAL;
        mListPreDefined[EFFECT_ID_FIX]        = EFFECT_FIX;
        mListPreDefined[EFFECT_ID_FIX_DARK]   = EFFECT_FIX_DARK;
        mListPreDefined[EFFECT_ID_FIX_TINT]   = EFFECT_FIX_TINT;


        mContext = context;
        mHeight = UIProperties.dipToPix(HEIGHT_DPI);
    }

    @Override
    public int getCount() {
        return mListPreDefined.length;
    }

    @Override
    public Integer getItem(int i) {
        return mListPreDefined[i];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        TextView tv = (TextView) convertView;
        if (tv == null) {
            tv = new TextView(mContext);
            tv.setTextColor(0xFFFFFFFF);
        }
        // getItem returns a boxed Integer, which unboxes to setText(int) and so loads the string
        // resource instead of printing the number.
        tv.setText(getItem(position));

        return tv;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        TextView tv = (TextView) convertView;
        // Styling is applied only to newly created rows; recycled rows keep it and only get
        // height, visibility and text reset below.
        if (tv == null) {
            tv = new TextView(mContext);

            tv.setTextColor(0xFFFFFFFF);
            tv.setMinHeight(mHeight);
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(18.0f);
            tv.setBackgroundColor(0xFF303030);
        }
        tv.setHeight(mHeight);
        tv.setVisibility(View.VISIBLE);
        tv.setText(getItem(position));

        // Called on every row bind, and hides the dropdown list's vertical scrollbar.
        parent.setVerticalScrollBarEnabled(false);

        return tv;
    }
}
