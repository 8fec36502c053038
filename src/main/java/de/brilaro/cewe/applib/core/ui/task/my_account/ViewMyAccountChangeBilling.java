/*
 * Builds the screen for editing the signed-in user's billing address. The constructor first loads
 * the current billing address in the background. When it arrives, it records two analytics user
 * properties, adds an address form and a save button, and keeps the whole view transparent. A
 * second background step then checks the form. The view fades in only if that step succeeds; on
 * any failure it shows an error dialog and runs the error callback instead. Saving goes through
 * the form, whose listener re-enables the button and reports success.
 */
package de.brilaro.cewe.applib.core.ui.task.my_account;

import android.animation.ObjectAnimator;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.material.snackbar.Snackbar;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.form.ButtonWithLoadingIndicator;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.address.ViewAddress;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.core.ui.views.future.SilentFutureManager;
import de.brilaro.cewe.resources.provider.addresslayoutprovider.AddressType;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.enums.AddressEnums;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.concurrent.PostFutureCallback;

import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;

public class ViewMyAccountChangeBilling extends LinearLayout {
    /**
     * Used both for the initial address load and for the save request the address form starts. The
     * save request runs through this same manager.
     */
    private FutureManager mFutureManager = new SilentFutureManager();

    public ViewMyAccountChangeBilling(final UIController ui, final XTCIService xtci,
            final Runnable onErrorCallback, final Runnable onSuccessCallback) {
        super(ui.getContext());
        setOrientation(LinearLayout.VERTICAL);

        // Twice the shared UI margin, used for the vertical padding here and for all four sides of
        // the save button, so a margin of 8 gives 16 on each side.
        final int padding = UIProperties.GetMargin() * 2;
        setPadding(0, padding, 0, padding);
        // Nothing is added to the layout until this request completes, so a failed load leaves the
        // view empty apart from its padding.
        mFutureManager.prepare(xtci.getBillingAddressAsync()).attach().addCallback(new PostFutureCallback<Address>() {
            @Override
            protected void onCompleted(final Address result) {
                ViewMyAccountChangeBilling.trackUserProperties(result, ui);
                final ViewAddress viewAddress = new ViewAddress(ui, result,
                        AddressType.BILLING_PRIVATE_MAIL);
                final ButtonWithLoadingIndicator buttonWithLoadingIndicator = new ButtonWithLoadingIndicator(
                        getContext());

                // Called back by the address form after a save attempt. The button is re-enabled
                // whatever the outcome, but the indefinite snackbar and the success callback
                // appear only for a non-null address. The snackbar stays until its OK action
                // dismisses it.
                viewAddress.setListener(address -> {
                    buttonWithLoadingIndicator.setViewState(ButtonWithLoadingIndicator.ViewState.ENABLED);
                    if (address != null) {
                        Snackbar snackbar = Snackbar.make(ViewMyAccountChangeBilling.this, getContext()
                                .getString(R.string.my_account_change_billing_address_success_text), Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction(R.string.button_ok, new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                snackbar.dismiss();
                            }
                        });
                        snackbar.show();
                        if(onSuccessCallback != null) {
                            onSuccessCallback.run();
                        }
                    }

                });

                ViewMyAccountChangeBilling.this.addView(viewAddress);

                buttonWithLoadingIndicator.setGravity(Gravity.RIGHT);
                buttonWithLoadingIndicator.setText(R.string.my_account_change_billing_address_save_text);
                buttonWithLoadingIndicator.setPadding(padding, padding, padding, padding);

                buttonWithLoadingIndicator.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Disabling with a loading state prevents a second save until the form's
                        // listener re-enables the button.
                        buttonWithLoadingIndicator.setViewState(ButtonWithLoadingIndicator.ViewState.DISABLED_LOADING);
                        viewAddress.onSaveAlterations(AddressEnums.Type.Billing, mFutureManager);
                    }
                });

                // The button stays disabled and the view transparent until the background step
                // below has run, so the user cannot save a half-loaded form.
                buttonWithLoadingIndicator.setViewState(ButtonWithLoadingIndicator.ViewState.DISABLED);
                ViewMyAccountChangeBilling.this.addView(buttonWithLoadingIndicator, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                ViewMyAccountChangeBilling.this.setAlpha(0f);

                // Calls isFullyLoaded off the main thread and discards its return value. The
                // outcome checked on the main thread only says whether this step failed. In both
                // branches the button is enabled first.
                Task.create(Exec.inBackground(), () -> {
                    viewAddress.isFullyLoaded();
                    return Result.none();
                }).whenDone(Exec.inMain(), outcome -> {
                    buttonWithLoadingIndicator.setViewState(ButtonWithLoadingIndicator.ViewState.ENABLED);
                    if(outcome.isOk()) {
                        // Waits 150 ms, then fades alpha from 0 to 1 over the platform's short
                        // animation time.
                        ViewMyAccountChangeBilling.this.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ObjectAnimator.ofFloat(ViewMyAccountChangeBilling.this, "alpha", 0f, 1f).setDuration(
                                        ui.getResources().getInteger(android.R.integer.config_shortAnimTime)).start();
                            }
                        },150);
                    } else {
                        DefaultFutureManager.showExceptionDialog(ViewMyAccountChangeBilling.this.getContext(), outcome.getErr(), null, null, null);
                        if(onErrorCallback != null) {
                            onErrorCallback.run();
                        }
                    }
                    return Result.none();
                });
            }

            @Override
            protected void onFailed(Throwable result) {
                DefaultFutureManager.showExceptionDialog(ViewMyAccountChangeBilling.this.getContext(), result, null, null, null);
                if(onErrorCallback != null) {
                    onErrorCallback.run();
                }
            }
        });
    }

    /**
     * Public so other screens can reuse it. A null address records nothing. Salutation and country
     * are each sent only when non-null and do not depend on each other, so an address with a
     * country but no salutation still sets the country property.
     */
    public static void trackUserProperties(final Address address, final UIController ui) {
        if (address != null) {
            // Salutation
            final String salutation = address.getSalutation();

            // Country
            final String country = address.getIsoCountry();

            CWMAnalytics cwmAnalytics = ui.getCEWE().getModule(CWMAnalytics.class);
            AbsAnalyticsCewe analytics = cwmAnalytics.getAnalytics();
            if (salutation != null) {
                analytics.setUserPropertySalutation(salutation);
            }

            if (country != null) {
                analytics.setUserPropertyCountry(country);
            }
        }
    }
}
