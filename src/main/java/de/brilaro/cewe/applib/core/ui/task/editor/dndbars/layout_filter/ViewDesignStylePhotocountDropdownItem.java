/*
 * Spinner row for a photo count. It inflates its own layout, binds the text view, and on
 * setEnabled also colors the text black when enabled or gray when disabled.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.brilaro.cewe.applib.core.R;

public class ViewDesignStylePhotocountDropdownItem extends FrameLayout {

    @BindView(R.id.spinner_adapter_photocount_item_text)
    TextView mText;
    ViewGroup mMainLayout;

    public ViewDesignStylePhotocountDropdownItem(@NonNull Context context) {

        super(context);
        // Inflated without a parent, added to this frame, and then searched for the bound
        // TextView.
        mMainLayout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.spinner_adapter_photocount_item, null);
        addView(mMainLayout);
        ButterKnife.bind(this, mMainLayout);
    }

    public void setText(String text) {

        mText.setText(text);
    }

    public TextView getText() {

        return mText;
    }

    @Override
    public void setEnabled(boolean enabled) {

        // The enabled state is also passed to the inner TextView, along with the text color.
        super.setEnabled(enabled);
        mText.setEnabled(enabled);
        if (enabled) {
            mText.setTextColor(getContext().getResources().getColor(R.color.textBlack));
        } else {
            mText.setTextColor(getContext().getResources().getColor(R.color.textGray));
        }
    }
}
