/*
 * Shows one address suggestion as a selectable row: a radio button on the left and, beside it, a
 * column with the address text and an initially hidden checkbox. setAddressData stores the
 * recommendation and renders its street, zip and city; toggling the checkbox writes its state back
 * into that recommendation through setTrusted. setChecked and setEnabled also enable or disable
 * the checkbox and clear any error tint from setCheckBoxToError. Tapping the address text checks
 * the radio button.
 */
package de.brilaro.cewe.applib.core.ui.form;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.method.MovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.widget.CompoundButtonCompat;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;

public class AddressRadioButton extends LinearLayout
{

    /**
     * Holds the check state; the check listener, movement method and single-line setting are all
     * applied to this button, not to the description text.
     */
    private RadioButton mRadioButton;
    private TextView mDescription;
    private CheckBox mCheckBox;
    /**
     * Null until setAddressData is called, which is why the checkbox listener tests it before
     * writing the trusted flag.
     */
    private DialogAddressRecommendations.AddressRecommendation mAddressData;
    /**
     * Captured before any error tint is applied, so setCheckBoxToNormal can restore the original
     * look after setCheckBoxToError.
     */
    private Drawable mDefaultCheckboxBackground;
    private Drawable mDefaultButtonDrawable;

    public AddressRadioButton(Context context)
    {
        super(context);
        int defaultPadding = UIProperties.GetPadding();

        setOrientation(LinearLayout.HORIZONTAL);

        // init radio button
        mRadioButton = new AppCompatRadioButton(context);
        addView(mRadioButton);

        // init sub-layout for name and checkbox
        LinearLayout layoutV = new LinearLayout(context);
        layoutV.setOrientation(LinearLayout.VERTICAL);

        // init name
        mDescription = new TextView(context);
        mDescription.setTextColor(context.getResources().getColor(R.color.dialog_description_color));
        mDescription.setPadding(defaultPadding, 0, defaultPadding, defaultPadding);
        layoutV.addView(mDescription);

        // init checkbox
        mCheckBox = new AppCompatCheckBox(context);
        layoutV.addView(mCheckBox);
        // Each toggle updates the trusted flag of the current recommendation and removes the red
        // error background, so a user's correction clears the error.
        mCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (mAddressData != null)
                mAddressData.setTrusted(isChecked);
            setCheckBoxToNormal();
        });
        // Stays hidden until setCheckBoxHint gives it a hint and makes it visible.
        mCheckBox.setVisibility(View.GONE);
        mDefaultCheckboxBackground = mCheckBox.getBackground();
        // Captured from the radio button before any change, so showRadioButtonDrawable(true) restores
        // its own drawable.
        mDefaultButtonDrawable = CompoundButtonCompat.getButtonDrawable(mRadioButton);

        // add sub-layout to main
        addView(layoutV);

        // set listener
        mDescription.setOnClickListener(v -> mRadioButton.setChecked(true));

    }

    public void setText(String text)
    {
        mDescription.setText(text);
    }

    public void setMovementMethod(MovementMethod movementMethod)
    {
        mRadioButton.setMovementMethod(movementMethod);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener)
    {
        mRadioButton.setOnCheckedChangeListener(onCheckedChangeListener);
    }

    public void showRadioButtonDrawable(boolean show)
    {
        if (show)
        {
            mRadioButton.setButtonDrawable(mDefaultButtonDrawable);
            mRadioButton.setPadding(0, 0, 0, 0);
        }
        else
        {
            // Replaces the radio circle with a transparent color resource and gives a fixed left
            // padding of 31 pixels instead of the zero padding used when the circle is shown.
            mRadioButton.setButtonDrawable(R.color.transparent);
            mRadioButton.setPadding(31, 0, 0, 0);
        }
    }

    public void setSingleLine(boolean value)
    {
        mRadioButton.setSingleLine(value);
    }

    public void setChecked(boolean value)
    {
        // The checkbox is enabled only while this row is checked, so only a selected address can
        // be marked as trusted.
        mRadioButton.setChecked(value);
        mCheckBox.setEnabled(value);
        setCheckBoxToNormal();
    }

    public boolean isChecked()
    {
        return mRadioButton.isChecked();
    }

    public void setCheckBoxHint(String text)
    {
        mCheckBox.setVisibility(View.VISIBLE);
        mCheckBox.setHint(text);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // Passes the state on to both children explicitly and resets the checkbox background
        // before updating the container itself.
        mRadioButton.setEnabled(enabled);
        mCheckBox.setEnabled(enabled);
        setCheckBoxToNormal();
        super.setEnabled(enabled);
    }

    public DialogAddressRecommendations.AddressRecommendation getAddressData()
    {
        return mAddressData;
    }

    public void setAddressData(DialogAddressRecommendations.AddressRecommendation addressData)
    {
        this.mAddressData = addressData;
        // addressData must not be null, since its getters are called directly. For street "Main St
        // 1", zip "12345" and city "Town", the text becomes two lines: "Main St 1" and "12345
        // Town".
        setText(addressData.getStreet() + "\n" + addressData.getZip() + " " + addressData.getCity());
    }

    public void setCheckBoxToError()
    {
        // Semi-transparent red, alpha 150 of 255; it stays until the checkbox is toggled or
        // setChecked or setEnabled is called.
        mCheckBox.setBackgroundColor(Color.argb(150, 255, 51, 51));
    }

    private void setCheckBoxToNormal()
    {
        mCheckBox.setBackground(mDefaultCheckboxBackground);
    }
}
