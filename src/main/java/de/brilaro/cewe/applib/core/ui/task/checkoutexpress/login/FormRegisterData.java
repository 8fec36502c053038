/*
 * Registration form built by the base form from the short registration address layout, covering
 * login email, password with confirmation, names, birthdate, store, newsletter and age
 * confirmation. validateField adds length and equality rules on top of the base checks, and
 * formValidates runs them over all fields. getForm and setForm translate between the fields and an
 * XTCI User, and both look up the required minimum age from the cached terms.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.form.BaseFormView;
import de.brilaro.cewe.applib.core.ui.form.IFormValidate;
import de.brilaro.cewe.applib.core.ui.form.IFormViewModel;
import de.brilaro.cewe.applib.core.ui.form.model.FieldName;
import de.brilaro.cewe.applib.core.ui.task.info.TimedCacheTerms;
import de.brilaro.cewe.resources.provider.addresslayoutprovider.AddressType;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.Addresses;
import de.brilaro.cewe.xtci.model.InnerElementBoolean;
import de.brilaro.cewe.xtci.model.InnerElementInt;
import de.brilaro.cewe.xtci.model.InnerElementString;
import de.brilaro.cewe.xtci.model.User;
import de.brilaro.core.text.UtilText;

import java.util.ArrayList;
import java.util.List;

public class FormRegisterData extends BaseFormView implements IFormViewModel<User>, IFormValidate {

    /**
     * Passwords of 6 to 40 characters inclusive pass; for example, 5 fails the minimum and 41
     * fails the maximum.
     */
    private static final int MAX_PASSWORD_LENGTH = 40;
    private static final int MIN_PASSWORD_LENGTH = 6;

    private static final int MIN_NAME_LENGTH = 1;

    public FormRegisterData(UIController ctrl) {
        super(ctrl, AddressType.REGISTRATION_SHORT);
    }

    /**
     * Clears the listed fields, unticks the newsletter and removes errors; the age check and
     * salutation keep their values.
     */
    public void resetAll() {
        setFieldValue(FieldName.LOGIN, null);
        setFieldValue(FieldName.PASSWORD, null);
        setFieldValue(FieldName.CONFIRM_PASSWORD, null);
        setFieldValue(FieldName.FIRSTNAME, null);
        setFieldValue(FieldName.LASTNAME, null);
        setFieldValue(FieldName.BIRTHDATE, null);
        setFieldValue(FieldName.STORE_PICKER, null);
        setNewsletterChecked(false);
        resetErrors();
    }


    @Override
    protected boolean validateField(FieldName name) {
        if (!super.validateField(name)) {
            return false;
        }
        switch (name) {
            case PASSWORD:
                if (getFieldValue(FieldName.PASSWORD).length() < MIN_PASSWORD_LENGTH) {
                    setError(FieldName.PASSWORD, getContext().getString(R.string.form_register_shortpassword, "" + MIN_PASSWORD_LENGTH));
                    return false;
                }
                if (getFieldValue(FieldName.PASSWORD).length() > MAX_PASSWORD_LENGTH) {
                    setError(FieldName.PASSWORD, getContext().getString(R.string.form_register_longpassword, "" + MAX_PASSWORD_LENGTH));
                    return false;
                }
            case CONFIRM_PASSWORD:
                // Compares exact strings, so a confirmation of "secret " against a password of
                // "secret" fails.
                if (!getFieldValue(FieldName.CONFIRM_PASSWORD).equals(getFieldValue(FieldName.PASSWORD))) {
                    setError(FieldName.CONFIRM_PASSWORD, getContext().getString(R.string.form_register_passwords_not_equal));
                    return false;
                }
            case FIRSTNAME:
                if (getFieldValue(FieldName.FIRSTNAME).length() < MIN_NAME_LENGTH) {
                    setError(FieldName.FIRSTNAME, getContext().getString(R.string.form_address_shortfirstname, "" + MIN_NAME_LENGTH));
                    return false;
                }
            case LASTNAME:
                if (getFieldValue(FieldName.LASTNAME).length() < MIN_NAME_LENGTH) {
                    setError(FieldName.LASTNAME, getContext().getString(R.string.form_address_shortlastname, "" + MIN_NAME_LENGTH));
                    return false;
                }
        }
        return true;
    }


    @Override
    public boolean formValidates() {
        // resetErrors comes first so errors from a previous submission are cleared; only on
        // failure is setFocusOrderOnErrors(true) called.
        resetErrors();
        boolean result = validateFields();
        if (!result) {
            setFocusOrderOnErrors(true);
        }
        return result;
    }

    @Override
    public void getForm(User user) {
        user.setLogin(new InnerElementString(getTrimmedOrEmptyFieldValue(FieldName.LOGIN).toLowerCase()));
        user.setContactEmail(new InnerElementString(getTrimmedOrEmptyFieldValue(FieldName.LOGIN).toLowerCase()));
        user.setPwd(new InnerElementString(getFieldValue(FieldName.PASSWORD)));
        user.setAcceptNewsLetter(new InnerElementBoolean(getNewsletterChecked()));

        // The store is written only when a non-blank value is chosen, so an empty picker leaves
        // the user's last location untouched.
        String selectedValue = getFieldValue(FieldName.STORE_PICKER);
        if (selectedValue != null && ! UtilText.isBlank(selectedValue)) {
            user.setLastLocationId(new InnerElementString(selectedValue));
        }

        // Alterscheck
        if (Boolean.valueOf(getFieldValue(FieldName.AGE_CHECK))) {
            // Boolean.valueOf yields true only for "true" in any letter case, so a null or other
            // value skips this block. The stored confirmation is the current minimum age from the
            // terms, not an age entered by the user.
            CWMXTCIService xtciService = mController.getCEWE().getModule(CWMXTCIService.class);
            int age = TimedCacheTerms.getMinimumAge(mController, xtciService.getXTCI());
            user.setMinimumAgeConfirmed(new InnerElementInt(age));
        }

        // Registration carries exactly one address holding salutation, names and birthdate, each
        // trimmed or empty.
        Address address = new Address();
        address.setSalutation(getTrimmedOrEmptyFieldValue(FieldName.SALUTATION));
        address.setFirstname(getTrimmedOrEmptyFieldValue(FieldName.FIRSTNAME));
        address.setLastname(getTrimmedOrEmptyFieldValue(FieldName.LASTNAME));
        address.setBirthdate(getTrimmedOrEmptyFieldValue(FieldName.BIRTHDATE));
        Addresses addresses = new Addresses();
        List<Address> addressList = new ArrayList<>();
        addressList.add(address);
        addresses.setAddresses(addressList);
        user.setAddresses(addresses);
    }

    @Override
    public void setForm(User user) {
        // Expects non-null contact email, login and newsletter elements. A missing password
        // becomes "" in both password fields, and an empty contact email falls back to the login.
        String password;
        if (user.getPwd() == null) {
            password = "";
        } else {
            password = user.getPwd().getValue();
        }
        String tmp = user.getContactEmail().getValue();
        if (tmp == null || tmp.length() < 1) {
            tmp = user.getLogin().getValue();
        }

        setFieldValue(FieldName.LOGIN, tmp);
        setFieldValue(FieldName.PASSWORD, password);
        setFieldValue(FieldName.CONFIRM_PASSWORD, password);
        setNewsletterChecked(user.getAcceptNewsLetter().isValue());
        CWMXTCIService xtciService = mController.getCEWE().getModule(CWMXTCIService.class);
        int ageToCheck = TimedCacheTerms.getMinimumAge(mController, xtciService.getXTCI());
        // The box is ticked when the confirmed age reaches the current requirement. A confirmation
        // of 18 against a required 16 ticks it, 16 against 18 does not, and no confirmation counts
        // as 0.
        int userAge = user.getMinimumAgeConfirmed() == null ? 0 : user.getMinimumAgeConfirmed().getValue();
        setFieldValue(FieldName.AGE_CHECK, Boolean.toString(userAge >= ageToCheck));
        if (user.getLastLocationId() != null) {
            setFieldValue(FieldName.STORE_PICKER, user.getLastLocationId().getValue());
        }
    }

    public void setPartialForm(String username, String password) {
        setFieldValue(FieldName.LOGIN, username);
        setFieldValue(FieldName.PASSWORD, password);
        // The confirmation is cleared so the user must retype the password; names and other fields
        // keep their values.
        setFieldValue(FieldName.CONFIRM_PASSWORD, "");
        setNewsletterChecked(false);
    }
}
