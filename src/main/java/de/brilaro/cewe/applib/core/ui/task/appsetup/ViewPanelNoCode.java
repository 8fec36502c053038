/*
 * Vertical panel with a message above a full-width next button, for going on without a code.
 * Button clicks go to the listener given to setListener, and setEnabled switches the button
 * together with the panel.
 */
package de.brilaro.cewe.applib.core.ui.task.appsetup;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;

public class ViewPanelNoCode extends LinearLayout
{
    private Button mBtnNext;

    public ViewPanelNoCode(Context context)
    {
        super(context);
        initUI(UIProperties.IsScreenTablet());
    }

    /**
     * Text size comes from the tablet check: 18 sp on tablets and 14 sp otherwise.
     */
    private void initUI(boolean isKeyAccountOffline)
    {
        Context context = getContext();
        int padding = UIProperties.dipToPix(10);

        setOrientation(LinearLayout.VERTICAL);

        // Message
        // Mittel 14; ipad 18
        int textSize = UIProperties.IsScreenTablet() ? 18 : 14;

        TextView lblMessage = new TextView(context);
        lblMessage.setText(R.string.dialog_no_code_list_message);
        lblMessage.setPadding(0, 0, 0, padding);
        lblMessage.setTextSize(textSize);
        // Weight 1 lets the message take the height that the button, with weight 0, leaves free.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);

        this.addView(lblMessage, params);

        mBtnNext = new Button(context);
        mBtnNext.setText(R.string.dialog_btn_with_nocode_list);
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.RIGHT;
        params.weight = 0;
        addView(mBtnNext, params);
    }

    public void setListener(View.OnClickListener listener)
    {
        // The button exists from construction on, so the listener can be set at any time
        // afterwards.
        mBtnNext.setOnClickListener(listener);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        mBtnNext.setEnabled(enabled);
    }
}
