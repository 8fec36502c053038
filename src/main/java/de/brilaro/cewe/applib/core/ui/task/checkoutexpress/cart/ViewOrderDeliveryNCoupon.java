/*
 * Builds a display-only cart tile showing the refund-coupon amount taken from the order
 * calculations. The tile is always created, but it only gets content when the coupon's gross value
 * is nonzero: a thin light-gray separator, then a row with the coupon label on the left and the
 * formatted amount on the right. A private helper turns an earliest and a latest shipping date
 * into one date or a range string.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.cart;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.core.i18n.Money;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;
import de.brilaro.shoppingcart.CostType;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ViewOrderDeliveryNCoupon extends LinearLayout {

    public ViewOrderDeliveryNCoupon(Context context, CartOrderpartsCalculations orderCalculationsCEWE) {
        super(context);


        // The gross refund-coupon cost decides whether any child views are added below.
        Money money = orderCalculationsCEWE.getCost(CostType.REFUND_COUPON).getGross();

        setBackgroundResource(R.drawable.tile);
        setEnabled(false);
        setOrientation(LinearLayout.VERTICAL);

        int margin = UIProperties.GetMargin();
        LinearLayout.LayoutParams lpVertical = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpVertical.topMargin = margin;
        if (money.getValue()==0) lpVertical.bottomMargin = margin;

        // A zero coupon leaves the tile with no children, so nothing but its background shows.
        if (money.getValue()!=0) {
            View vSep = new View(context);
            vSep.setBackgroundColor(Color.LTGRAY);
            // The separator is one dip high, converted to pixels, with one margin above and below
            // it.
            LayoutParams lpSep1 = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UIProperties.dipToPix(1));
            lpSep1.topMargin = margin;
            lpSep1.bottomMargin = margin;
            addView(vSep, lpSep1);


            // A RelativeLayout lets the label and the price sit at opposite edges of a single
            // full-width row.
            RelativeLayout rlCost = new RelativeLayout(context);

            TextView lblCost = new TextView(context);
            lblCost.setText(R.string.cart_compact_coupon);
            RelativeLayout.LayoutParams lpCostLbl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lpCostLbl.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            // The label is inset only on the left and the price only on the right, so both keep
            // the same distance from the tile edges.
            lpCostLbl.setMargins(margin, 0, 0, 0);

            rlCost.addView(lblCost, lpCostLbl);

            TextView vPrice = new TextView(context);
            vPrice.setText(Formatter.formatMoney(context, money));
            RelativeLayout.LayoutParams lpPrice = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lpPrice.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            lpPrice.setMargins(0, 0, margin, 0);

            rlCost.addView(vPrice, lpPrice);


            LinearLayout.LayoutParams lpCost = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lpCost.bottomMargin = margin;
            addView(rlCost, lpCost);
        }
    }




    /**
     * Each non-null date is formatted with the default locale's date format. A null date stays
     * empty. Equal strings collapse to one value, so two times on the same day give just that day.
     * For example, earliest null and latest set gives " - " followed by the latest date.
     */
    private String getFormattedShippingTimes(Date dateShippingEarliest, Date dateShippingLatest) {
        String shippingEarliest = "";
        String shippingLatest = "";

        if (dateShippingEarliest!=null){
            shippingEarliest = SimpleDateFormat.getDateInstance().format(dateShippingEarliest);
        }

        if (dateShippingLatest!=null){
            shippingLatest = SimpleDateFormat.getDateInstance().format(dateShippingLatest);
        }

        if (shippingEarliest.equals(shippingLatest)) {
            return shippingEarliest;
        }

        return shippingEarliest + " - " + shippingLatest;
    }
}
