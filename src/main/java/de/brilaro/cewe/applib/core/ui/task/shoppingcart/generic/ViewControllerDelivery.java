/*
 * Radio list of delivery types for the cart. update rebuilds the buttons from the keys of the
 * given map, in the map's iteration order, and checks the one matching the delivery type in the
 * cart properties. When the user checks a button, the listener gets that type. Point-of-sales
 * delivery comes with no shipment method, and every other type comes with standard delivery.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart.generic;

import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Map;

import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelCart;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.ShipmentMethod;

/**
 * The delivery choices of the cart (mail, store pickup, ...), one radio button each; choosing one
 * tells the listener.
 */
public class ViewControllerDelivery extends LinearLayout {

	/**
	 * Told when the user chose another delivery.
	 */
	public interface IViewControllerDelivery {
		void onChangeDelivery(DeliveryType type, ShipmentMethod method);
	}

	private final UIController mController;
	private final ServicePermissions mServicePermissions;
	private final RadioGroup mGroup;
	private IViewControllerDelivery mListener;
	/**
	 * True while update rebuilds the group, so check changes made then are not reported as user
	 * choices.
	 */
	private boolean mUpdating;

	public ViewControllerDelivery(UIController controller, ServicePermissions servicePermissions) {
		super(controller.getContext());
		mController = controller;
		mServicePermissions = servicePermissions;
		setOrientation(VERTICAL);
		TextView title = new TextView(getContext());
		title.setText(R.string.delivery_title);
		addView(title);
		mGroup = new RadioGroup(getContext());
		addView(mGroup, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setListener(IViewControllerDelivery listener) {
		mListener = listener;
	}

	/**
	 * Shows the delivery types the cart can be sent with; the cart's current one is checked.
	 */
	public void update(Map<DeliveryType, ModelCart> availableModels) {
		mUpdating = true;
		try {
			mGroup.removeAllViews();
			if (availableModels == null) {
				return;
			}
			DeliveryType current = mController.getCEWE().getModule(CWMCart.class).getProperties().getDeliveryType();
			// Buttons get ids 1, 2, 3 and so on in map order.
			int id = 1;
			for (final DeliveryType type : availableModels.keySet()) {
				RadioButton button = new RadioButton(getContext());
				button.setId(id++);
				button.setText(Formatter.formatDeliveryType(getContext(),
						mController.getCEWE().getModule(CWMResources.class).getFactory(), type));
				mGroup.addView(button);
				if (type == current) {
					// Checked before its listener is attached, so the cart's current type is never
					// reported back as a change.
					button.setChecked(true);
				}
				button.setOnCheckedChangeListener((b, checked) -> {
					if (checked && !mUpdating && mListener != null) {
						mListener.onChangeDelivery(type, type == DeliveryType.POINT_OF_SALES ? null : ShipmentMethod.STANDARD_DELIVERY);
					}
				});
			}
		} finally {
			// Also reached through the early return for a null map, which leaves the group empty.
			mUpdating = false;
		}
	}
}
