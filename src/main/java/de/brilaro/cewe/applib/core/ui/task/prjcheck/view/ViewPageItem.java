/*
 * A list row that inflates its layout into itself and binds three child views with ButterKnife. It
 * exposes setters for a variable number of description lines, a subtitle and a bar. addDescription
 * only appends, so a reused row keeps its old lines until clearDescriptions is called.
 */
package de.brilaro.cewe.applib.core.ui.task.prjcheck.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;

public class ViewPageItem extends FrameLayout {

    @BindView(R.id.page_item_descriptions_layout)
    protected LinearLayout mDescriptionsView;

    @BindView(R.id.page_item_subtitle)
    protected TextView mSubtitleView;

    @BindView(R.id.page_item_bar)
    protected View mBarView;

    public ViewPageItem(Context context) {
        this(context, null);
    }

    public ViewPageItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewPageItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing this as the parent attaches the inflated layout to this FrameLayout. The bind
        // call must follow, or the annotated fields stay null.
        View root = inflater.inflate(R.layout.project_check_page_item, this);
        ButterKnife.bind(this, root);
        setBackgroundResource(R.drawable.list_item_background);

    }

    public void clearDescriptions() {
        mDescriptionsView.removeAllViews();
    }

    public void addDescription(CharSequence description) {
        AppCompatTextView view = new AppCompatTextView(getContext());
        view.setTextAppearance(getContext(), R.style.TextAppearance_ListItem_Primary);
        view.setText(description);
        // The 6 dp bottom padding is converted to pixels and separates stacked description lines.
        view.setPadding(0,0,0, UIProperties.dipToPix(6));
        // Each line fills the row's width and is only as tall as its text.
        mDescriptionsView.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setSubtitle(CharSequence subtitle) {
        mSubtitleView.setText(subtitle);
    }

    public void setSubtitleVisible(boolean visible) {
        mSubtitleView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setBarVisible(boolean visible) {
        // INVISIBLE keeps the bar's space in the layout, while a hidden subtitle uses GONE and
        // gives up its space.
        mBarView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
}
