/*
 * Builds a partner-code entry form in code: a header strip with an optional bold title and a
 * centred prompt, and below it a code field centred horizontally with an OK text button to its
 * right. Tapping OK passes the field's current text to the given listener. keyAccountOffline only
 * selects the larger text sizes.
 */
package de.brilaro.cewe.applib.core.ui.task.appsetup;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;

public class ViewEnterPartnerCode extends RelativeLayout
{
    /**
     * Read when OK is tapped; its id 2 anchors the button's RIGHT_OF and ALIGN_BOTTOM rules.
     */
    private EditText mPartnerCodeEdit;
    private TextView mOkButton;

    /**
     * Creates a new dialog view
     *
     * @param context
     * @param hasTitle
     * @param keyAccountOffline
     */
    public ViewEnterPartnerCode(Context context, boolean hasTitle, boolean keyAccountOffline, ListenerEnteredPartnerCode listenerEnteredPartnerCode)
    {
        super(context);

        int padding = UIProperties.GetPadding();

        // create panel head
        LinearLayout layoutHeadSeperator = new LinearLayout(context);
        // Id 1 lets the field and the button be placed BELOW this strip; ids 1 and 2 must differ
        // within this layout.
        layoutHeadSeperator.setOrientation(LinearLayout.HORIZONTAL);
        layoutHeadSeperator.setBackgroundColor(getContext().getResources().getColor(R.color.light_background));
        layoutHeadSeperator.setId(1);
        layoutHeadSeperator.setPadding(padding, padding, padding, padding);
        layoutHeadSeperator.setGravity(Gravity.CENTER);
        // A weight sum of 1, together with the head's weight of 1, lets the head take the whole
        // width of the strip.
        layoutHeadSeperator.setWeightSum(1);
        layoutHeadSeperator.setMinimumHeight(UIProperties.dipToPix(80));
        addView(layoutHeadSeperator, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // create head layout
        LinearLayout layoutHead = new LinearLayout(context);
        layoutHead.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams LParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        LParams.weight = 1;
        layoutHeadSeperator.addView(layoutHead, LParams);

        // create title (optional)
        if (hasTitle)
        {
            TextView lblTitle = new TextView(context);
            lblTitle.setTypeface(Typeface.DEFAULT_BOLD);
            // Mittel 16; ipad 22
            lblTitle.setTextSize(keyAccountOffline ? 22f : 16f);
            lblTitle.setGravity(Gravity.CENTER);
            layoutHead.addView(lblTitle);
        }

        // create message
        TextView lblMessage = new TextView(context);
        // Mittel 14; ipad 17
        lblMessage.setTypeface(Typeface.DEFAULT);
        // 17 sp with keyAccountOffline and 14 sp otherwise; the title uses 22 and 16.
        lblMessage.setTextSize(keyAccountOffline ? 17f : 14f);
        lblMessage.setGravity(Gravity.CENTER);
        layoutHead.addView(lblMessage);
        lblMessage.setText(R.string.dialog_code_enter_message);

        final int padding40 = UIProperties.dipToPix(40);
        // Holds 10 dp, used for the field's left margin and for the button's left and right
        // margins.
        int padding20 = UIProperties.dipToPix(10);

        mPartnerCodeEdit = new EditText(getContext());
        mPartnerCodeEdit.setHint(R.string.dialog_enter_code_hint);
        mPartnerCodeEdit.setId(2);
        mPartnerCodeEdit.setGravity(Gravity.CENTER);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Field margins are 10 dp on the left and 40 dp on the top, right and bottom.
        params.setMargins(padding20, padding40, padding40, padding40);
        params.addRule(RelativeLayout.BELOW, layoutHeadSeperator.getId());
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);

        addView(mPartnerCodeEdit, params);

        mOkButton = new TextView(getContext());
        mOkButton.setText(R.string.button_okay);
        mOkButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        mOkButton.setGravity(Gravity.CENTER);
        mOkButton.setTextColor(getResources().getColor(R.color.href));
        mOkButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With a null listener the tap does nothing; otherwise the text is passed exactly
                // as typed, even when empty or untrimmed.
                if (listenerEnteredPartnerCode!=null){
                    listenerEnteredPartnerCode.onEnteredPartnerCode(mPartnerCodeEdit.getText().toString());
                }
            }
        });
        // A fresh params object is needed because the previous one now belongs to the code field.
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(padding20, padding40, padding20, padding40);
        params.addRule(RelativeLayout.BELOW, layoutHeadSeperator.getId());
        params.addRule(RelativeLayout.RIGHT_OF, mPartnerCodeEdit.getId());
        params.addRule(RelativeLayout.ALIGN_BOTTOM, mPartnerCodeEdit.getId());
        addView(mOkButton, params);
    }


    /**
     * Callback for the OK tap; it receives the raw text of the code field.
     */
    static interface ListenerEnteredPartnerCode{
        void onEnteredPartnerCode(String code);
    }

}
