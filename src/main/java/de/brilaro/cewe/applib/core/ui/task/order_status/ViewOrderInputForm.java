package de.brilaro.cewe.applib.core.ui.task.order_status;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.ViewImage;
import de.brilaro.cewe.applib.core.R;

/**
 * Input form view for a client and order number in the form "client-order". This view behaves like a
 * search form.
 */
public class ViewOrderInputForm extends SwipeRefreshLayout {
    private LinearLayout mMainView;
    private ViewImage mHistoryButton;
    private final int mTextSizeHeader = UIProperties.dipToPix(12);
    private final int mTextSizeRegular = UIProperties.dipToPix(10);
    private final int mTextSizeSmall = UIProperties.dipToPix(8);

    /** Sets the padding for the text on the left and right side*/
    private final int paddingTextLeftRight = UIProperties.dipToPix(20);

    /** Sets the top padding for the title text*/
    private final int paddingTopText = UIProperties.dipToPix(60);

    /** Sets the top padding for the input layout*/
    private final int paddingBottomText = UIProperties.dipToPix(40);

    private final int paddingOrderTV = UIProperties.dipToPix(100);
    private final int btnSize = UIProperties.dipToPix(42);
    private final int initialChildCount;

    /** helpful value for numeric keyboard insert */
    private int lastTextInsertPosition = 0;

    private RelativeLayout mInputLayout;         // Input field
    private ViewImage mButtonRequest;       // Button to request
    private TextView mTvOrderNo;              // Text-field 'enter order no.'
    private EditText mEtOrderNo;              // Input field
    boolean mIsCurrentlyDeletingInput;

    private boolean isInErrorMode = false;
    private ScrollView mScrollView;

    /**
     * Mode to mark fields and status text in neutral state
     */
    public static final int MODE_NORMAL = 1;
    /**
     * Mode to mark fields and status text in error state
     */
    public static final int MODE_ERROR = 0;

    /**
     * Instantiates a new view order input form.
     *
     * @param context the context
     * @param attrs   the attrs
     * @param defStyle the default style
     */
    public ViewOrderInputForm(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs);
        // Starts with the spinner hidden; pull-to-refresh repeats the request.
        setRefreshing(false);
        final LinearLayout.LayoutParams WRAP_CONTENT = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        final FrameLayout.LayoutParams MATCH_PARENT = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        final LinearLayout.LayoutParams MATCH_WIDTH = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        mScrollView = new ScrollView(getContext());
        mScrollView.setLayoutParams(WRAP_CONTENT);
        addView(mScrollView);
        mMainView = new LinearLayout(getContext());
        mScrollView.addView(mMainView);
        setLayoutParams(WRAP_CONTENT);
        mMainView.setLayoutParams(MATCH_PARENT);
        mMainView.setOrientation(LinearLayout.VERTICAL);
        mMainView.setGravity(Gravity.CENTER_HORIZONTAL);

        // Input layout
        mInputLayout = new RelativeLayout(getContext());
        mInputLayout.setLayoutParams(MATCH_WIDTH);
        mInputLayout.setPadding(paddingTextLeftRight, paddingBottomText, paddingTextLeftRight , 0);

        // create button with onclick action listener to request the current status of an order
        mButtonRequest = new ViewImage(getContext());

        // 'enter order number' text
        mTvOrderNo = new TextView(getContext());
        mTvOrderNo.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSizeRegular);
        mTvOrderNo.setTextColor(Color.BLACK);
        mTvOrderNo.setText(R.string.uis_information_insert_ordernumber);
        mTvOrderNo.setPadding(
                paddingTextLeftRight,
                paddingTopText,
                paddingTextLeftRight,
                0);
        mTvOrderNo.setLayoutParams(MATCH_WIDTH);
        mTvOrderNo.setGravity(Gravity.CENTER_HORIZONTAL);

        // Input field
        mEtOrderNo = new EditText(getContext());
        mEtOrderNo.setId(7857348);
        mEtOrderNo.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSizeHeader);
        mEtOrderNo.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
        // The digit listener lets the dash through even though the input type is numeric.
        mEtOrderNo.setKeyListener(DigitsKeyListener.getInstance("0123456789-"));
        mEtOrderNo.setGravity(Gravity.CENTER_HORIZONTAL);
        mEtOrderNo.setHint(R.string.uis_information_ordernumber_placeholder);
        final RelativeLayout.LayoutParams MATCH_LEFT = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        MATCH_LEFT.addRule(RelativeLayout.CENTER_HORIZONTAL, mInputLayout.getId());
        mEtOrderNo.setLayoutParams(MATCH_LEFT);
        // The password transformation is subclassed only to return the text unmasked.
        mEtOrderNo.setTransformationMethod(new NumericKeyBoardTransformationMethod());
        // Thirteen is six client digits, the dash and six order digits.
        mEtOrderNo.setFilters(new InputFilter[]{new InputFilter.LengthFilter(13)}); // max length
        mEtOrderNo.requestFocus();
        mInputLayout.addView(mEtOrderNo);

        mIsCurrentlyDeletingInput = false;
        mMainView.addView(mTvOrderNo);
        mMainView.addView(mInputLayout);

        final EditText orderNoET = mEtOrderNo;
        orderNoET.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(final CharSequence s, final int start,
                                          final int count, final int after) {
                // Any edit clears the error state before the text changes.
                markField(MODE_NORMAL);
                mTvOrderNo.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSizeRegular);
                mTvOrderNo.setPadding(
                        paddingOrderTV,
                        paddingTopText,
                        paddingOrderTV,
                        0);
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start,
                                      final int before, final int count) {
                // A non-zero before count means characters were replaced or removed, which
                // afterTextChanged treats as deleting and so does not re-add the dash.
                if (before != 0) {
                    mIsCurrentlyDeletingInput = true;
                } else {
                    mIsCurrentlyDeletingInput = false;
                }
                lastTextInsertPosition = start;
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Auto-inserts the dash after six client digits unless the user is deleting;
                // typing "1234567" becomes "123456-7".
                if (s.length() >= 6
                        && !s.toString().contains("-")
                        && !mIsCurrentlyDeletingInput) {
                    if (s.length() == 6) {
                        s.append("-");
                    } else {
                        s.insert(6, "-");

                    }
                }
                int indexOfDash = s.toString().indexOf("-");
                // A dash past index 6 means digits were inserted before it; removing the character
                // at 6 keeps the client part six long.
                if (indexOfDash >= 7) {
                    s.delete(6, 7);
                } else if (indexOfDash != -1 && indexOfDash < 7 &&
                        s.toString()
                                .subSequence(indexOfDash + 1, s.length())
                                .length() > 6) {
                    s.delete(s.length() - 1, s.length());
                }
                // When deleting leaves seven characters with a dash, the dash is removed so the
                // next deletion works on plain digits.
                if (mIsCurrentlyDeletingInput && s.length() == 7 && indexOfDash != -1) {
                    s.replace(indexOfDash, indexOfDash + 1, "");
                }
                // Thirteen characters is the full "NNNNNN-NNNNNN" form; the request fires only
                // when the last character was just typed at the end, not on edits inside.
                if (s.length() == 13 && lastTextInsertPosition == 12) {
                    requestSpotResult();
                }
            }
        });

        mEtOrderNo.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mEtOrderNo.setImeActionLabel(
                getContext().getResources().getString(R.string.keyboard_order_send_request),
                EditorInfo.IME_ACTION_DONE);
        mEtOrderNo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                markField(MODE_NORMAL);
                requestSpotResult();
                return false;
            }
        });

        mButtonRequest.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                requestSpotResult();
                markField(MODE_NORMAL);
            }
        });
        this.setOnRefreshListener(new OnRefreshListener() {

            @Override
            public void onRefresh() {
                requestSpotResult();
            }
        });
        // Recorded after the title and input layout are added, so it counts only the fixed
        // children of the main view.
        initialChildCount = mMainView.getChildCount();
    }

    /**
     * Instantiates a new view order input form.
     *
     * @param context
     *            the {@link android.content.Context}
     */
    public ViewOrderInputForm(final Context context) {
        this(context, null);
    }

    /**
     * Instantiates a new view order input form.
     *
     * @param context
     *            the {@link android.content.Context}
     * @param attrs an {@link android.util.AttributeSet}
     */
    public ViewOrderInputForm(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Mark field. Mode {@link #MODE_NORMAL} resets all error marks.
     *
     * @param mode the mode
     */
    public void markField(final int mode) {
        switch (mode) {
        case MODE_NORMAL:
            mEtOrderNo.setTextColor(Color.BLACK);
            mTvOrderNo.setText(R.string.uis_information_insert_ordernumber);
            mTvOrderNo.setTextColor(Color.BLACK);
            break;
        case MODE_ERROR:
            // Error mode also stops the refresh spinner, so a failed request does not leave it
            // spinning.
            setRefreshing(false);
            mEtOrderNo.setTextColor(Color.RED);
            mTvOrderNo.setText(R.string.error_orderno_not_valid);
            mTvOrderNo.setTextColor(Color.RED);
            break;
        }
    }

    /**
     * Non-numeric or overflowing text gives 0, the same value the getters return for input without
     * a dash.
     */
    private int parseInt(final String string) {
        try {
            return Integer.parseInt(string);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Request spot result.
     */
    public void requestSpotResult() {
        // The keyboard is hidden only if the field still has focus; clearing focus afterwards
        // stops later calls from hiding it again.
        if (mEtOrderNo != null && mEtOrderNo.hasFocus()) {
            final InputMethodManager inputManager =
                    (InputMethodManager) getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(mEtOrderNo.getWindowToken(), 0);
            mEtOrderNo.clearFocus();
        }
        final int orderNo = parseInt(getOrderNo());
        final int customerNo = parseInt(getClientNo());
    }

    /**
     * Gets the order no.
     *
     * @return the order no
     */
    public String getOrderNo() {
        final String rawOrderNoString = mEtOrderNo.getText().toString();
        String orderNo;
        // Without a dash the input cannot be split, so both getters return "0"; with a dash the
        // order part is everything after the first dash.
        if (!rawOrderNoString.equals("") && rawOrderNoString.contains("-")) {
            int dashIndex = rawOrderNoString.indexOf("-");
            orderNo = rawOrderNoString.substring(dashIndex + 1, rawOrderNoString.length());
        } else {
            orderNo = "0";
        }
        return orderNo;
    }

    /**
     * Gets the client no.
     *
     * @return the client no
     */
    public String getClientNo() {
        final String rawClientNoString = mEtOrderNo.getText().toString();
        String clientNo;
        if (!rawClientNoString.equals("") && rawClientNoString.contains("-")) {
            int dashIndex = rawClientNoString.indexOf("-");
            // Client part is everything before the first dash, so "-123" gives an empty string
            // that parseInt turns into 0.
            clientNo = rawClientNoString.substring(0, dashIndex);
        } else {
            clientNo = "0";
        }
        return clientNo;
    }

    /**
     * Gets main view.
     *
     * @return the main view
     */
    public LinearLayout getMainView() {
        return mMainView;
    }

    public TextView getTitleView() {
        return mTvOrderNo;
    }

    /**
     * Gets layout which holds all input fields.
     * @return container for order-input-fields
     */
    public RelativeLayout getInputPanel() {
        return mInputLayout;
    }

    /**
     * Animate text boxes. Animates the vertical translation of the given view.
     * @param v view which will be animated
     * @param from not used
     * @param to not used
     * @param inputPos translation from which the animation starts
     * @param inputPos2 translation to which the view will be animated
     */
    public void animateTextBoxes(final View v,
            final int from,
            final int to, final int inputPos, final int inputPos2) {

        // Animates translationY from inputPos to inputPos2 over 500 ms; the from and to parameters
        // are not read.
        ObjectAnimator transAnimator = ObjectAnimator.ofFloat(v, "translationY", inputPos, inputPos2);
        transAnimator.setDuration(500);
        transAnimator.start();

        if(v.equals(mInputLayout)) {
            final LinearLayout.LayoutParams params =
                    new  LinearLayout.LayoutParams(v.getLayoutParams());
            // Only when the animation starts at 0 is inputPos2 added to the input layout's top
            // margin.
            if (inputPos != 0) {
                params.topMargin -= 0;
            } else {
                params.topMargin += inputPos2;
            }
            v.setLayoutParams(params);
        }
    }

    /**
     * Private transformation method for number keyboard
     */
    private class NumericKeyBoardTransformationMethod extends PasswordTransformationMethod {

        @Override
        public CharSequence getTransformation(final CharSequence source, final View view) {
            // Return the input unchanged so it is not masked
            return source;
        }
    }
}
