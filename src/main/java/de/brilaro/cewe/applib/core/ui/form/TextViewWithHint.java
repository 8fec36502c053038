/*
 * A vertical stack of three text views built in code: a small hint label above the main text and
 * an error line below it. Except for setHint, every text setter works on the main view. setError
 * either shows the error line or collapses it entirely.
 */
package de.brilaro.cewe.applib.core.ui.form;

import android.content.Context;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;

public class TextViewWithHint extends LinearLayout {
	protected AppCompatTextView mHintText;
	private   AppCompatTextView mMainTextView;
	private   AppCompatTextView mErrorText;

	public TextViewWithHint(Context context) {
		super(context);

		setOrientation(LinearLayout.VERTICAL);

		// The same 3dp left padding is used on all three views, so the hint, text and error line
		// up.
		final int padding = UIProperties.dipToPix(3);
		mHintText = new AppCompatTextView(context);
		mHintText.setTextColor(context.getResources().getColor(R.color.text_color_standard_hint));
		mHintText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		mHintText.setPadding(padding, 0, 0, 0);

		mMainTextView = new AppCompatTextView(context);
		mMainTextView.setTextColor(context.getResources().getColor(R.color.textBlack));
		mMainTextView.setPadding(padding, 0, 0, 0);

		mErrorText = new AppCompatTextView(context);
		mErrorText.setTextColor(0xfff4511e);
		mErrorText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		// The error line starts hidden with GONE, so it takes no height until an error is set.
		mErrorText.setVisibility(View.GONE);
		mErrorText.setPadding(padding, 0, 0, 0);


		this.addView(mHintText);
		this.addView(mMainTextView);
		this.addView(mErrorText);
	}

	public void setHint(CharSequence hint) {
		mHintText.setText(hint);
	}

	protected void setSecondaryHint(int resId) {
		// A placeholder shown in the main view while it has no text.
		mMainTextView.setHint(resId);
		// The placeholder uses the current text color so it looks like regular text, not a greyed
		// hint; if setTextColor is called later, the placeholder keeps the old color.
		mMainTextView.setHintTextColor(mMainTextView.getCurrentTextColor());
	}

	public void setHint(int hint) {
		mHintText.setText(hint);
	}

	public void setTextColor(int argb) {
		mMainTextView.setTextColor(argb);
	}

	public void setText(String text) {
		mMainTextView.setText(text);
	}

	public void setMinEms(int ems) {
		mMainTextView.setMinEms(ems);
	}

	public void setMaxEms(int ems) {
		mMainTextView.setMaxEms(ems);
	}

	public void setText(int text) {
		mMainTextView.setText(text);
	}

	public void setText(Spanned text) {
		mMainTextView.setText(text);
	}

	public void setTextSize(int sp) {
		mMainTextView.setTextSize(sp);
	}

	public void setError(String error) {
		if (error != null) {
			mErrorText.setVisibility(View.VISIBLE);
			mErrorText.setText(error);
		} else {
			// Clearing with null also collapses the line's space, so the layout below moves up.
			mErrorText.setVisibility(View.GONE);
			mErrorText.setText(null);
		}
	}

	public String getText() {
		return mMainTextView.getText().toString();
	}
}
