/*
 * Builds a vertical registration form with country and salutation spinners, name, email and two
 * password fields, two consent checkboxes and a register button, and validates its input before
 * the host reads the values. Construction lays out the views with placeholder spinners, then loads
 * locales asynchronously; fillSpinners fills the country list, preselects the country matching the
 * client locale, and each country change refills the salutations via initSalutations. Validators
 * mark failing views through setErrorView, which records them in mErrorViews so
 * scrollToFirstErrorView can reveal the first one; resetErrors clears both. Hosts wire the button
 * and consent-text listeners and read values through the getters.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Html;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.google.android.material.textfield.TextInputEditText;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.sources.SourceCWCloud;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.form.BaseFormView;
import de.brilaro.cewe.applib.core.ui.form.SpinnerWithHint;
import de.brilaro.cewe.applib.core.ui.form.TextInputWithHint;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.core.utils.CustomTagHandler;
import de.brilaro.cewe.applib.core.utils.WDYHtml;
import de.brilaro.cewe.cmp2.account.cmpLocales.CMPLocale;
import de.brilaro.cewe.cmp2.textResources.userConfigTextResources.CMPTextResourceSalutation;
import de.brilaro.cewe.xtci.CWMXTCIService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import std.Err;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;

public class ViewCmpRegister extends LinearLayout {

	/**
	 * Shared by the hint label under the password field and by validatePassword, so the shown
	 * minimum and the enforced minimum stay the same; with 8, a seven-character password is
	 * rejected.
	 */
	private static final int MIN_PASSWORD_LENGTH = 8;

	private SpinnerWithHint mCountrySpinner;
	private SpinnerWithHint mSalutationSpinner;
	private TextInputWithHint mEtFirstName;
	private TextInputWithHint mEtLastName;
	private TextInputWithHint mEtEmail;
	private TextInputWithHint mEtPwd;
	private TextInputWithHint mEtRepeatPwd;
	private Button mBtnRegister;
	private CheckBox mCheckboxAGB;
	private CheckBox mCheckboxPrivacy;
	private TextView mTvAGB;
	private TextView mTvPrivacy;
	private TextView mTvHintPwLength;

	/**
	 * Holds the config key of the chosen salutation, not its displayed text; it is null until the
	 * salutation spinner reports a selection and is reset to null whenever initSalutations refills
	 * the spinner, so validateSalutation fails after a country change until a salutation is
	 * selected again.
	 */
	private String mSelectedSalutation;
	/**
	 * Set either when the client locale matches a loaded locale in fillSpinners or when a country
	 * is selected; while null, validateCountry fails and getSelectedLanguageTag returns null.
	 */
	private CMPLocale mSelectedLocale;

	/**
	 * Handed to the exception dialog shown when loading the locales fails; the field is read when
	 * the load result arrives, so a listener set after construction is still used if it is set
	 * before that.
	 */
	private Runnable mOnErrorListener;
	private WaitingDialog mWaitingDialog;
	/**
	 * Country codes that are always displayed
	 * at the top of the spinner before the
	 * rest of the countries
	 */
	private static final String mSortedCMPLocales[] = new String[] {
			"de-DE",
			"de-AT",
			"en-GB"
	};

	/**
	 * Insertion-ordered, so the first view marked in a validation pass is the one
	 * scrollToFirstErrorView reveals; marking the same view twice keeps its first position.
	 */
	Set<View> mErrorViews = new LinkedHashSet<>();

	public ViewCmpRegister(Context context, String title) {

		super(context);

		int pad = UIProperties.GetPadding();
		setPadding(pad, pad, pad, pad);
		setOrientation(LinearLayout.VERTICAL);
		TableLayout tableLayout = new TableLayout(context);
		tableLayout.setOrientation(LinearLayout.VERTICAL);
		//setup min width
		setMinimumWidth(UIProperties.dipToPix(450));

		// The title is optional; when given it is added before initUI runs, so it sits above the
		// form table and the register button.
		if(title != null) {
			// setup title
			TextView tvTitle = new TextView(context);
			tvTitle.setText(title);
			LinearLayout.LayoutParams paramTitle = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			paramTitle.bottomMargin = UIProperties.GetMargin();
			paramTitle.gravity = Gravity.CENTER_HORIZONTAL;

			addView(tvTitle, paramTitle);
		}

		initUI(context, tableLayout);

		// Created here and released in the load callback on both the success and the failure path.
		mWaitingDialog = new WaitingDialog(getContext(), false, null);
		getLocalesAndFillSpinners();
	}

	private void getLocalesAndFillSpinners() {
		// The result is delivered on the main thread, where the spinner and dialog calls in the
		// callback must run.
		SourceCWCloud.getAvailableLocales(getContext()).whenDone(Exec.inMain(), res -> {
			if (res.isOk()) {
				fillSpinners(res.get());
			} else {
				// On failure the dialog offers a retry that reruns this whole load and is also
				// handed mOnErrorListener; the cast takes the cause error as an Err.
				DefaultFutureManager.showExceptionDialog(getContext(),
						(Err) res.getErr().getCauseErr().get(),
						() -> getLocalesAndFillSpinners(), mOnErrorListener, null);
			}

			mWaitingDialog.release();
			return Result.none();
		});
	}

	private void initUI(Context context, TableLayout tableLayout) {

		// take the focus on this view so that no EditText gets it initially
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();

		// Country spinner
		mCountrySpinner = new SpinnerWithHint(context);
		mCountrySpinner.setHint(getContext().getString(R.string.libcewe1_PanelAddressEdit_field_country));
		// Placeholder adapter with one empty entry so the spinner has content before the locales
		// arrive; fillSpinners replaces it with the real country list.
		ArrayAdapter<String> aa = new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_spinner_item, Arrays.asList(""));
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mCountrySpinner.setAdapter(aa);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		tableLayout.addView(mCountrySpinner, lp);

		// create row for Salutation, FirstName
		TableRow rowName = new TableRow(context);
		// Setup salutation layout and fill it with available salutation
		mSalutationSpinner = new SpinnerWithHint(context);
		mSalutationSpinner.setHint(getContext().getString(R.string.adr_field_salutation_hint));
		aa = new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_spinner_item, Arrays.asList(""));
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSalutationSpinner.setAdapter(aa);
		// Zero width with weight 0.5 lets the salutation spinner and the first-name field, also
		// weighted 0.5, share the row by weight.
		rowName.addView(mSalutationSpinner, new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f));


		TextInputEditText et;

		// Setup firstname views
		mEtFirstName = new TextInputWithHint(context);
		et = new TextInputEditText(context);
		mEtFirstName.addView(et);
		mEtFirstName.setInputType(InputType.TYPE_CLASS_TEXT);
		mEtFirstName.setHint(getContext().getString(R.string.form_address_firstname));

		// Validates this field as soon as editing ends, in addition to the full check in
		// formValidates.
		mEtFirstName.setInputDoneListener(inputView -> {
            validateFirstName();
        });

		lp = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f);
		rowName.addView(mEtFirstName, lp);

		//add names row in table
		lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		tableLayout.addView(rowName, lp);

		// Setup lastname views
		TableRow rowLastName = new TableRow(context);
		mEtLastName = new TextInputWithHint(context);
		et = new TextInputEditText(context);
		mEtLastName.addView(et);
		mEtLastName.setHint(getContext().getString(R.string.form_address_lastname));
		mEtLastName.setInputType(InputType.TYPE_CLASS_TEXT);

		mEtLastName.setInputDoneListener(inputView -> {
			validateLastName();
		});

		lp = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
		rowLastName.addView(mEtLastName, lp);
		lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		tableLayout.addView(rowLastName, lp);

		// Setup email views
		TableRow rowEmail = new TableRow(context);
		mEtEmail = new TextInputWithHint(context);
		et = new TextInputEditText(context);
		mEtEmail.addView(et);
		// Combines the text class with the email variation, so the keyboard offers an email
		// layout.
		mEtEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		mEtEmail.setHint(getContext().getString(R.string.form_login_email));

		mEtEmail.setInputDoneListener(inputView -> {
			validateEmail();
		});

		lp = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
		rowEmail.addView(mEtEmail, lp);
		lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		tableLayout.addView(rowEmail, lp);

		// Setup password views
		TableRow rowPwd = new TableRow(context);
		mEtPwd = new TextInputWithHint(context);
		et = new TextInputEditText(context);
		mEtPwd.addView(et);
		mEtPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		mEtPwd.setHint(getContext().getString(R.string.form_register_password));
		// Both password fields get a visibility toggle, so the masked text can be revealed.
		mEtPwd.setPasswordVisibilityToggleEnabled(true);

		mEtPwd.setInputDoneListener(inputView -> {
			validatePassword();
		});

		lp = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
		rowPwd.addView(mEtPwd, lp);
		lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		tableLayout.addView(rowPwd, lp);

		// Setup label for minimum password length
		TableRow rowPwdHint = new TableRow(context);
		mTvHintPwLength = new TextView(context);
		// Set as hint rather than text, with the minimum length formatted into the string
		// resource, so it shows in hint styling under the password field.
		mTvHintPwLength.setHint(context.getString(R.string.cmp_pwd_minimum_length, MIN_PASSWORD_LENGTH));
		mTvHintPwLength.setGravity(Gravity.CENTER);
		lp = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
		rowPwdHint.addView(mTvHintPwLength, lp);
		lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		tableLayout.addView(rowPwdHint, lp);

		// Setup repeat password views
		TableRow rowRepeatPwd = new TableRow(context);
		mEtRepeatPwd = new TextInputWithHint(context);
		et = new TextInputEditText(context);
		mEtRepeatPwd.addView(et);
		mEtRepeatPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		mEtRepeatPwd.setHint(getContext().getString(R.string.form_register_confirm_password));
		mEtRepeatPwd.setPasswordVisibilityToggleEnabled(true);

		mEtRepeatPwd.setInputDoneListener(inputView -> {
			validateRepeatPassword();
		});

		lp = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
		rowRepeatPwd.addView(mEtRepeatPwd, lp);
		lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		tableLayout.addView(rowRepeatPwd, lp);


		// Setup AGB's layout
		LinearLayout linLayAGB = new LinearLayout(context);
		mCheckboxAGB = new AppCompatCheckBox(context);
		// The checkbox and its label split the row by weight 0.1 to 0.9.
		TableRow.LayoutParams lpName = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.1f);
		linLayAGB.addView(mCheckboxAGB, lpName);
		mTvAGB = new TextView(context);
		// The consent label is rendered from HTML with a custom tag handler; taps on the label go
		// to the listener set through setAGBViewListener, not to the checkbox.
		mTvAGB.setText(WDYHtml.fromHtml(context.getString(R.string.cmp_accepted_agb),
				Html.FROM_HTML_MODE_COMPACT, null, new CustomTagHandler()));
		mTvAGB.setPadding(0, 0, 0, UIProperties.dipToPix(5));
		lpName = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.9f);
		linLayAGB.addView(mTvAGB, lpName);
		lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		tableLayout.addView(linLayAGB, lp);

		// Setup Privacy layout
		LinearLayout linLayPrivacy = new LinearLayout(context);
		mCheckboxPrivacy = new AppCompatCheckBox(context);
		lpName = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.1f);
		linLayPrivacy.addView(mCheckboxPrivacy, lpName);
		mTvPrivacy = new TextView(context);
		mTvPrivacy.setText(WDYHtml.fromHtml(context.getString(R.string.cmp_accepted_data_protection),
				Html.FROM_HTML_MODE_COMPACT, null, new CustomTagHandler()));
		mTvPrivacy.setPadding(0, 0, 0, UIProperties.dipToPix(5));
		lpName = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.9f);
		linLayPrivacy.addView(mTvPrivacy, lpName);
		lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		tableLayout.addView(linLayPrivacy, lp);

		// Adding the table here, after the optional title and before the button, fixes the
		// top-to-bottom order of the three parts.
		addView(tableLayout);

		// Setup register button and add to layout
		mBtnRegister = (Button) LayoutInflater.from(getContext()).inflate(R.layout.raised_button, null);
		mBtnRegister.setText(R.string.button_register);
		mBtnRegister.setGravity(Gravity.CENTER);
		mBtnRegister.setPadding(0, UIProperties.GetMargin(), 0, UIProperties.GetMargin());

		LayoutParams btnParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		btnParams.setMargins(0, UIProperties.dipToPix(30), 0, 0);
		addView(mBtnRegister, btnParams);
	}

	/**
	 * Reset the error views and the colors
	 */
	protected void resetErrors() {

		// Clearing the set first makes the next scroll target come only from the current
		// validation pass.
		mErrorViews.clear();

		// Spinners and checkboxes are reset by background colour because setErrorView marks them
		// with a background drawable, while text inputs are reset by clearing their error.
		mCountrySpinner.setBackgroundColor(Color.TRANSPARENT);
		mSalutationSpinner.setBackgroundColor(Color.TRANSPARENT);
		mEtFirstName.setError(null);
		mEtLastName.setError(null);
		mEtEmail.setError(null);
		mEtPwd.setError(null);
		mEtRepeatPwd.setError(null);
		mCheckboxAGB.setBackgroundColor(Color.TRANSPARENT);
		mCheckboxPrivacy.setBackgroundColor(Color.TRANSPARENT);
	}

	/**
	 * Set value as error in the view and add view to collection of error views
	 */
	protected void setErrorView(View view, String errorMessage) {

		mErrorViews.add(view);

		// Only text inputs can show the message; for any other view the message is dropped and
		// only the attention background is set.
		if (view instanceof TextInputWithHint) {

			TextInputWithHint til = (TextInputWithHint) view;
			til.setError(errorMessage);
		} else {
			view.setBackgroundResource(R.drawable.vgroup_attention);
		}
	}

	/**
	 * Scrolls to first view marked as invalid
	 */
	protected void scrollToFirstErrorView(boolean animated) {

		Iterator<View> it = mErrorViews.iterator();
		while (it.hasNext()) {

			View vError = it.next();
			// Asks for the whole bounds of the first error view, in its own coordinates, to be
			// shown; the second argument means immediate, so animated=true passes false. The loop
			// returns after the first element, and an empty set scrolls nothing.
			vError.requestRectangleOnScreen(new Rect(0, 0, vError.getWidth(), vError.getHeight()), !animated);
			return;
		}
	}

	private void fillSpinners(Map<CMPLocale, List<CMPTextResourceSalutation>> localeCMPSalutationMap) {

		// Get system language
		String systemLanguage = UIController.getInstance(getContext()).getCEWE().getModule(CWMXTCIService.class)
				.getXTCI().getClientData().getLocale().toString();
		// The client locale string uses underscores, e.g. de_AT, while the locale tags compared
		// below use hyphens, so it becomes de-AT to compare with getLocale().
		if (systemLanguage.contains("_"))
			systemLanguage = systemLanguage.replace("_", "-");

		// Position of the country to preselect; it stays 0 when no loaded locale matches the
		// client locale.
		int mActiveLocale = 0;
		List<String> mSendCMPLocales = new ArrayList<String>();
		// Index of the loaded locales by tag, used to find the pinned ones; if two locales shared
		// a tag the later one put would win.
		Map<String, CMPLocale> sendLocales = new HashMap<String, CMPLocale>();
		for (CMPLocale locale : localeCMPSalutationMap.keySet()) {
			sendLocales.put(locale.getLocale(), locale);
		}

		// we add the country codes at the top that always should be listed in front of the rest
		for (String str : mSortedCMPLocales) {
			CMPLocale locale = sendLocales.get(str);
			if (locale != null) {
				mSendCMPLocales.add(locale.getName());
				// select the country if the system language equals a language we know
				mActiveLocale = selectAsActiveLocale(systemLanguage, mSendCMPLocales, mActiveLocale, locale);
			}
		}
		// now we add the rest
		for (CMPLocale locale : localeCMPSalutationMap.keySet()) {
			// Names are compared, so a locale whose name is already listed, including the three
			// pinned ones, is not added again.
			if (!mSendCMPLocales.contains(locale.getName())) {
				mSendCMPLocales.add(locale.getName());
				// select the country if the system language equals a language we know
				mActiveLocale = selectAsActiveLocale(systemLanguage, mSendCMPLocales, mActiveLocale, locale);
			}
		}


		ArrayAdapter<String> arrAa = new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_spinner_item, mSendCMPLocales);
		arrAa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mCountrySpinner.setAdapter(arrAa);

		// The preselection is applied only when the selected locale is set; otherwise the spinner
		// keeps its default position.
		if (mSelectedLocale != null)
			mCountrySpinner.setSelection(mActiveLocale);

		// The listener maps the chosen name back to its CMPLocale and refills the salutations;
		// initSalutations is also called once directly below for the locale chosen so far.
		mCountrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Remember the new selected locale
				String selectedCountry = mSendCMPLocales.get(pos);
				for (CMPLocale locale : localeCMPSalutationMap.keySet()) {
					if (locale.getName().equals(selectedCountry)) {
						mSelectedLocale = locale;
						break;
					}
				}

				// Fill salutations for the new selected locale
				initSalutations(localeCMPSalutationMap);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// do nothing
			}
		});

		initSalutations(localeCMPSalutationMap );
	}

	/**
	 * Called right after the locale's name has been appended, so its position is size()-1; when
	 * its tag equals the client locale it also becomes mSelectedLocale. Otherwise the previous
	 * position is returned unchanged, so a later match overrides an earlier one.
	 */
	private int selectAsActiveLocale(String systemLanguage, List<String> mSendCMPLocales, int mActiveLocale, CMPLocale locale) {
		if (locale.getLocale().equals(systemLanguage)) {
			mSelectedLocale = locale;
			// the position of the active locale
			mActiveLocale = mSendCMPLocales.size() - 1;
		}
		return mActiveLocale;
	}

	public void setAGBViewListener(View.OnClickListener listener) {
		mTvAGB.setOnClickListener(listener);
	}

	public void setPrivacyViewListener(View.OnClickListener listener) {
		mTvPrivacy.setOnClickListener(listener);
	}

	public void setRegisterButtonListener(View.OnClickListener listener) {
		mBtnRegister.setOnClickListener(listener);
	}

	/**
	 * Returns the tag of the chosen locale, in the hyphenated form such as de-DE, or null before
	 * any locale is selected.
	 */
	public String getSelectedLanguageTag() {

		if (mSelectedLocale == null)
			return null;

		return mSelectedLocale.getLocale();

	}

	/**
	 * Returns the salutation's config key, not its displayed text, or null when none is selected.
	 */
	public String getSelectedSalutation() {
		return mSelectedSalutation;
	}

	public String getFirstName() {

		return mEtFirstName.getText();
	}

	public String getLastName() {

		return mEtLastName.getText();
	}

	public String getEmail() {

		return mEtEmail.getText();
	}

	public void setEmail(CharSequence text) {
		mEtEmail.setText(text);
	}

	public String getPassword() {

		return mEtPwd.getText();
	}

	public void setPassword(CharSequence text) {
		mEtPwd.setText(text);
	}

	public boolean formValidates() {

		resetErrors();
		// the terms are only checked when all other fields are valid
		boolean validates = validateCountry() & validateSalutation()
				& validateFirstName() & validateLastName() & validateEmail()
				& validatePassword() & validateRepeatPassword() && validateTermsAndConditions();

		// Scrolls to the first view marked in this pass; with no errors the set is empty and
		// nothing moves.
		scrollToFirstErrorView(true);
		return validates;
	}

	private boolean validateCountry() {
		// Checks the stored selection rather than the spinner, so a placeholder entry or an
		// unmatched country still counts as missing.
		if (mSelectedLocale == null) {
			setErrorView(mCountrySpinner,
					getContext().getString(R.string.form_error_required_field,
							getContext().getString(R.string.libcewe1_PanelAddressEdit_field_country)));

			return false;
		}

		return true;
	}

	private boolean validateSalutation() {
		if (mSelectedSalutation == null) {
			setErrorView(mSalutationSpinner,
					getContext().getString(R.string.form_error_required_field,
							getContext().getString(R.string.libcewe1_PanelAddressEdit_field_salutation)));

			return false;
		}

		return true;
	}

	private boolean validateFirstName() {
		if (mEtFirstName.getText().isEmpty()) {
			setErrorView(mEtFirstName,
					getContext().getString(R.string.form_address_enter_firstname));

			return false;
		}

		return true;
	}

	private boolean validateLastName() {
		if (mEtLastName.getText().isEmpty()) {
			setErrorView(mEtLastName,
					getContext().getString(R.string.form_address_enter_lastname));

			return false;
		}

		return true;
	}

	private boolean validateEmail() {
		// String.matches requires the whole text to match the shared email pattern.
		if (!mEtEmail.getText().matches(BaseFormView.EMAIL_VALIDATION_REGEX)) {
			setErrorView(mEtEmail,
					getContext().getString(R.string.form_register_entermail));

			return false;
		}

		return true;
	}

	private boolean validatePassword() {
		// Empty and too-short passwords get different messages; e.g. abc1234 has length 7, below
		// 8, and gets the short-password message with 8 filled in.
		if (mEtPwd.getText().isEmpty()) {
			setErrorView(mEtPwd,
					getContext().getString(R.string.libcewe1_PanelEditUser_enterpassword));
			return false;

		} else if (mEtPwd.getText().length() < MIN_PASSWORD_LENGTH) {
			setErrorView(mEtPwd,
					getContext().getString(R.string.libcewe1_PanelEditUser_shortpassword,
							String.valueOf(MIN_PASSWORD_LENGTH)));
			return false;
		}

		return true;
	}

	private boolean validateRepeatPassword() {
		// Exact, case-sensitive comparison of both fields; two empty fields pass here, but
		// validatePassword fails them.
		if (!mEtPwd.getText().equals(mEtRepeatPwd.getText())) {
			setErrorView(mEtRepeatPwd,
					getContext().getString(R.string.libcewe1_PanelEditUser_passwords_not_equal));
			return false;
		}

		return true;
	}

	private boolean validateTermsAndConditions() {
		// Both boxes are checked separately so both can be marked, and the same not-accepted
		// message is used for each.
		if (!mCheckboxAGB.isChecked()) {

			setErrorView(mCheckboxAGB, getContext().getString(R.string.error_agbnotaccepted));
		}

		if (!mCheckboxPrivacy.isChecked()) {

			setErrorView(mCheckboxPrivacy, getContext().getString(R.string.error_agbnotaccepted));
		}

		// True only when both boxes are ticked.
		return mCheckboxAGB.isChecked() && mCheckboxPrivacy.isChecked();
	}

	/**
	 * Marks invalid fields
	 */
	public void markInvalidFields(SourceCWCloud.DlgType... types) {

        // A null array returns before any reset, leaving existing marks in place.
        if (types == null)
            return;

        resetErrors();

        // Maps rejection types to fields: three email-related types mark the email field, a weak
        // password marks the password field, and other types are ignored. The set keeps the email
        // field once even if several email types arrive.
        for(SourceCWCloud.DlgType type : types) {
            switch(type) {
                case LOGIN_NOT_CONFIRMED:
                    // A blank message is passed, so the field is marked without explanatory text.
                    setErrorView(mEtEmail, " ");
                    break;
                case PASSWORD_TOO_WEAK:
                    setErrorView(mEtPwd, " ");
                    break;
                case LOGIN_ALREADY_TAKEN:
                    setErrorView(mEtEmail, " ");
                    break;
                case EMAIL_INVALID:
                    setErrorView(mEtEmail, " ");
                    break;
                default:
                    break;
            }
        }
        scrollToFirstErrorView(true);
	}

	private void initSalutations(Map<CMPLocale, List<CMPTextResourceSalutation>> localeCMPSalutationMap) {

		// The salutation choice is cleared on every refill, so a salutation chosen for a previous
		// country does not carry over.
		mSelectedSalutation = null;

		// Fill Salutation spinner
		final List<String> mCurrentCMPSalutations = new ArrayList<String>();
		// Salutations are listed by display text in the order of the locale's list; a locale with
		// no entry yields an empty list.
		if ((localeCMPSalutationMap.get(mSelectedLocale)) != null) {
			for (CMPTextResourceSalutation salutation : localeCMPSalutationMap.get(mSelectedLocale)) {

				mSelectedSalutation = null;
				mCurrentCMPSalutations.add(salutation.getTextResource());
			}
		}

		// Enable or disable spinner and fill
		mSalutationSpinner.setEnabled(!mCurrentCMPSalutations.isEmpty());
		ArrayAdapter<String> mArrSalAa = new ArrayAdapter<>(getContext(),
				android.R.layout.simple_spinner_item, mCurrentCMPSalutations);
		mArrSalAa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSalutationSpinner.setAdapter(mArrSalAa);
		mSalutationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				if ((localeCMPSalutationMap.get(mSelectedLocale)) != null) {
					for (CMPTextResourceSalutation salutation : localeCMPSalutationMap.get(mSelectedLocale)) {

						// Maps the displayed text back to the config key; the loop does not stop
						// at a match, so if two salutations share a text the last one wins.
						if(salutation.getTextResource().equals(mSalutationSpinner.getSelectedItem().toString()))
							mSelectedSalutation = salutation.getConfigKey();
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	public void setOnErrorListener(Runnable runnable) {
		this.mOnErrorListener = runnable;
	}
}
