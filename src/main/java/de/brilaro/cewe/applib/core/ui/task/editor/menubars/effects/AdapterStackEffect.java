/*
 * Supplies the rows of a vertical list of applied effect settings. Each row is a StackEffectItem
 * showing a number and the localized title that EffectsFactory.getStrEffect derives from the row's
 * filter id, with one row drawn as selected. Callers replace the data with setList and move the
 * highlight with setSelectedItem, and both notify observers so visible rows are rebuilt. Recycled
 * rows are reused by casting convertView, which works because the adapter reports a single view
 * type and only ever returns StackEffectItem.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.menubars.effects;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilaro.wdg.filter.FilterSettings;

import de.brilaro.android.core.ui.UIProperties;

import java.util.ArrayList;
import java.util.List;

public class AdapterStackEffect extends BaseAdapter {

    private Context mContext;
    private List<FilterSettings> mListEffects;
    /**
     * Index of the highlighted row; it starts at 0, so the first row is highlighted until
     * setSelectedItem is called, and -1 or an out-of-range value highlights no row.
     */
    private int mSelectedPosition;

    public AdapterStackEffect(Context ctx) {
        mContext = ctx;
        mListEffects = new ArrayList<>();
    }

    public void setList(List<FilterSettings> listEffects) {
        // The caller's list is kept by reference, not copied, so later edits to it show up only
        // after the next notification.
        mListEffects = listEffects;
        notifyDataSetChanged();
    }

    public void setSelectedItem(int position) {
        mSelectedPosition = position;
        // Invalidating makes observers rebuild every visible row, so the old highlight is cleared
        // and the new one drawn.
        notifyDataSetInvalidated();
    }


    @Override
    public int getCount() {
        return mListEffects.size();
    }

    @Override
    public FilterSettings getItem(int position) {
        return mListEffects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable once setList swaps the data.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // A single view type is what makes the cast of convertView in getView valid.
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StackEffectItem effectItem;
        if (convertView == null) {
            effectItem = new StackEffectItem(mContext);
        } else {
            // Reused rows always come from this adapter, so they are always StackEffectItem
            // instances.
            effectItem = (StackEffectItem) convertView;
        }
        // entries are numbered from the bottom of the stack upwards
        effectItem.setText((getCount() - position) + ". " + EffectsFactory.getStrEffect(mContext.getResources(), getItem(position).filterId().get()));
        // With three entries, position 0 is labelled "3. " and position 2 is labelled "1. ".
        // Selection compares the position only, so the highlight stays on the same index after the
        // data changes.
        effectItem.setSelected(position == mSelectedPosition);

        return effectItem;
    }

    /**
     * Row view made of a 1-pixel divider above a padded text label; it restyles the label for the
     * selected state and swaps the background while pressed.
     */
    class StackEffectItem extends LinearLayout {

        private static final int COLOR_BACKGROUND = 0xFF000000;
        private static final int COLOR_LINE = 0xFF393C3F;
        private static final int COLOR_TEXT = 0xFFFFFFFF;
        private static final int COLOR_TEXT_SELECTED = 0xFF32A4CE;

        private TextView mText;
        private View mViewLine;

        public StackEffectItem(Context ctx) {
            super(ctx);
            setOrientation(LinearLayout.VERTICAL);

            int padding = UIProperties.GetPadding();

            mViewLine = new View(ctx);
            mViewLine.setBackgroundColor(COLOR_LINE);
            // A height of 1 makes the divider a hairline across the full row width.
            addView(mViewLine, new LayoutParams(LayoutParams.MATCH_PARENT, 1));

            mText = new TextView(ctx);
            mText.setMinimumHeight(UIProperties.GetMinSize());
            mText.setGravity(Gravity.CENTER_VERTICAL);
            mText.setPadding(padding, padding, padding, padding);
            addView(mText);
        }

        public void setText(String text) {
            mText.setText(text);
        }

        /**
         * Selected rows get the accent text colour and bold type; unselected rows get white text
         * in normal weight.
         */
        @Override
        public void setSelected(boolean selected) {
            super.setSelected(selected);
            if (selected) {
                mText.setTextColor(COLOR_TEXT_SELECTED);
                mText.setTypeface(null, Typeface.BOLD);
            } else {
                mText.setTextColor(COLOR_TEXT);
                mText.setTypeface(null, Typeface.NORMAL);
            }
        }

        /**
         * While pressed, the row fills with the accent colour and the text turns white. On release
         * the background turns black and the text colour is recomputed from isSelected(), so a
         * selected row keeps its accent after being tapped.
         */
        @Override
        public void setPressed(boolean pressed) {
            super.setPressed(pressed);
            if (pressed) {
                setBackgroundColor(COLOR_TEXT_SELECTED);
                mText.setTextColor(COLOR_TEXT);
            } else {
                setBackgroundColor(COLOR_BACKGROUND);
                if (isSelected()) {
                    mText.setTextColor(COLOR_TEXT_SELECTED);
                } else {
                    mText.setTextColor(COLOR_TEXT);
                }
            }
        }

    }
}
