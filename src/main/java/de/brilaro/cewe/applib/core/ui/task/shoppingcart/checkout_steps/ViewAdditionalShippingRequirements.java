/*
 * Shows the one extra input a shipment method asks for, with an optional register link, inside a
 * vertical LinearLayout. The constructor loads the address-layout fields for the address's country
 * on a background thread with Forked.fork. It then builds the table and the AdditionalField on the
 * main thread with main.run, so the view stays empty until that block has run. markAsError,
 * removeErrorMarks and getGenericFieldText use the field created there and need the layout to be
 * built first. Clicks on the register link go to the ListenerShipmentRequirements.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart.checkout_steps;

import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.address_layouts.xml.Field;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.ShipmentMethod;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.text.UtilText;

import java.io.IOException;

public class ViewAdditionalShippingRequirements extends LinearLayout {
	/**
	 * Assigned only inside the main-thread block of the constructor and null until then.
	 */
	private EditText mEtGenericField1;
	private TextView mEtRegistration;

	/**
	 * EditText configured from the shipment method's additional field key and the matching
	 * address-layout Field, if the layout defines one.
	 */
	private class AdditionalField extends AppCompatEditText {
		private UIController mController;

		/**
		 * Prefers the method's own key name. Only when that is blank and a layout field exists is
		 * the field's label looked up as a string resource by name.
		 */
		private String getProvidedHint(ShipmentMethod method, Field field) {
			String key = method.getAdditionalFieldKeyName();
			if(UtilText.isBlank(key) && field != null) {
				key = mController.getStringResourceByName(field.getLabel_mps());
			}
			return key;
		}

		/**
		 * Prefills by key: user_id comes from the cart changes, and mobile_phone from the cart
		 * changes with the address's phone as fallback when blank. Any other key gives an empty
		 * text.
		 */
		private String getProvidedText(ShipmentMethod method, CartChanges items, Address address) {
			String key = method.getAdditionalFieldKey();
			if(key.equals("user_id")) return items.getUserId();
			if(key.equals("mobile_phone")) {
				String text = items.getMobilePhone();
				if(UtilText.isBlank(text)) text = address.getMobilePhone();
				return text;
			}
			return "";
		}

		private AdditionalField(UIController controller, ShipmentMethod method, CartChanges items, Address address, Field.Fields fields) {
			super(controller.getContext());
			mController = controller;
			Field field = fields.getField(method.getAdditionalFieldKey());
			// The email-address variation is set for every key, whatever the field holds.
			setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			// Length limits come from the layout field as trimmed numeric strings; for example, "
			// 20 " caps input at 20 characters, and a non-numeric value throws
			// NumberFormatException. With no field, the width defaults to 10 ems and input is not
			// capped.
			if(field != null) {
				String maxLengthStr = field.getMaxLength();
				if(maxLengthStr != null) {
					setFilters(new InputFilter[] { new InputFilter.LengthFilter(Integer.parseInt(maxLengthStr.trim())) });
				}
				String minLengthStr = field.getMinVisibleLength();
				if(minLengthStr != null) {
					setMinEms(Integer.parseInt(minLengthStr.trim()));
				}
			} else {
				setMinEms(10);
			}
			setHint(getProvidedHint(method, field));
			setText(getProvidedText(method, items, address));
		}
	}

	/**
	 * Fetches the address-layout fields for the address's ISO country and the service provider's
	 * key account. It may block, so the constructor calls it off the main thread.
	 */
	protected static Field.Fields loadFields(UIController controller, Address address) throws EntityNotFoundException, IOException, InterruptedException {
		CWMResources resources = controller.getCEWE().getModule(CWMResources.class);
		CWResources res = resources.getFactory();
		return res.getAddressLayoutProvider().getFields(address.getIsoCountry(),
				res.getServiceProvider().getKeyaccount());
	}

	public ViewAdditionalShippingRequirements(final UIController controller, final ShipmentMethod method, final CartChanges items, final Address address, final ListenerShipmentRequirements listener) {
		super(controller.getContext());
		// An interruption ends the task quietly and leaves the view empty; any other failure is
		// rethrown unchecked inside the forked task.
		Forked.fork(() -> {
			Field.Fields fields;
			try {
				fields = loadFields(controller, address);
			} catch(InterruptedException e) {
				return;
			} catch(Exception e) {
				throw new RuntimeException(e);
			}
			// Views may only be touched on the main thread, so all layout building is posted
			// there.
			main.run(() -> {
				int padding = UIProperties.GetPadding();
				setPadding(padding, padding, padding, padding);
				setOrientation(LinearLayout.VERTICAL);

				TableLayout table = new TableLayout(controller.getContext());
				table.setOrientation(LinearLayout.VERTICAL);
				table.setGravity(Gravity.CENTER);

				TextView header = new TextView(controller.getContext());
				header.setText(R.string.checkout_additional_shipping_provider_infos);

				TableLayout.LayoutParams p = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
				p.leftMargin = UIProperties.GetPadding();
				p.rightMargin = UIProperties.GetPadding();
				table.addView(header, p);

				mEtGenericField1 = new AdditionalField(controller, method, items, address, fields);

				// A hint is only visible while the field is empty. So when the field is prefilled
				// and has a hint, the hint is moved to its own label row above and cleared on the
				// field.
				if(!mEtGenericField1.getText().toString().isEmpty() && !mEtGenericField1.getHint().toString().isEmpty()) {
					TextView hint = new TextView(getContext());
					hint.setText(mEtGenericField1.getHint());
					TableRow firstRow = new TableRow(getContext());
					firstRow.addView(hint);
					table.addView(firstRow);
					mEtGenericField1.setHint("");
				}

				TableRow r2 = new TableRow(getContext());
				r2.setGravity(Gravity.CENTER);
				r2.addView(mEtGenericField1);

				p = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
				p.leftMargin = UIProperties.GetPadding();
				p.rightMargin = UIProperties.GetPadding();
				table.addView(r2, p);

				// The link is built only when the method has a registration URL. It is underlined
				// across its whole text and passes that URL to the listener on click, doing
				// nothing when no listener was given.
				if (method.getRegistrationUrl() != null) {
					mEtRegistration = new TextView(controller.getContext());
					mEtRegistration.setTextColor(getContext().getResources().getColor(R.color.href));
					SpannableString content = new SpannableString(getResources().getString(R.string.button_register));
					content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
					mEtRegistration.setText(content);
					mEtRegistration.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (listener != null)
								listener.onClickRegister(method.getRegistrationUrl());
						}
					});
					mEtRegistration.setGravity(Gravity.RIGHT);
					mEtRegistration.setPadding(0, UIProperties.GetMargin(), UIProperties.GetMargin(), UIProperties.GetMargin());

				}
				addView(table, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));


				// Added after the table so the link sits below the field.
				if (method.getRegistrationUrl() != null) {
					addView(mEtRegistration);
				}

			});
		});
	}

	/**
	 * Needs mEtGenericField1, which exists only after the constructor's main-thread block has run;
	 * the same holds for the two methods below.
	 */
	public void markAsError() {
		mEtGenericField1.setBackgroundResource(R.drawable.vgroup_attention);
	}

	public void removeErrorMarks() {
		// Color 0 is fully transparent, replacing the attention drawable rather than restoring the
		// default background.
		mEtGenericField1.setBackgroundColor(0);
	}

	/**
	 * Returns null only when the field has no Editable.
	 */
	public String getGenericFieldText() {
		if(mEtGenericField1.getText() != null) {
			return mEtGenericField1.getText().toString();
		}
		return null;
	}

	/**
	 * Callback for the register link, receiving the method's registration URL.
	 */
	public interface ListenerShipmentRequirements {
		void onClickRegister(String regUrl);
	}
}
