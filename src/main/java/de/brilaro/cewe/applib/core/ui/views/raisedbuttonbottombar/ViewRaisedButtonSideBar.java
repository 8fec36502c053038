/*
 * Side-bar form of the raised button bar that also shows a disclaimer and a total price. Each
 * constructor runs its own init after the base constructor has inflated the side bar layout, so
 * the extra views are looked up in mContent.
 */
package de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.brilaro.cewe.applib.core.R;

public class ViewRaisedButtonSideBar extends AbsViewRaisedButtonBar {
    private TextView mDisclaimerText;
    private TextView mTotalPrice;
    private ScrollView mScrollView;

    public ViewRaisedButtonSideBar(@NonNull Context context) {
        super(context);
        init();
    }

    public ViewRaisedButtonSideBar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ViewRaisedButtonSideBar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.raised_button_side_bar;
    }

    /**
     * Separate from the base class's private init, which has already run and done the inflating.
     */
    private void init() {
        mDisclaimerText = (TextView) mContent.findViewById(R.id.side_bar_disclaimer);
        mTotalPrice = (TextView) mContent.findViewById(R.id.side_bar_totalprice);
        mScrollView = (ScrollView) mContent.findViewById(R.id.side_bar_pricedetailscroll);
    }

    public void setDisclaimerText(CharSequence cs) {
        mDisclaimerText.setText(cs);
    }

    /**
     * Puts the listener on the disclaimer and the total price instead of the base price view,
     * which gets no listener from this method.
     */
    @Override
    public void setPriceViewClickListener(OnClickListener listener) {
        mDisclaimerText.setOnClickListener(listener);
        mTotalPrice.setOnClickListener(listener);
    }

    public void setTotalPrice(CharSequence totalPrice) {
        mTotalPrice.setText(totalPrice);
    }

    public void setTextColor(@ColorRes int colorRes) {
        mTotalPrice.setTextColor(getContext().getResources().getColor(colorRes));
        mDisclaimerText.setTextColor(getContext().getResources().getColor(colorRes));
        // Also colors the base price view with the same resource.
        setPriceViewTextColor(colorRes);
    }
}
