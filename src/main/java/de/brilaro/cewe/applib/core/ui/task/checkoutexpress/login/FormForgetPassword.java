/*
 * Single-field form holding the email address for a password reset. It inflates its own layout,
 * validates the address against the shared email pattern and maps it to and from a User's contact
 * email. Errors for the field are reported under FieldName.LOGIN.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.form.BaseFormView;
import de.brilaro.cewe.applib.core.ui.form.IFormValidate;
import de.brilaro.cewe.applib.core.ui.form.IFormViewModel;
import de.brilaro.cewe.applib.core.ui.form.TextInputWithHint;
import de.brilaro.cewe.applib.core.ui.form.model.FieldName;
import de.brilaro.cewe.xtci.model.InnerElementString;
import de.brilaro.cewe.xtci.model.User;

public class FormForgetPassword extends BaseFormView implements IFormViewModel<User>, IFormValidate {

    /**
     * Field initializers run after the BaseFormView constructor returns. The layout is inflated
     * as its own view with this view's layout params; the constructor and changeLayout add it.
     */
    private ViewGroup mMainLayout = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.form_forget_password, this, false);

    private TextInputWithHint mTextInputEmail = (TextInputWithHint) mMainLayout.findViewById(R.id.ed_email);

    public FormForgetPassword(Context context) {
        super(context);
        addView(mMainLayout);
    }

    protected void changeLayout() {
        super.changeLayout();

        addView(mMainLayout);
    }

    /**
     * Clears the text and any error shown by the base form.
     */
    public void resetAll() {
        mTextInputEmail.setText(null);
        resetErrors();
    }

    /**
     * Only LOGIN is mapped to a view; errors for any other field name are ignored.
     */
    public void setError(FieldName error, String errorMsg) {
        if (error == FieldName.LOGIN) {
            setErrorView(mTextInputEmail, errorMsg);
        }
    }

    public void setClickable(boolean clickable) {
        mTextInputEmail.setClickable(clickable);
    }

    public boolean validateEmail() {
        // matches needs the whole text to fit EMAIL_VALIDATION_REGEX, so an address with leading
        // or trailing spaces fails.
        if (!mTextInputEmail.getText().matches(EMAIL_VALIDATION_REGEX)) {
            setError(FieldName.LOGIN, getContext().getString(R.string.form_register_entermail));
            return false;
        }
        return true;
    }

    @Override
    public boolean formValidates() {
        // Errors are reset first so a message from an earlier attempt does not remain after the
        // address is corrected.
        resetErrors();
        return validateEmail();
    }

    public String getEmail() {
        return mTextInputEmail.getText();
    }

    @Override
    public void setForm(User user) {
        // Expects a User whose contact email element is set; only the email field is filled.
        mTextInputEmail.setText(user.getContactEmail().getValue());
    }

    /**
     * Setzt nur das E-Mail-Feld, ohne ein vollständiges User-Objekt zu benötigen.
     */
    public void setPartialForm(String email) {
        mTextInputEmail.setText(email);
    }

    @Override
    public void getForm(User user) {
        user.setContactEmail(new InnerElementString(mTextInputEmail.getText()));
    }
}
