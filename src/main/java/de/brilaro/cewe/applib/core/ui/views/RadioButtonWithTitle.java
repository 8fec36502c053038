/*
 * Lays out a RadioButton beside a vertical stack of a bold title and a text; a click anywhere on
 * the row checks the button. User changes reach the listener set by setOnCheckedChangeListener,
 * while changes made through setChecked are held back by the mSetting flag.
 */
package de.brilaro.cewe.applib.core.ui.views;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

/**
 * A radio button with a bold title above its text (payment choices).
 */
public class RadioButtonWithTitle extends LinearLayout {
	private final RadioButton mButton;
	private final TextView mTitle;
	private final TextView mText;
	private CompoundButton.OnCheckedChangeListener mListener;
	/**
	 * True only while setChecked runs, so the inner listener can tell changes made in code from
	 * the user's.
	 */
	private boolean mSetting;

	public RadioButtonWithTitle(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		mButton = new RadioButton(context);
		addView(mButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(VERTICAL);
		mTitle = new TextView(context);
		mTitle.setTypeface(null, Typeface.BOLD);
		texts.addView(mTitle);
		mText = new TextView(context);
		texts.addView(mText);
		// Weight 1 with zero width lets the texts take all the space left of the button.
		addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		mButton.setOnCheckedChangeListener((b, checked) -> {
			if (!mSetting && mListener != null) {
				mListener.onCheckedChanged(b, checked);
			}
		});
		// A click on the row only checks and never unchecks, as with a radio button.
		setOnClickListener(v -> mButton.setChecked(true));
	}

	public void setTitle(CharSequence title) {
		mTitle.setText(title);
	}

	public void setText(CharSequence text) {
		mText.setText(text);
	}

	public boolean isChecked() {
		return mButton.isChecked();
	}

	/**
	 * Checks or unchecks without telling the listener.
	 */
	public void setChecked(boolean checked) {
		mSetting = true;
		try {
			mButton.setChecked(checked);
		} finally {
			mSetting = false;
		}
	}

	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
		mListener = listener;
	}
}
