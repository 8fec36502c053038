/*
 * Shows the cart subtotal panel: a light-backed row with the formatted price on the right and, on
 * the left, a bold subtotal title above a price disclaimer whose link reports taps to the
 * registered Callbacks. setModel computes the shown amount by pairing the two static fee helpers,
 * which price the delivery type and every allowed shipment method through the article provider and
 * keep the cheapest method. setPrice bypasses that arithmetic and shows a given amount directly.
 * Callbacks may be passed at construction or set later; the link handler reads the current one on
 * each tap.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import android.graphics.Typeface;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.utils.UtilSpanned;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.ShipmentMethod;
import de.brilaro.core.i18n.Money;
import de.brilaro.shoppingcart.CostType;

import java.util.Set;

public class ViewTotal extends LinearLayout {

  private TextView mTvPrice;
  private Callbacks mCallbacks;

  /**
   * Delegates to the layout constructor first and only then stores the callbacks, which works
   * because the link lambda reads mCallbacks at click time, not at build time.
   */
  public ViewTotal(UIController ctrl, Callbacks callbacks, float textSize, float textSizeLink) {
    this(ctrl, textSize, textSizeLink);
    mCallbacks = callbacks;
  }

  public ViewTotal(UIController ctrl, float textSize, float textSizeLink) {
    super(ctrl.getContext());
    setOrientation(VERTICAL);

    // Horizontal and vertical inner padding of the panel, converted from dp to pixels.
    final int paddingLeft = UIProperties.dipToPix(12);
    final int paddingVert = UIProperties.dipToPix(24);

    RelativeLayout relativeLayout = new RelativeLayout(ctrl.getContext());
    relativeLayout.setBackgroundColor(getContext().getResources().getColor(R.color.light_background));
    addView(relativeLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    relativeLayout.setPadding(paddingLeft, paddingVert, paddingLeft, paddingVert);

    mTvPrice = new AppCompatTextView(getContext());
    mTvPrice.setGravity(Gravity.RIGHT);
    mTvPrice.setTextAppearance(getContext(), R.style.TextAppearance_SmallerMedium);
    mTvPrice.setId(555);
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    relativeLayout.addView(mTvPrice, params);

    LinearLayout linearLayout = new LinearLayout(getContext());
    linearLayout.setOrientation(VERTICAL);

    TextView title = new AppCompatTextView(getContext());
    title.setTextAppearance(getContext(), R.style.TextAppearance_SmallerMedium);
    title.setTypeface(null, Typeface.BOLD);
    title.setGravity(Gravity.LEFT);
    title.setText(getContext().getResources().getString(R.string.cart_compact_subtotal));
    LinearLayout.LayoutParams paramsLL = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    paramsLL.setMargins(0, 0, 0, UIProperties.dipToPix(20));
    linearLayout.addView(title, paramsLL);

    TextView tv = new AppCompatTextView(getContext());
    tv.setTextAppearance(getContext(), R.style.TextAppearance_Small);
    // LinkMovementMethod makes the link spans produced below react to taps; the link color is then
    // set to the plain text color so the link does not stand out by color.
    tv.setMovementMethod(LinkMovementMethod.getInstance());
    tv.setLinkTextColor(tv.getCurrentTextColor());
    tv.setGravity(Gravity.LEFT);
    linearLayout.addView(tv);
    // The text column is pinned to the left and centered vertically, while the price stays on the
    // right edge of the same RelativeLayout.
    RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    params1.addRule(RelativeLayout.CENTER_VERTICAL);
    relativeLayout.addView(linearLayout, params1);

    String priceDisclaimer = PriceDisclaimer.getPriceDisclaimer(ctrl, PriceDisclaimer.DisclaimerType.CART, false);
    // The break tag separates the disclaimer from the appended checkout notice in the marked-up
    // text.
    priceDisclaimer += "<br/>";

    // A tap on the link does nothing while no callbacks are set.
    tv.setText(UtilSpanned.asClickableLinkText(priceDisclaimer + getContext().getResources().getString(R.string.ec_total_price_at_checkout), () -> {
      if (mCallbacks != null) {
        mCallbacks.onClickShippingCosts(ViewTotal.this);
      }
    }, null));

  }

  /**
   * Replaces any callbacks given to the constructor; null turns the link tap into a no-op.
   */
  public void setCallbacks(Callbacks callbacks) {
    mCallbacks = callbacks;
  }

  public void setModel(CWResources resources, ModelCart modelCart) {
    Money total = modelCart.getTotal();
    // Null when no shipment methods are allowed or a fee lookup fails; the total is then only
    // reduced by the step below.
    Money deliveryTypeCostsToSubtract = getDeliveryTypeCostsToSubtract(resources, modelCart);
    if (total != null && deliveryTypeCostsToSubtract != null) {
      total = total.subtract(deliveryTypeCostsToSubtract);
    }
    // The displayed price is the cart total with the delivery-type surcharge removed and then the
    // cheapest shipping option's cost removed as well, so it shows a subtotal without shipping. A
    // total not yet available leaves the price as it is.
    if (total != null) {
      // Worked example: total 50.00, delivery-type fee 9.90, cheapest method 7.90, calculated
      // shipping 9.90; the first step gives 48.00, the helper returns 9.90 + 7.90 − 9.90 = 7.90,
      // and 40.10 is shown.
      mTvPrice.setText("" + Formatter.formatMoney(getContext(), total.subtract(getLowestShippingCostOfCart(resources, modelCart))));
    }
  }

  /**
   * Shows the amount as given, with none of the shipping deductions setModel applies.
   */
  public void setPrice(Money money) {
    mTvPrice.setText(String.format("%s", Formatter.formatMoney(getContext(), money)));
  }

  /**
   * Returns the delivery-type fee minus the cheapest allowed method's fee, both scaled by the
   * number of shipping groups, or null if no methods are allowed or either fee is unknown; e.g.
   * fee 4.95 and cheapest 3.95 with 2 groups gives 9.90 − 7.90 = 2.00.
   */
  public static Money getDeliveryTypeCostsToSubtract(CWResources resources, ModelCart modelCart) {
    Set<ShipmentMethod> allowedShippingMethods = modelCart.getAllowedShippingMethods();
    Money costOfDeliveryTypeCart = null;
    Money minShippingCost = null;

    if (allowedShippingMethods != null && !allowedShippingMethods.isEmpty()) {

      try {
        // A missing entity or a null along the provider chain leaves the delivery-type fee null,
        // which makes the method return null at the end.
        costOfDeliveryTypeCart = resources.getArticleProvider().getShipmentFees(modelCart.getDeliveryType(), resources.getArticleProvider().getInputSource().getId());
      } catch (EntityNotFoundException | NullPointerException e) {
        e.printStackTrace();
      }

      int numberOfShippingGroups = modelCart.getNumberOfShippingGroups();
      if (costOfDeliveryTypeCart != null) {
        // Scaling both fees by the group count keeps them comparable as cart-wide amounts.
        costOfDeliveryTypeCart = costOfDeliveryTypeCart.mul(numberOfShippingGroups);
      }

      for (ShipmentMethod item : allowedShippingMethods) {
        try {
          // The model method's string id is parsed to an int and mapped to the enum for the
          // lookup; a failed parse throws NumberFormatException, which the catch below does not
          // handle.
          Money tmp = resources.getArticleProvider().getShipmentFees(de.brilaro.cewe.xtci.enums.ShipmentMethod.fromId(Integer.valueOf(item.getId()).intValue()), modelCart.getDeliveryType(), resources.getArticleProvider().getInputSource().getId()).mul(numberOfShippingGroups);
          // Fees are compared by longValue(), the amount in cents; on a tie the method seen first
          // wins.
          if (minShippingCost == null || minShippingCost.longValue() > tmp.longValue()) {
            minShippingCost = tmp;
          }
        } catch (EntityNotFoundException | NullPointerException e) {
          // A method whose fee cannot be resolved is skipped instead of failing the whole search.
          continue;
        }
      }

      if (minShippingCost != null && costOfDeliveryTypeCart != null) {
        return costOfDeliveryTypeCart.subtract(minShippingCost);
      }
    }
    return null;
  }

  /**
   * Starts from the calculated cart's gross shipping cost and, when a cheapest allowed method is
   * found, adds its scaled fee and subtracts the scaled delivery-type fee if known; e.g. 9.90 +
   * 7.90 − 9.90 = 7.90.
   */
  public static Money getLowestShippingCostOfCart(CWResources resources, ModelCart modelCart) {

    Set<ShipmentMethod> allowedShippingMethods = modelCart.getAllowedShippingMethods();
    Money minShippingCost = null;
    Money costOfDeliveryTypeCart = null;


    // Read before any check, so with no allowed methods, or none whose fee resolves, this value is
    // returned unchanged.
    Money shippingCost = modelCart.getCalculatedCart().getCost(CostType.SHIPPING).getGross();

    if (allowedShippingMethods != null && !allowedShippingMethods.isEmpty()) {

      try {
        costOfDeliveryTypeCart = resources.getArticleProvider().getShipmentFees(modelCart.getDeliveryType(), resources.getArticleProvider().getInputSource().getId());
      } catch (EntityNotFoundException | NullPointerException e) {
        e.printStackTrace();
      }

      int numberOfShippingGroups = modelCart.getNumberOfShippingGroups();
      if (costOfDeliveryTypeCart != null) {
        costOfDeliveryTypeCart = costOfDeliveryTypeCart.mul(numberOfShippingGroups);
      }

      for (ShipmentMethod item : allowedShippingMethods) {
        try {
          Money tmp = resources.getArticleProvider().getShipmentFees(de.brilaro.cewe.xtci.enums.ShipmentMethod.fromId(Integer.valueOf(item.getId()).intValue()), modelCart.getDeliveryType(), resources.getArticleProvider().getInputSource().getId()).mul(numberOfShippingGroups);
          if (minShippingCost == null || minShippingCost.longValue() > tmp.longValue()) {
            minShippingCost = tmp;
          }
        } catch (EntityNotFoundException | NullPointerException e) {
          continue;
        }
      }
      if (minShippingCost != null) {
        shippingCost = shippingCost.add(minShippingCost);
        if (costOfDeliveryTypeCart != null) {
          shippingCost = shippingCost.subtract(costOfDeliveryTypeCart);
        }
      }
    }

    return shippingCost;
  }

  /**
   * Implemented by the host to react when the shipping-costs link in the disclaimer is tapped.
   */
  public interface Callbacks {
    void onClickShippingCosts(ViewTotal viewTotal);
  }


}
