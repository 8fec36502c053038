/*
 * Lists the font families of a FontManager and shows each family's name drawn in that family's
 * first typeface. Count, items and views all call getFontFamilies() each time instead of caching,
 * so the adapter follows the manager's current list.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brilaro.wdg.FontFamily;
import com.brilaro.wdg.FontManager;
import com.brilaro.wdg.ITypeface;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.wdg.android.AndroidTypeface;

public class AdapterFontFamily extends BaseAdapter {

    private Context mContext;
    private final FontManager mFontManager;


    public AdapterFontFamily(Context context, FontManager fontManager) {
        mContext = context;
        mFontManager = fontManager;
    }

    @Override
    public int getCount() {
        return mFontManager.getFontFamilies().size();
    }

    @Override
    public Object getItem(int i) {
        return mFontManager.getFontFamilies().get(i);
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
        ViewFontFamily view_ff;
        if (view == null) {
            view_ff = new ViewFontFamily(mContext);
        } else {
            view_ff = (ViewFontFamily)view;
        }
        // The position indexes the same list that getCount sized, so the list must not have shrunk
        // between the two calls.
        view_ff.setFontFamily(mFontManager.getFontFamilies().get(position));

        return view_ff;
    }



    @Override
    public int getViewTypeCount() {
        return 1;
    }


    /**
     * Black 20 dip text with vertical padding from UIProperties; the constructor with a family
     * also sets the label at once.
     */
    class ViewFontFamily extends TextView {

        public ViewFontFamily(Context context) {
            super(context);
            init(context);
        }

        public ViewFontFamily(Context context, FontFamily fontFamily) {
            super(context);
            init(context);
            setFontFamily(fontFamily);
        }

        private void init(Context context) {
            int i = UIProperties.GetPadding();
            setPadding(0,i,0,i);
            setTextColor(0xFF000000);
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
        }

        public void setFontFamily(FontFamily fontFamily) {
            // Takes the first entry of the family's typeface list as the preview, so each family
            // is expected to hold at least one typeface.
            setTypeface(AndroidTypeface.getDelegate((ITypeface) fontFamily.getTypefaces().get(0)));
            setText(fontFamily.getName());
        }
    }
}
