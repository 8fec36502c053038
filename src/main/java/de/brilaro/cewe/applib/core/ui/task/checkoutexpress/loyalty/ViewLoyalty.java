/*
 * Builds the loyalty-program form for express checkout. It shows one radio button per supported
 * partner that a program lookup recognises, a single "no program" choice ahead of them, and an ID
 * field with an optional prefix label and explanation text. The constructor inflates the layout,
 * fills the choices from the model's partner list, then restores the model's saved partner data.
 * The checked-change listeners keep the selected option in a shared field that getPaybackOption
 * and getPaybackId read later. Static helpers format a summary string and validate a number's Luhn
 * check digit.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.loyalty;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview.ModelLoyaltyProgram;
import de.brilaro.cewe.xtci.model.LoyaltyPartner;
import de.brilaro.cewe.xtci.model.LoyaltyPartnerData;

public class ViewLoyalty extends FrameLayout{
    ViewGroup mLayout;
    ViewGroup mOptionsGroup;
    EditText mProgramId;
    TextView mProgramIdPrefix;
    ViewGroup mPinRow;
    ViewGroup mIdRow;
    TextView mExplanationView;
    /**
     * Selected option: "0" for no program, otherwise the chosen program's name. It stays null if
     * no choice is ever checked, for example when the group is empty.
     */
    String mPaybackOptionString;
    EditText mPin;

    public ViewLoyalty(Context context, ModelLoyaltyProgram model) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflating without a parent ignores the layout root's own layout attributes, so addView
        // gives it this FrameLayout's default params.
        mLayout = (ViewGroup) inflater.inflate(R.layout.form_loyalty, null);
        addView(mLayout);

        mOptionsGroup           = (RadioGroup) mLayout.findViewById(R.id.radio_buttons);
        mProgramId              = mLayout.findViewById(R.id.program_id);
        mProgramIdPrefix        = mLayout.findViewById(R.id.program_id_prefix);
        mPinRow                 = mLayout.findViewById(R.id.pin_row);
        mIdRow                  = mLayout.findViewById(R.id.id_row);
        mPin                    = mLayout.findViewById(R.id.pin);
        mExplanationView        = mLayout.findViewById(R.id.explanation_view);

        // The explanation starts hidden until a program with explanation text is selected. Nothing
        // in this class shows the PIN row again.
        mExplanationView.setVisibility(GONE);
        mExplanationView.setPadding(UIProperties.GetPadding(), UIProperties.dipToPix(10), UIProperties.GetPadding(), UIProperties.GetPadding());
        mPinRow.setVisibility(GONE);

        // The choices must exist before refreshUI runs, because it selects among them by tag.
        initUI(model);
        refreshUI(model.getLoyaltyPartnerData());
    }

    protected void initUI(ModelLoyaltyProgram model){
        // Clearing first lets this run again without duplicating choices.
        mOptionsGroup.removeAllViews();
        if(model.getSupportedLoyaltyPartners() != null) {
            // This is true only for the first recognised partner, so exactly one "no program"
            // button appears, ahead of all programs. Partners that findProgram does not know by ID
            // are skipped, and with none recognised the group stays empty.
            boolean addNoneOption = true;
            for(LoyaltyPartner loyaltyPartner: model.getSupportedLoyaltyPartners()){
                LoyaltyProgram loyaltyProgram = LoyaltyProgram.findProgram(loyaltyPartner.getId(), null);
                if(loyaltyProgram == null){
                    continue;
                }
                mOptionsGroup.addView(createLoyaltyChoice(loyaltyProgram, addNoneOption));
                addNoneOption = false;
            }
        }
    }

    /**
     * When asked, first adds the "no program" button straight into the group, so it precedes the
     * program button that the caller adds. Each tag is the value refreshUI matches against the
     * saved type: "0" for none, the program's name otherwise.
     */
    protected RadioButton createLoyaltyChoice(LoyaltyProgram loyaltyProgram, boolean addNoneOption){

        if(addNoneOption){
            AppCompatRadioButton rb1 = new AppCompatRadioButton(getContext());
            rb1.setText(loyaltyProgram.getNoLoyaltyProgramStr());
            rb1.setTag("0");

            rb1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if(isChecked){
                        // INVISIBLE rather than GONE keeps the ID row's space, so the form does
                        // not shift when switching choices.
                        mIdRow.setVisibility(INVISIBLE);
                        mPaybackOptionString = "0";
                    }

                }
            });
            mOptionsGroup.addView(rb1);
        }


        AppCompatRadioButton rb2 = new AppCompatRadioButton(getContext());
        rb2.setText(getContext().getResources().getString(loyaltyProgram.getNameRes()));
        rb2.setTag(""+loyaltyProgram.getXtciName());
        rb2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked) {
                    mIdRow.setVisibility(VISIBLE);
                    mPaybackOptionString = loyaltyProgram.getXtciName();
                    // Switching programs clears any typed ID. Checking a button fires this
                    // listener, so refreshUI must check the button before it restores a saved ID.
                    mProgramId.setText("");
                    int loyaltyIdPrefix = loyaltyProgram.getLoyaltyIdPrefix();
                    // A resource ID of zero means the program has no prefix label; the same rule
                    // applies to the explanation below.
                    if(loyaltyIdPrefix != 0){
                        mProgramIdPrefix.setVisibility(VISIBLE);
                        mProgramIdPrefix.setText(loyaltyIdPrefix);
                    } else {
                        mProgramIdPrefix.setVisibility(GONE);
                    }
                    int enterProgramId = loyaltyProgram.getEnterLoyaltyIdRes();
                    if(enterProgramId != 0){
                        mExplanationView.setVisibility(VISIBLE);
                        mExplanationView.setText(enterProgramId);
                    } else {
                        mExplanationView.setVisibility(GONE);
                    }

                    mProgramId.requestFocus();
                }
            }
        });
        return rb2;
    }

    /**
     * Restores the form from saved partner data. It selects the button whose tag equals the saved
     * type, shows that program's prefix and explanation, and fills the ID and PIN. A null
     * partnerData or an unmatched type falls back to the first button with empty fields.
     */
    public void refreshUI(LoyaltyPartnerData partnerData){
        if(partnerData != null){
            // String concatenation turns a null type into the text "null" rather than throwing.
            String programName = ""+partnerData.getType();
            boolean found = false;
            for(int i=0; i<mOptionsGroup.getChildCount(); i++){
                RadioButton radioButton = (RadioButton) mOptionsGroup.getChildAt(i);
                if(programName.equals(radioButton.getTag())){
                    radioButton.setChecked(true);
                    mPaybackOptionString = partnerData.getType();
                    found = true;
                    break;
                }
            }

            // Looked up by name, because the saved data carries the type name rather than a
            // numeric ID.
            LoyaltyProgram loyaltyProgram = LoyaltyProgram.findProgram(0, partnerData.getType());

            if(loyaltyProgram != null){
                int loyaltyIdPrefixRes = loyaltyProgram.getLoyaltyIdPrefix();
                if(loyaltyIdPrefixRes != 0){
                    mProgramIdPrefix.setText(loyaltyIdPrefixRes);
                } else {
                    mProgramIdPrefix.setText("");
                }
                int enterLoyaltyId = loyaltyProgram.getEnterLoyaltyIdRes();

                if(enterLoyaltyId != 0){
                    mExplanationView.setVisibility(VISIBLE);
                    mExplanationView.setText(enterLoyaltyId);
                } else {
                    mProgramIdPrefix.setText("");
                    mExplanationView.setVisibility(GONE);
                }
            } else {
                mProgramIdPrefix.setText("");
                mExplanationView.setVisibility(GONE);
            }

            // A stored ID that begins with the program's prefix text is shown without it, since
            // the prefix has its own label. With prefix "AB", the ID "AB123" shows as "123", while
            // "XY123" stays unchanged.
            if(partnerData.getLoyaltyId() != null){
                String loyaltyId = partnerData.getLoyaltyId();
                if(loyaltyProgram != null){
                    int loyaltyIdPrefixRes = loyaltyProgram.getLoyaltyIdPrefix();
                    if(loyaltyIdPrefixRes != 0){
                        String prefix = getContext().getResources().getString(loyaltyIdPrefixRes);
                        if(loyaltyId.startsWith(prefix)){
                            loyaltyId = loyaltyId.substring(prefix.length());
                        }
                    }
                }
                mProgramId.setText(loyaltyId);
            } else {
                mProgramId.setText("");
            }

            if(partnerData.getPin() != null){
                mPin.setText(partnerData.getPin());
            } else {
                mPin.setText("");
            }


            // With no matching button, the values filled above are cleared again and the first
            // button, the "no program" choice whenever any program was recognised, is selected.
            if (!found) {
                // getChildAt returns null when the group has no children, hence the null check.
                RadioButton radioButton = (RadioButton) mOptionsGroup.getChildAt(0);
                if (radioButton != null) radioButton.setChecked(true);
                mPin.setText("");
                mProgramId.setText("");
            }

        } else {
            mPin.setText("");
            mProgramId.setText("");
            RadioButton radioButton = (RadioButton) mOptionsGroup.getChildAt(0);
            if (radioButton != null) radioButton.setChecked(true);
        }
    }

    /**
     * Maps a numeric option to a display name: 0 gives "-", an ID that findProgram knows gives
     * that program's name, and anything else throws.
     */
    public static String getProgramOptionString(Context context, int paybackOption) {
        if (paybackOption == 0) {
            return "-";
        }
        LoyaltyProgram loyaltyProgram = LoyaltyProgram.findProgram(paybackOption, null);
        if (loyaltyProgram == null) {
            throw new RuntimeException("Unknown payback-option: "+paybackOption);
        }
        return context.getResources().getString(loyaltyProgram.nameRes);
    }

    /**
     * Returns the label and saved ID of the supported partner whose name equals the saved type. If
     * building that text throws, including when no program matches the name, it returns that
     * program's "no program" text or the generic one. Without a match, the second loop returns
     * after its first partner; an empty list yields "".
     */
    public static String getProgramOptionString(Context context, ModelLoyaltyProgram model) {
        if(model == null || model.getSupportedLoyaltyPartners() == null){
            return context.getResources().getString(R.string.no_loyalty_program);
        }

        for(LoyaltyPartner loyaltyPartner : model.getSupportedLoyaltyPartners()){
            if(loyaltyPartner == null || loyaltyPartner.getName() == null || model == null || model.getLoyaltyPartnerData() == null
                    || model.getLoyaltyPartnerData().getType() == null){
                continue;
            }
            LoyaltyProgram loyaltyProgram = LoyaltyProgram.findProgram(0, loyaltyPartner.getName());
            if(loyaltyPartner.getName().equals(model.getLoyaltyPartnerData().getType())){
                try {
                    return context.getResources().getString(loyaltyProgram.getLoyaltyIdRes()) + " " + model.getLoyaltyPartnerData().getLoyaltyId();
                } catch (Exception e){
                    return context.getResources().getString(loyaltyProgram != null ? loyaltyProgram.getNoLoyaltyProgramStr() : R.string.no_loyalty_program);
                }
            }
        }

        // no selected partner: fall back to the "no program" text of the first supported partner
        for(LoyaltyPartner loyaltyPartner : model.getSupportedLoyaltyPartners()){
            LoyaltyProgram loyaltyProgram = LoyaltyProgram.findProgram(0, loyaltyPartner.getName());
                return context.getResources().getString(loyaltyProgram != null ? loyaltyProgram.getNoLoyaltyProgramStr() : R.string.no_loyalty_program);
        }
        return "";
    }

    /**
     * Accepts a 10-digit number, which gets the fixed six-digit prefix prepended, or a 16-digit
     * number that must already start with it; any other length throws. It returns the full
     * 16-digit number when its last digit matches the Luhn check digit computed over the other 15.
     */
    static String performPayBackLuhnCheck(String paybackId) throws InvalidPaybackId{
        if(paybackId == null){
            throw new IllegalArgumentException("payback number is null.");
        }
        if (paybackId.length() == 10) {
            paybackId = "308342" + paybackId;
        } else if (paybackId.length() == 16) {
            if (!paybackId.startsWith("308342")) {
                throw new InvalidPaybackId("payback number must start with (308342).");
            }
        } else {
            throw new InvalidPaybackId("payback number ("+paybackId+") has wrong length.");
        }

        int sum = 0;
        int digit;
        // Walking left from the second-to-last digit, every other digit is doubled, and a
        // two-digit result is reduced by 9, so 7 becomes 14, then 5. A non-digit character makes
        // parseInt throw NumberFormatException.
        for (int i = paybackId.length() - 2; i >= 0; i -= 2) {
            digit = Integer.parseInt(""+ paybackId.charAt(i));
            digit *= 2;
            if (digit > 9) {
                digit -= 9;
            }
            sum += digit;
        }
        // The remaining digits, from the third-to-last leftwards, are added unchanged. The final
        // digit is left out of both loops.
        for (int i = paybackId.length() - 3; i >= 0; i -= 2) {
            sum += Integer.parseInt(""+ paybackId.charAt(i));
        }
        // The check digit lifts the sum to a multiple of ten: a sum of 67 needs 3, and the outer
        // modulo turns a sum of 70 into 0 instead of 10.
        int checkSum = (10 - (sum % 10)) % 10;
        if (checkSum != Integer.parseInt(""+ paybackId.charAt(paybackId.length() - 1))) {
            throw new InvalidPaybackId("payback number ("+paybackId+") is not valid.");
        }
        return paybackId;
    }

    public String getPaybackOption(){
        return mPaybackOptionString;
    }

    /**
     * Returns null for the "no program" choice or when verifyLoyaltyId rejects the typed text;
     * otherwise it returns the typed text without the prefix label. An option name that
     * findProgram does not know throws RuntimeException.
     */
    public String getPaybackId() throws InvalidPaybackId {
        if("0".equals(mPaybackOptionString)){
            return null;
        }

        LoyaltyProgram program = LoyaltyProgram.findProgram(0, mPaybackOptionString);
        if (program == null) {
            throw new RuntimeException("Unknown payback-option");
        }

        if(program.verifyLoyaltyId(mProgramId.getText().toString())){
            return mProgramId.getText().toString();
        } else {
            return null;
        }
    }

    /**
     * Checked exception explaining why a number failed performPayBackLuhnCheck.
     */
    public static class InvalidPaybackId extends Exception{

        public InvalidPaybackId() {
            super();
        }

        public InvalidPaybackId(String message) {
            super(message);
        }

        public InvalidPaybackId(String message, Throwable cause) {
            super(message, cause);
        }


        public InvalidPaybackId(Throwable cause) {
            super(cause);
        }
    }

}
