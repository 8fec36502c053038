/*
 * Settings screen with one switch for XTCI order push notifications. The layout is inflated
 * without being attached, and a background task fetches the current push status. updateView then
 * attaches the layout and sets the switch on the main thread. Switch changes go through
 * onCheckedChange to setPushStatus, which asks PushNotificationManager for permission and the new
 * status and shows the result again through updateView. Clicks only send an analytics event.
 * onLayout sizes the child margins from the controller's size.
 */
package de.brilaro.cewe.applib.core.ui.task.appsettings;

import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.actions.PushStateAction;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.views.LoadingFrame;
import de.brilaro.cewe.applib.core.utils.UtilViewGroup;
import de.brilaro.cewe.applib.core.utils.push.PushNotificationManager;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIService;

import std.concurrent.Exec;

/**
 * this view / screen displays the setting for XTCI order push notifications
 */
public class ViewAppSettings extends LoadingFrame
{
    @BindView(R.id.order_push_switch)
    Switch mOrderPushSwitch;
    @BindView(R.id.order_push_info)
    TextView mOrderPushInfo;

    private LinearLayout mLayout;
    private UIController mController;


    public ViewAppSettings(UIController ctx)
    {
        super(ctx.getContext());

        mController = ctx;
        // attachToRoot is false, so the layout is only added later by switchToView in updateView;
        // until then getParent() is null, and both updateView and onLayout check for that.
        mLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.app_settings_page,
                                                                           ViewAppSettings.this,
                                                                           false);
        ButterKnife.bind(this, mLayout);

        // Both listeners are set before any status is loaded; updateView later detaches the change
        // listener around its own setChecked call.
        mOrderPushSwitch.setOnCheckedChangeListener(this::onCheckedChange);
        mOrderPushSwitch.setOnClickListener(this::onPushStatusClick);


        // The push status query runs in the background; its result is handed back to the main
        // thread before the view is touched.
        Exec.inBackground().submit(() ->
                                                           {
                                                               try
                                                               {
                                                                   XTCIService service = mController.getCEWE()
                                                                           .getModule(
                                                                                   CWMXTCIService.class).getXTCI();
                                                                   PushNotificationManager.StatusResult result = PushNotificationManager.getXTCIPushStatus(
                                                                           getContext(),
                                                                           service);
                                                                   Exec.inMain().submit(() ->
                                                                                                {
                                                                                                    updateView(result);
                                                                                                });

                                                               }
                                                               catch (InterruptedException e)
                                                               {
                                                                   // If the status query is interrupted, the screen is
                                                                   // left by switching back to the prior UI state
                                                                   // instead of showing a switch with an unknown state.
                                                                   Exec.inMain().submit(() ->
                                                                                                {
                                                                                                    mController.switchToPriorState(
                                                                                                            UIStates.UIDirection.Backward);
                                                                                                });
                                                               }

                                                           });

    }

    private void setPushStatus(boolean status)
    {

        XTCIService service = mController.getCEWE().getModule(CWMXTCIService.class).getXTCI();
        // The request runs through a waiting dialog; updateView posts to the main thread, so it
        // can be called from whatever thread runs the runnable.
        WaitingDialog.forRunnable(getContext(), false, null, () ->
        {
            try
            {
                PushNotificationManager.StatusResult result = PushNotificationManager.setXTCIPushStatus(getContext(),
                                                                                                        service,
                                                                                                        status);
                updateView(result);
            }
            catch (InterruptedException e)
            {
                // On interrupt no server result exists, so a result is built from the current
                // permission and the opposite of the requested status, and the switch is set from
                // that result.
                PushNotificationManager.StatusResult result = new PushNotificationManager.StatusResult(
                        PushNotificationManager.hasPermission(getContext()),
                        !status);
                updateView(result);
            }
        });
    }

    protected void onCheckedChange(CompoundButton buttonView, boolean isChecked)
    {
        if (isChecked)
        {
            // Turning on needs the push permission first; if it is refused, the status is set to
            // false, which makes updateView set the switch back.
            PushNotificationManager.verifyPermission(getContext(), () ->
            {
                // accepted
                setPushStatus(true);
            }, () ->
            {
                // not accepted
                setPushStatus(false);
            });
        }
        else
        {
            setPushStatus(false);
        }
    }


    /**
     * CompoundButton toggles its checked state before calling the click listener, so isChecked
     * already holds the new value. Only real taps reach here; setChecked in updateView fires no
     * click, so no analytics event is sent for loaded values.
     */
    private void onPushStatusClick(View v)
    {
        // send analytics event
        boolean enablePushMsg = mOrderPushSwitch.isChecked();
        CWMAnalytics analytics = mController.getCEWE().getModule(CWMAnalytics.class);
        analytics.getAnalytics().eventPushState(enablePushMsg
                                                        ? PushStateAction.SETTINGS_ON
                                                        : PushStateAction.SETTINGS_OFF);
    }


    private void updateView(PushNotificationManager.StatusResult result)
    {
        Exec.inMain().submit(() ->
                                     {
                                         // The first result to arrive attaches the layout; later
                                         // results find it attached and only update the switch.
                                         if (mLayout.getParent() == null)
                                         {
                                             // Check if we are coming from a loading pop screen
                                             switchToView(mLayout, null);
                                         }

                                         // set listener to null before actual set
                                         mOrderPushSwitch.setOnCheckedChangeListener(null);
                                         // With the change listener removed, setting the loaded
                                         // value does not call onCheckedChange and so does not
                                         // send another setPushStatus request.
                                         mOrderPushSwitch.setChecked(result.xtciOrderPushEnabled);

                                         // restore listener
                                         mOrderPushSwitch.setOnCheckedChangeListener(ViewAppSettings.this::onCheckedChange);

                                     });
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        // Margins are set only once the layout has been attached by updateView, not while the
        // loading state is shown.
        if (mLayout.getParent() != null)
        {
            int sideMargin;
            int itemMargins;

            // Margins scale with the shorter side of the screen: in portrait with a controller
            // width of 1080 pixels, sideMargin is 45 and itemMargins is 90.
            if (mController.getCurrentOrientation() == Configuration.ORIENTATION_PORTRAIT)
            {
                sideMargin = mController.getWidth() / 24;
                itemMargins = mController.getWidth() / 12;
            }
            else
            {
                sideMargin = mController.getHeight() / 24;
                itemMargins = mController.getHeight() / 12;
            }

            // The array keeps one slot per child so positions stay aligned; children that are null
            // or measure exactly one dip get a null slot and are left out of the margin update.
            View[] views = new View[mLayout.getChildCount()];
            for (int i = 0; i < mLayout.getChildCount(); i++)
            {
                View v = mLayout.getChildAt(i);
                if (v == null || UIProperties.pixToDip(v.getMeasuredHeight()) == 1)
                {
                    // leave out missing views and views with a height of one dip
                    views[i] = null;
                }
                else
                {
                    views[i] = v;
                }

            }
            UtilViewGroup.setMargins(itemMargins, sideMargin, views);
        }

    }
}
