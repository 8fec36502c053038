/*
 * Shows a transparent vertical panel with a switch and a description that lets the user turn order
 * push notifications on or off; the panel starts invisible. initView loads the current push status
 * on a background thread, and updateView then applies it on the main thread. updateView shows the
 * panel only when order push is off, sets the switch without firing its listener, and runs the
 * callback stored by initView. Toggling the switch goes through onCheckedChange and setPushStatus,
 * which sends the new status and feeds the result back into updateView. initView must be called
 * before any update arrives, because updateView runs the stored callback unconditionally.
 */
package de.brilaro.cewe.applib.core.ui.task.ordersuccess;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.analytics.actions.PushStateAction;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.utils.push.PushNotificationManager;
import de.brilaro.cewe.applib.core.utils.push.PushNotificationManager.StatusResult;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIService;

import std.concurrent.Exec;

public class ViewPushNotification extends LinearLayout {

    /**
     * Makes sure the ORDER_SHOW analytics event is sent at most once for each instance, however
     * often the panel is shown again.
     */
    private boolean wasVisibleOnce = false;
    private Switch mReceivePush;
    private TextView mDescription;
    private Runnable mOnViewUpdated;
    private final AbsAnalyticsCewe analytics;

    public ViewPushNotification(Context context) {
        this(context, null);
    }

    public ViewPushNotification(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewPushNotification(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setBackgroundColor(0); // Make background transparent

        // Create and setup Receive Push Switch
        mReceivePush = new Switch(getContext());
        mReceivePush.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.text_size_smaller_medium));
        mReceivePush.setTextColor(getContext().getResources().getColor(R.color.photodesk_text_color));
        mReceivePush.setTypeface(null, Typeface.BOLD);
        mReceivePush.setText(R.string.push_notification_title);
        mReceivePush.setBackgroundColor(0); // Make background transparent
        // The check listener drives the status update, while the click listener only logs
        // analytics, so setting the switch from code fires no click event.
        mReceivePush.setOnCheckedChangeListener(this::onCheckedChange);
        mReceivePush.setOnClickListener(this::onCheckedClick);

        // Create and setup Description Text
        mDescription = new TextView(getContext());
        mDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.text_size_smaller_medium));
        mDescription.setTextColor(getContext().getResources().getColor(R.color.photodesk_text_color));
        mDescription.setText(R.string.push_notification_info);
        mDescription.setBackgroundColor(0); // Make background transparent

        // Create and add the two elements
        this.setOrientation(VERTICAL);
        LinearLayout.LayoutParams switchLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        switchLayoutParams.bottomMargin = UIProperties.dipToPix(8);
        this.addView(mReceivePush, switchLayoutParams);
        this.addView(mDescription, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Starting invisible matters twice: initView only loads while the panel is not visible,
        // and updateView only reveals it when order push is off.
        this.setVisibility(View.INVISIBLE);

        // This is assigned after the setVisibility(INVISIBLE) call above, which works only because
        // the override reads analytics for VISIBLE alone.
        this.analytics = UIController.getInstance(getContext()).getCEWE().getModule(CWMAnalytics.class).getAnalytics();
    }

    public void initView(Runnable onViewUpdated) {
        this.mOnViewUpdated = onViewUpdated;
        // load the push status in the background before the view is shown
        if(this.getVisibility() != View.VISIBLE) {
            Exec.inBackground().submit(() -> {
                try {
                    XTCIService xtci = UIController.getInstance(this.getContext()).getCEWE().getModule(CWMXTCIService.class).getXTCI();
                    StatusResult xtciPushStatus = PushNotificationManager.getXTCIPushStatus(this.getContext(), xtci);
                    Exec.inMain().submit(() -> this.updateView(xtciPushStatus));
                } catch (InterruptedException e) {
                    // The fallback passes false for both values, so xtciOrderPushEnabled is false:
                    // the panel is shown with the switch off.
                    Exec.inMain().submit(() -> this.updateView(new StatusResult(false, false)));
                }
            });
        }
    }

    private void updateView(StatusResult result) {
        // The work is posted to the main thread so that callers on any thread, such as the
        // waiting-dialog task in setPushStatus, can call this safely.
        Exec.inMain().submit(() -> {
            if (!result.xtciOrderPushEnabled) {
                this.setVisibility(View.VISIBLE);
                // The parent is asked to relayout so that the panel, now visible, gets space in
                // its container.
                if (this.getParent() != null) {
                    this.getParent().requestLayout();
                }
            }
            // Without detaching the listener, setChecked would call onCheckedChange again and
            // start another setPushStatus round trip.
            mReceivePush.setOnCheckedChangeListener(null);
            mReceivePush.setChecked(result.xtciOrderPushEnabled);
            mReceivePush.setOnCheckedChangeListener(this::onCheckedChange);
            // This runs after every update, including ones caused by toggling the switch, not only
            // after the first load.
            this.mOnViewUpdated.run();
        });
    }

    private void setPushStatus(boolean status) {
        // The XTCI service is looked up on the calling thread before the task is handed to
        // WaitingDialog.forRunnable.
        final XTCIService xtci = UIController.getInstance(getContext()).getCEWE().getModule(CWMXTCIService.class).getXTCI();
        WaitingDialog.forRunnable(this.getContext(), false, null, () -> {
            try {
                StatusResult result = PushNotificationManager.setXTCIPushStatus(this.getContext(), xtci, status);
                this.updateView(result);
                // ORDER_ON is logged only when enabling from a visible panel; turning push off is
                // not logged here.
                if (status && this.getVisibility() == View.VISIBLE) {
                    this.analytics.eventPushState(PushStateAction.ORDER_ON);
                }
            } catch (InterruptedException e) {
                this.updateView(new StatusResult(PushNotificationManager.hasPermission(this.getContext()), !status));
            }
        });
    }

    /**
     * Only user changes reach this method, because updateView removes this listener while it sets
     * the switch. Enabling first asks for permission: if it is granted, push is registered; if it
     * is refused, the status is set to off.
     */
    protected void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            PushNotificationManager.verifyPermission(this.getContext(),
                    () ->  setPushStatus(true), // Register Push
                    () -> setPushStatus(false)); // Turn of Switch
        } else {
            setPushStatus(false); // Turn of Switch
        }
    }

    private void onCheckedClick(View view) {
        // This is logged on every tap, before any permission prompt or status change and whatever
        // their outcome.
        this.analytics.eventPushState(PushStateAction.ORDER_CLICK);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // Setting the panel to VISIBLE again later sends no further ORDER_SHOW event.
        if (visibility == View.VISIBLE && !this.wasVisibleOnce) {
            this.analytics.eventPushState(PushStateAction.ORDER_SHOW);
            this.wasVisibleOnce = true;
        }
    }
}
