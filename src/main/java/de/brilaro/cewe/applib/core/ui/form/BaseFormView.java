/*
 * Builds form fields from an address layout and keeps their text across rebuilds. The layout
 * depends on the address type, the selected country and the company flag. Any change of country or
 * flag calls changeLayout, which saves the current texts into mValues, drops all views and creates
 * one row of inputs per layout row, refilling them from mValues. Values, errors and validation are
 * all keyed by FieldName. validateFields checks fields in layout order and collects the marked
 * views, so setFocusOrderOnErrors and resetErrors can reach them.
 */
package de.brilaro.cewe.applib.core.ui.form;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.google.android.material.textfield.TextInputEditText;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.form.model.FieldCountries;
import de.brilaro.cewe.applib.core.ui.form.model.FieldInfo;
import de.brilaro.cewe.applib.core.ui.form.model.FieldName;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.address_layouts.xml.Layout;
import de.brilaro.cewe.resources.provider.addresslayoutprovider.AddressLayoutProvider;
import de.brilaro.cewe.resources.provider.addresslayoutprovider.AddressType;
import de.brilaro.cewe.xtci.model.Country;
import de.brilaro.core.concurrent.TriggerCondition;

/**
 * A form of address or account fields: the fields come from the address layout of the form's type
 * and the selected country (private or company variant); the form reads, writes, checks and marks
 * them by {@link FieldName}.
 */
public abstract class BaseFormView extends LinearLayout {
	private static final Logger LOG = LoggerFactory.getLogger(BaseFormView.class);

	public static final String EMAIL_VALIDATION_REGEX = "^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$";

	protected final Context mContext;
	protected final UIController mController;
	private final AddressType mAddressType;
	private final boolean mShowCountry;
	private final boolean mShowCompanySwitch;

	private final Map<FieldName, TextInputWithHint> mFields = new LinkedHashMap<>();
	private final Map<FieldName, FieldInfo> mFieldInfos = new LinkedHashMap<>();
	/**
	 * Text by field that survives rebuilds, also for fields the current layout lacks, so switching
	 * country and back restores them.
	 */
	private final Map<FieldName, String> mValues = new LinkedHashMap<>();
	/**
	 * Views marked with an error since the last resetErrors, in the order they were first marked.
	 */
	private final List<IErrorSettable> mErrorViews = new ArrayList<>();
	private final TriggerCondition mLoaded = new TriggerCondition();
	private FieldCountries mFieldCountries;
	private Country mSelectedCountry;
	private boolean mCompanyLayout;
	private CheckBox mNewsletter;

	/**
	 * A form that builds its own fields (no address layout).
	 */
	public BaseFormView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		mContext = context;
		// Controller, address type and country list stay null, so any later changeLayout only
		// clears the form and builds nothing.
		mController = null;
		mAddressType = null;
		mShowCountry = false;
		mShowCompanySwitch = false;
		mLoaded.signal();
	}

	public BaseFormView(UIController controller, AddressType addressType) {
		this(controller, addressType, false, false);
	}

	public BaseFormView(UIController controller, AddressType addressType, boolean showCountry, boolean showCompanySwitch) {
		super(controller.getContext());
		setOrientation(VERTICAL);
		mContext = controller.getContext();
		mController = controller;
		mAddressType = addressType;
		mShowCountry = showCountry;
		mShowCompanySwitch = showCompanySwitch;
		mFieldCountries = new FieldCountries(controller, false);
		mSelectedCountry = mFieldCountries.getDefault();
		changeLayout();
		mLoaded.signal();
	}

	/* ---- layout ---- */

	/**
	 * Rebuilds the fields for the form type, the selected country and the company switch; entered
	 * values are kept.
	 */
	protected void changeLayout() {
		// Must run before the views and maps are cleared, or the typed text would be lost.
		rememberValues();
		removeAllViews();
		mFields.clear();
		mFieldInfos.clear();
		// A missing type or controller, or a layout that fails to load, leaves the form empty but
		// keeps the remembered values.
		if (mAddressType == null || mController == null) {
			return;
		}
		Layout layout = loadLayout();
		if (layout == null) {
			return;
		}
		for (Layout.Row row : layout.getRows()) {
			LinearLayout rowView = new LinearLayout(mContext);
			rowView.setOrientation(HORIZONTAL);
			for (FieldInfo info : FieldInfo.listFromLayoutRow(mController, row, layout, true)) {
				TextInputWithHint input = new TextInputWithHint(mContext);
				input.addView(new TextInputEditText(mContext));
				input.setHint(info.getLabel());
				if (info.getMaxLength() > 0) {
					input.setMaxTextLength(info.getMaxLength());
				}
				if (info.getFieldName() == FieldName.PASSWORD || info.getFieldName() == FieldName.CONFIRM_PASSWORD) {
					// Password fields hide their text and the login field gets an email keyboard;
					// all other fields keep the input type the view starts with.
					input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				} else if (info.getFieldName() == FieldName.LOGIN) {
					input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				}
				String value = mValues.get(info.getFieldName());
				if (value != null) {
					input.setText(value);
				}
				mFields.put(info.getFieldName(), input);
				mFieldInfos.put(info.getFieldName(), info);
				// Width 0 plus a weight shares the row by weight, with each weight at least 1. For
				// example, weights 2 and 0.5 become 2 and 1, giving a two-thirds and one-third
				// split.
				rowView.addView(input, new LayoutParams(0, LayoutParams.WRAP_CONTENT, Math.max(1f, info.getWeight())));
			}
			addView(rowView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		// removeAllViews also detached the checkbox, so it is added again below the new rows.
		if (mNewsletter != null) {
			addView(mNewsletter, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}

	private Layout loadLayout() {
		try {
			CWResources resources = mController.getCEWE().getModule(CWMResources.class).getFactory();
			AddressLayoutProvider provider = resources.getAddressLayoutProvider();
			AddressLayoutProvider.LayoutType type = mAddressType.getId();
			// Only types with both variants switch on the company flag; other types ignore it.
			if (type.hasPrivateOrCompanyVariant()) {
				type = mCompanyLayout ? type.getCompanyVariant() : type.getPrivateVariant();
			}
			// Without a selected country, the layout is requested with a null region.
			String region = mSelectedCountry == null ? null : mSelectedCountry.getId();
			return provider.getAddressLayout(type, region, resources.getServiceProvider().getKeyaccount());
		} catch (InterruptedException e) {
			// Restores the interrupt flag for callers further up; the form then stays empty.
			Thread.currentThread().interrupt();
			return null;
		} catch (Exception e) {
			// Any other failure is logged and also yields an empty form instead of an exception
			// from the constructor or setter.
			LOG.error("address layout {} not available", mAddressType, e);
			return null;
		}
	}

	private void rememberValues() {
		// Copies only the fields currently shown; values of hidden fields already in mValues stay.
		for (Map.Entry<FieldName, TextInputWithHint> e : mFields.entrySet()) {
			mValues.put(e.getKey(), e.getValue().getText());
		}
	}

	public boolean isLoaded() {
		return mLoaded.isSignaled();
	}

	/**
	 * Runs the action once the fields are built (at once if they are).
	 */
	public void whenLoaded(Runnable action) {
		mLoaded.then(action);
	}

	public AddressType getAddressType() {
		return mAddressType;
	}

	/* ---- values ---- */

	/**
	 * @return the field's text; null if the form has no such field
	 */
	public String getFieldValue(FieldName name) {
		TextInputWithHint input = mFields.get(name);
		if (input != null) {
			return input.getText();
		}
		// Falls back to the remembered value, so a field missing from the current layout can still
		// return text; the result is null only if the value was never set.
		return mValues.get(name);
	}

	public String getTrimmedOrEmptyFieldValue(FieldName name) {
		String v = getFieldValue(name);
		return v == null ? "" : v.trim();
	}

	/**
	 * Sets the field's text (a value of a field the form doesn't show is kept for later layouts).
	 */
	public void setFieldValue(FieldName name, Object value) {
		// A value becomes text through String.valueOf, so the number 5 becomes 5; null stays null.
		String text = value == null ? null : String.valueOf(value);
		TextInputWithHint input = mFields.get(name);
		if (input != null) {
			input.setText(text);
		} else {
			// Stored for a later layout that has this field; changeLayout applies it when it
			// builds that input.
			mValues.put(name, text);
		}
	}

	/**
	 * Removes leading and trailing blanks of all fields.
	 */
	protected void trimAddressStrings() {
		for (TextInputWithHint input : mFields.values()) {
			String t = input.getText();
			// Only changed texts are written back, so fields that need no trimming keep their
			// text; remembered values of hidden fields are not trimmed.
			if (t != null && !t.equals(t.trim())) {
				input.setText(t.trim());
			}
		}
	}

	public boolean getNewsletterChecked() {
		return mNewsletter != null && mNewsletter.isChecked();
	}

	public void setNewsletterChecked(boolean checked) {
		if (mNewsletter == null) {
			// Created on first use and appended at the end; later layout changes add it again
			// below the rows.
			mNewsletter = new CheckBox(mContext);
			mNewsletter.setText(R.string.form_register_newsletter);
			addView(mNewsletter, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		mNewsletter.setChecked(checked);
	}

	/* ---- countries and company ---- */

	public FieldCountries getFieldCountries() {
		return mFieldCountries;
	}

	/**
	 * @return the locale of the selected country, or the default locale when none is selected
	 */
	public java.util.Locale getCurrentLocale() {
		Country c = getSelectedCountry();
		if (c == null || c.getId() == null || c.getId().isEmpty()) {
			return java.util.Locale.getDefault();
		}
		// Keeps the device language and uses the country id as region, so a default language of en
		// with country DE gives en_DE.
		return new java.util.Locale(java.util.Locale.getDefault().getLanguage(), c.getId());
	}

	public Country getSelectedCountry() {
		return mSelectedCountry;
	}

	public void setSelectedCountry(Country country) {
		// Compares by reference, so an equal but different Country object still triggers a
		// rebuild; null is ignored.
		if (country != null && country != mSelectedCountry) {
			mSelectedCountry = country;
			changeLayout();
		}
	}

	public boolean isCompanyLayoutSelected() {
		return mCompanyLayout;
	}

	public void setCompanyLayout(boolean company) {
		if (company != mCompanyLayout) {
			mCompanyLayout = company;
			changeLayout();
		}
	}

	public boolean isCountryShown() {
		return mShowCountry;
	}

	public boolean isCompanySwitchShown() {
		return mShowCompanySwitch;
	}

	/* ---- validation ---- */

	/**
	 * Checks every field (mandatory, length, pattern, then {@link #validateField}) and marks the
	 * wrong ones.
	 *
	 * @return true if all fields are valid
	 */
	protected boolean validateFields() {
		boolean ok = true;
		// Checks every field even after a failure, so all wrong fields are marked at once; earlier
		// marks are not cleared here.
		for (Map.Entry<FieldName, FieldInfo> e : mFieldInfos.entrySet()) {
			FieldName name = e.getKey();
			FieldInfo info = e.getValue();
			// Values are trimmed first, so a field holding only blanks counts as empty and " ab "
			// has length 2.
			String value = getTrimmedOrEmptyFieldValue(name);
			// An empty optional field is valid and skips all further checks.
			if (value.isEmpty()) {
				if (info.isMandatory()) {
					setError(name, info.getMandatoryErrorMessage());
					ok = false;
				}
				continue;
			}
			// Lengths and pattern apply only when set (above 0, or non-empty). Pattern.matches
			// needs the whole value to match, and all three failures reuse the mandatory message.
			if (info.getMinLength() > 0 && value.length() < info.getMinLength()
					|| info.getMaxLength() > 0 && value.length() > info.getMaxLength()
					|| info.getPattern() != null && !info.getPattern().isEmpty() && !Pattern.matches(info.getPattern(), value)) {
				setError(name, info.getMandatoryErrorMessage());
				ok = false;
				continue;
			}
			// The email check runs only for LOGIN, and only after the layout checks pass.
			if (name == FieldName.LOGIN && !value.matches(EMAIL_VALIDATION_REGEX)) {
				setError(name, mContext.getString(R.string.form_register_entermail));
				ok = false;
				continue;
			}
			// The subclass hook is reached only by values that passed all checks above.
			if (!validateField(name)) {
				ok = false;
			}
		}
		return ok;
	}

	/**
	 * A subclass's own check of a field; it marks the field itself.
	 *
	 * @return true if the field is valid
	 */
	protected boolean validateField(FieldName name) {
		return true;
	}

	public void setError(FieldName name, String error) {
		TextInputWithHint input = mFields.get(name);
		if (input != null) {
			setErrorView(input, error);
		}
	}

	protected void setErrorView(IErrorSettable view, String error) {
		view.setError(error);
		// A null error clears the view's mark but leaves the view in the list; a view is listed
		// only once, however often it is marked.
		if (error != null && !mErrorViews.contains(view)) {
			mErrorViews.add(view);
		}
	}

	public void resetErrors() {
		for (IErrorSettable v : mErrorViews) {
			v.setError(null);
		}
		mErrorViews.clear();
	}

	/**
	 * Moves the focus to the first field with an error.
	 *
	 * @param scroll true to also bring it into view
	 */
	protected void setFocusOrderOnErrors(boolean scroll) {
		// Uses list order, so it picks the first view marked since the last reset; after
		// resetErrors and validateFields, that is the first wrong field in layout order.
		for (IErrorSettable v : mErrorViews) {
			if (v instanceof View) {
				View view = (View) v;
				view.requestFocus();
				if (scroll) {
					// Asking the parent to focus the child lets a scrolling container bring the
					// view into sight.
					view.getParent().requestChildFocus(view, view);
				}
				return;
			}
		}
	}
}
