/*
 * Lists the typefaces of one font family, drawing each in its own typeface and labelling it with a
 * localized style name chosen from its weight and slant. The family comes from the second
 * constructor or from setFontFamily, and until then the adapter reports no items. getItem clamps
 * its index into range, while getView indexes the typeface list directly.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brilaro.wdg.FontFamily;
import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.ITypeface;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.wdg.android.AndroidTypeface;

public class AdapterTypeface extends BaseAdapter {

    private Context mContext;
    private FontFamily mFontFamily;


    /**
     * Leaves the family null, so getCount is 0 until setFontFamily receives a non-null family.
     */
    public AdapterTypeface(Context context) {
        mContext = context;
    }

    public AdapterTypeface(Context context, FontFamily fontFamily) {
        mContext = context;
        setFontFamily(fontFamily);
    }

    public void setFontFamily(FontFamily fontFamily) {
        // A null argument is ignored: the previous family stays in place and no refresh happens.
        if (fontFamily == null) return;
        mFontFamily = fontFamily;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (mFontFamily == null) {
            return 0;
        } else {
            return mFontFamily.getTypefaces().size();
        }
    }

    @Override
    public ITypeface getItem(int i) {
        if (mFontFamily == null) {
            return null;
        }
        // clamp to the last typeface of the family
        int pos = Math.min(i, mFontFamily.getTypefaces().size() - 1);
        return mFontFamily.getTypefaces().get(pos);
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
        ViewTypeface view_tf;
        if (view == null) {
            view_tf = new ViewTypeface(mContext);
        } else {
            view_tf = (ViewTypeface)view;
        }
        // Unlike getItem, the position is not clamped here, so it must be below getCount.
        view_tf.setFontTypeface(mFontFamily.getTypefaces().get(position));

        return view_tf;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    class ViewTypeface extends TextView {

        public ViewTypeface(Context context) {
            super(context);
            init(context);
        }

        public ViewTypeface(Context context, ITypeface typeface) {
            super(context);
            init(context);
            setFontTypeface(typeface);
        }

        private void init(Context context) {
            int i = UIProperties.GetPadding();
            setPadding(0, i, 0, i);
            setTextColor(0xFF000000);
            // 16 on smartphones and 20 otherwise, in the default scaled unit of
            // setTextSize(float).
            float f = (UIProperties.IsScreenSmarphone()) ? 16.0f : 20.0f;
            setTextSize(f);
        }

        public void setFontTypeface(ITypeface typeface) {
            // Each row is rendered in the typeface it names, and its label is chosen from that
            // typeface's style below.
            setTypeface(AndroidTypeface.getDelegate(typeface));

            FontStyle fs = typeface.getFontStyle();
            // Normal weight and lighter weights get the regular labels; weights above normal
            // get the bold labels.
            if (fs.getWeight().getValue() <= FontStyle.Weight.NORMAL_WEIGHT.getValue()) {
                if (fs.getSlant() == FontStyle.Slant.UPRIGHT_SLANT) {
                    setText(TextRes.from(R.string.typeface_regular).getText(mContext));
                } else {
                    setText(TextRes.from(R.string.typeface_italic).getText(mContext));
                }
            } else if (fs.getWeight().getValue() > FontStyle.Weight.NORMAL_WEIGHT.getValue()) {
                if (fs.getSlant() == FontStyle.Slant.UPRIGHT_SLANT) {
                    setText(TextRes.from(R.string.typeface_bold).getText(mContext));
                } else {
                    setText(TextRes.from(R.string.typeface_bold_italic).getText(mContext));
                }
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Only delegates to TextView's measuring, so the view measures like a plain TextView.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }



}
