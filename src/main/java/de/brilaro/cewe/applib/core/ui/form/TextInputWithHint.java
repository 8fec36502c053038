/*
 * A Material text input layout that adopts the EditText child added to it and forwards text,
 * filter, IME and layout settings to that child. addView captures the EditText and applies the
 * emoji restriction read from the attributes. It also wires listeners that clear the error on
 * typing or on focus, and that report focus loss to an OnInputDoneListener. Most methods use
 * mCustomEditText directly, so they need the EditText child to have been added first.
 */
package de.brilaro.cewe.applib.core.ui.form;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.brilaro.wdg.skia.TextShaper;

import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.core.collections.Arrays;

public class TextInputWithHint extends TextInputLayout implements IErrorSettable {
	/**
	 * Code point ranges that EmojiFilter rejects; the last range covers every code point beyond
	 * the Basic Multilingual Plane.
	 */
	protected static TextShaper.UnicodeRange[] sForbiddenRanges = {
					new TextShaper.UnicodeRange("Miscellaneous Symbols", 0x2600, 0x26FF),
					new TextShaper.UnicodeRange("Dingbats", 0x2700, 0x27BF),
					new TextShaper.UnicodeRange("outside BMP", 0x10000, Integer.MAX_VALUE)

	};

	private EditText mCustomEditText;
	private boolean  isFirstSetErrorCall  = true;
	/**
	 * Set once by the first setError call; when true, clearing an error keeps its reserved space
	 * instead of collapsing it.
	 */
	private boolean  mPreserveErrorSpace  = false;
	private boolean  mDisallowEmojiAttr   = false;
	private OnInputDoneListener mOnInputDoneListener;

	public TextInputWithHint(Context context) {
		super(context);
	}

	public TextInputWithHint(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextInputWithHint(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray ta = context.obtainStyledAttributes(R.styleable.TextInputWithHint);
		try {
			final boolean disallowEmoji = ta.getBoolean(R.styleable.TextInputWithHint_disallowEmoji, false);
			// Runs before any child is added, while mCustomEditText is still null, so
			// the setting is applied in addView once the inner EditText exists.
			mDisallowEmojiAttr = disallowEmoji;
		}finally {
			ta.recycle();
		}
	}

	@Override public void addView(View child, int index, ViewGroup.LayoutParams params) {
		// Only EditText children are adopted; other views are added unchanged. With several
		// EditText children, the last one added wins.
		if (child instanceof EditText) {
			mCustomEditText = (EditText) child;
			if (mDisallowEmojiAttr) {
				disallowEmoji(true);
			}
			mCustomEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					// The error is cleared before each edit, so it disappears as soon as the user
					// starts correcting the input.
					setError(null);
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});
			// This replaces any focus listener already on the child. Gaining focus clears the
			// error, and losing focus counts as input done.
			child.setOnFocusChangeListener((v, hasFocus) -> {
				if (hasFocus) {
					setError(null);
				} else {
					if (mOnInputDoneListener != null) {
						mOnInputDoneListener.onInputDone(this);
					}
				}
			});
		}

		super.addView(child, index, params);
	}

	/**
	 * setFocusNext and setFocusDone set the same listener, so only the last of these three calls
	 * takes effect.
	 */
	public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
		mCustomEditText.setOnEditorActionListener(listener);
	}

	public void setInputDoneListener(OnInputDoneListener hl) {
		mOnInputDoneListener = hl;
	}

	@Override public void setError(CharSequence errorText) {
		// Clearing an error turns error display off, which collapses its space, unless the first
		// setError call found error display already enabled.
		if (!checkPreserveErrorSpace()) {
			if (errorText == null) {
				setErrorEnabled(false);
			}
		}
		super.setError(errorText);
	}

	private boolean checkPreserveErrorSpace() {
		// Only the first call decides; by then, error display can only have been enabled by the
		// layout or by code that ran before.
		if (isFirstSetErrorCall) {
			if (isErrorEnabled()) {
				mPreserveErrorSpace = true;
			}
		}
		isFirstSetErrorCall = false;
		return mPreserveErrorSpace;
	}

	public String getText() {
		return mCustomEditText.getText().toString();
	}

	public void setText(CharSequence s) {
		// Hint animation is turned off for the programmatic change so the floating hint moves
		// without animating; the previous setting is then restored.
		boolean tmpAnimationEnabled = isHintAnimationEnabled();
		setHintAnimationEnabled(false);
		mCustomEditText.setText(s);
		setHintAnimationEnabled(tmpAnimationEnabled);
	}

	public void addTextChangedListener(TextWatcher watcher) {
		mCustomEditText.addTextChangedListener(watcher);
	}

	public void setInputType(int inputType) {
		mCustomEditText.setInputType(inputType);
	}

	public void setImeOptions(int imeOptions) {
		mCustomEditText.setImeOptions(imeOptions);
	}

	protected void removeFilter(Class<?> filterClass) {
		InputFilter[] filters = Arrays.cow(mCustomEditText.getFilters(),cow-> {
			// The loop runs backward so each removal leaves the indices still to be visited
			// unchanged. isAssignableFrom also matches subclasses.
			for (int i = cow.size() - 1; i >= 0; i--) {
				if (filterClass.isAssignableFrom(cow.get(i).getClass())) {
					cow.remove(i);
				}
			}
		});
		mCustomEditText.setFilters(filters);
	}

	protected void addFilter(InputFilter filter) {
		final InputFilter[] filters = mCustomEditText.getFilters();
		// The new filter goes last, so it sees text already changed by the filters before it.
		InputFilter[] filtersNew = java.util.Arrays.copyOf(filters, filters.length+1);
		filtersNew[filtersNew.length-1] = filter;
		mCustomEditText.setFilters(filtersNew);
	}

	protected void removeAddFilter(final Class<?> filterClass, final InputFilter filter) {
		// Removing before adding replaces a filter type; with a null filter the type is only
		// removed.
		if (filterClass != null) {
			removeFilter(filterClass);
		}
		if (filter != null) {
			addFilter(filter);
		}
	}

	public void setMaxTextLength(int length) {
		// A negative length removes the limit. For example, 10 replaces any existing LengthFilter
		// with a limit of 10, and -1 removes it.
		final InputFilter.LengthFilter filter =  (length >= 0 ? new InputFilter.LengthFilter(length) : null);
		removeAddFilter(InputFilter.LengthFilter.class, filter);
	}

	public void setTextSize(float size) {
		mCustomEditText.setTextSize(size);
	}

	public void setLines(int nrLines) {
		// Setting both values fixes the height at exactly nrLines. A value of 1 leaves the
		// single-line setting unchanged.
		mCustomEditText.setLines(nrLines);
		mCustomEditText.setMaxLines(nrLines);
		if (nrLines > 1) {
			mCustomEditText.setSingleLine(false);
			// This overwrites all earlier IME options; without an enter action, the Enter key can
			// insert line breaks.
			mCustomEditText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
		}
	}

	public void setAdapter(ArrayAdapter<String> adapter) {
		// Autocompletion only works when the layout's EditText is an AutoCompleteTextView.
		if (!(mCustomEditText instanceof AutoCompleteTextView)) {
			throw new IllegalStateException("EditText must be an AutoCompleteTextView");
		}
		((AutoCompleteTextView)mCustomEditText).setAdapter(adapter);
	}

	public void setFocusNext(View next) {
		// The listener only consumes the Next action; other actions fall through to the default
		// handling.
		mCustomEditText.setOnEditorActionListener((v, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_NEXT) {
				next.requestFocus();
				return true;
			}
			return false;
		});
	}

	public void setFocusDone() {
		// Every editor action closes the keyboard and is consumed.
		mCustomEditText.setOnEditorActionListener((v, actionId, event) -> {
			UtilsAndroid.closeKeyboard(this.getContext(), v.getWindowToken());
			return true;
		});
	}

	public void setSingleLine(boolean single) {
		mCustomEditText.setSingleLine(single);
	}

	public void setMinWidth(int minPixels) {
		mCustomEditText.setMinWidth(minPixels);
	}

	public void setEllipsize(TextUtils.TruncateAt truncateAt) {
		mCustomEditText.setEllipsize(truncateAt);
	}

	public void disallowEmoji(boolean dissallowEmoji) {
		mCustomEditText.getFilters();
		if (!dissallowEmoji) {
			// Passing a new filter on true replaces any existing EmojiFilter, so repeated calls
			// never stack duplicates.
			removeAddFilter(EmojiFilter.class, null);
		} else {
			removeAddFilter(EmojiFilter.class, new EmojiFilter());
		}
	}

	public interface OnInputDoneListener {
		void onInputDone(View view);
	}


	protected static class EmojiFilter implements InputFilter {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			// The loop walks whole code points so that surrogate pairs outside the BMP are checked
			// as single characters.
			for (int i = start; i < end; ) {
				final int codePoint = Character.codePointAt(source, i);
				for(TextShaper.UnicodeRange fr : sForbiddenRanges) {
					if (fr.inRange(codePoint)) {
						// One forbidden code point rejects the whole inserted chunk. For example,
						// pasting "Hi ☀" (U+2600) inserts nothing, while returning null keeps the
						// input unchanged.
						return "";
					}
				}
				i += Character.charCount(codePoint);
			}
			return null;
		}
	}
}
