/*
 * Voucher code panel of the cart. Adding a code appends it to the coupon list in the cart
 * properties and tells the listener. setPrice rebuilds one row per stored code from that same
 * list, so a new code appears only after setPrice is called again. The delete button only reports
 * the code to the listener; this view never removes codes from the properties.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart.couponDelivery;

import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.cewe.xtci.model.Coupon;
import de.brilaro.cewe.xtci.model.CouponCampaign;
import de.brilaro.cewe.xtci.model.CouponData;
import de.brilaro.core.i18n.Money;

/**
 * Voucher codes of the cart: a field to redeem a code and the redeemed codes with their refund
 * and a remove button. Codes are kept in the cart properties; the order server checks them when
 * the cart is calculated.
 */
public class ViewControllerCoupon extends LinearLayout {

	/**
	 * Told when the cart's codes changed.
	 */
	public interface IViewCoupon {
		void onChangeCoupon();

		void onDeleteCoupon(String code);
	}

	private final UIController mController;
	private final LinearLayout mCodes;
	/**
	 * May stay null; every notification checks it first.
	 */
	private IViewCoupon mListener;

	public ViewControllerCoupon(UIController controller) {
		super(controller.getContext());
		mController = controller;
		setOrientation(VERTICAL);
		int pad = UIProperties.GetPadding();

		LinearLayout entry = new LinearLayout(getContext());
		entry.setOrientation(HORIZONTAL);
		final EditText code = new EditText(getContext());
		code.setHint(R.string.coupon_code_hint);
		code.setSingleLine();
		code.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		entry.addView(code, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		Button add = new Button(getContext());
		add.setText(R.string.coupon_add);
		add.setOnClickListener(v -> {
			// Surrounding spaces are dropped, and a blank entry is ignored and leaves the field's
			// text as it is.
			String text = code.getText().toString().trim();
			if (!text.isEmpty()) {
				addCode(text);
				code.setText("");
			}
		});
		entry.addView(add, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(entry, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		mCodes = new LinearLayout(getContext());
		mCodes.setOrientation(VERTICAL);
		mCodes.setPadding(0, pad / 2, 0, 0);
		addView(mCodes, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setListener(IViewCoupon listener) {
		mListener = listener;
	}

	private CEWECartProperties properties() {
		return mController.getCEWE().getModule(CWMCart.class).getProperties();
	}

	private void addCode(String code) {
		CEWECartProperties p = properties();
		// Works on a copy and stores the new list back, so the properties receive a new list
		// object rather than a change in place.
		ArrayList<CouponData> coupons = p.getCouponData() == null ? new ArrayList<>() : new ArrayList<>(p.getCouponData());
		for (CouponData c : coupons) {
			// Codes compare case-insensitively: "abc" is ignored when "ABC" is stored, and the
			// listener is not told.
			if (c.getCampaign() != null && code.equalsIgnoreCase(c.getCampaign().getCode())) {
				return;
			}
		}
		coupons.add(new CouponData(new Coupon(), new CouponCampaign(0, code)));
		p.setCouponData(coupons);
		if (mListener != null) {
			mListener.onChangeCoupon();
		}
	}

	/**
	 * Shows the redeemed codes with their refund (by code).
	 */
	public void setPrice(Map<String, Money> refundByCode) {
		// All rows are rebuilt from the properties on each call.
		mCodes.removeAllViews();
		CEWECartProperties p = properties();
		if (p.getCouponData() == null) {
			return;
		}
		for (CouponData c : p.getCouponData()) {
			if (c.getCampaign() == null) {
				continue;
			}
			final String code = c.getCampaign().getCode();
			LinearLayout row = new LinearLayout(getContext());
			row.setOrientation(HORIZONTAL);
			TextView label = new TextView(getContext());
			// The lookup uses the stored code exactly as written. A missing entry or a null map
			// shows the code without an amount.
			Money refund = refundByCode == null ? null : refundByCode.get(code);
			label.setText(refund == null ? code : code + "  " + Formatter.formatMoney(getContext(), refund));
			row.addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			Button delete = new Button(getContext());
			delete.setText(R.string.coupon_delete);
			delete.setOnClickListener(v -> {
				if (mListener != null) {
					// Reports the code only; removing it is left to the listener.
					mListener.onDeleteCoupon(code);
				}
			});
			row.addView(delete, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			mCodes.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}
}
