/*
 * Shows one cart project as a row: its title on the left and, when the model has one, its
 * formatted total price on the right. The constructor builds both text views once. setModel then
 * fills them, and it can be called again to reuse the row for another project. The price view gets
 * its id before the title is laid out, so the title can be anchored to the left of it.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.cart;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelProject;

public class ViewOrderProject extends RelativeLayout {

    private ModelProject mModel;
    /**
     * Counter for view ids. Each row starts at 1234, so the price view gets 1234 and the title
     * gets 1235. The ids are unique only within this row.
     */
    private int         mNid  = 1234;
    private TextView    mTitle;
    private TextView    mTotalPrice;
    private TextView    mDescription;
    private boolean     mShowQuantity = true;

    public ViewOrderProject(Context context) {
        super(context);

        // Tablets get double the margin; the bottom padding stays zero so stacked rows sit close
        // together.
        int margin;
        if (UIProperties.IsScreenTablet())
            margin = UIProperties.GetMargin() * 2;
        else
            margin = UIProperties.GetMargin();
        setPadding(margin, margin, margin, 0);

        mTotalPrice = new TextView(getContext());
        mTotalPrice.setId(nid());
        mTotalPrice.setSingleLine(true);
        mTotalPrice.setSelected(true);
        mTotalPrice.setTextSize(16);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        addView(mTotalPrice, lp);
        // The price stays hidden until setModel supplies a non-null total.
        mTotalPrice.setVisibility(View.GONE);

        mTitle = new TextView(getContext());
        mTitle.setId(nid());
        mTitle.setSelected(true);
        mTitle.setEllipsize(TextUtils.TruncateAt.END);

        mTitle.setTextSize(16);

        lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // The title's right edge is bounded by the price's left edge, so a long title cannot run
        // under the price.
        lp.addRule(RelativeLayout.LEFT_OF, mTotalPrice.getId());
        addView(mTitle, lp);

    }

    /**
     * This flag is read only inside setModel, so it must be set before setModel to affect the
     * title.
     */
    public void setShowQuantity(boolean showQuantity) {
        mShowQuantity = showQuantity;
    }

    private int nid() {
        return mNid++;
    }




    /**
     * When both the flag and the model allow it, the quantity is prefixed with a multiplication
     * sign: quantity 3 and title "Album" give "3× Album". A null total hides the price again,
     * which matters when the row is reused.
     */
    public void setModel(final ModelProject m) {
        mModel = m;
        if (mShowQuantity && mModel.quantityShouldBeShown()) {
            mTitle.setText(m.getQuantity() + "\u00D7 " + m.getTitle());
        } else {
            mTitle.setText(m.getTitle());
        }
        if (m.getTotalPriceMoney() != null) {
            mTotalPrice.setText(Formatter.formatMoney(getContext(),m.getTotalPriceMoney()));
            mTotalPrice.setVisibility(View.VISIBLE);
        } else {
            mTotalPrice.setVisibility(View.GONE);
        }
    }

    public ModelProject getModel() {
        return mModel;
    }
}
