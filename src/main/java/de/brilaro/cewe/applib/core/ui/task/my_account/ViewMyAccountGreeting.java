/*
 * Builds a vertical greeting block. Its title starts as the account caption and becomes a greeting
 * with the billing address's first and last name once XTCI returns it. A last-store view is
 * appended below when one exists. If loading the billing address fails, the greeting is shown
 * without a name, an exception dialog appears and the optional error hook runs. A failed or empty
 * last-store lookup adds nothing.
 */
package de.brilaro.cewe.applib.core.ui.task.my_account;

import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.core.concurrent.FutureCallback;
import de.brilaro.core.concurrent.PostFutureCallback;

public class ViewMyAccountGreeting extends LinearLayout {

    public ViewMyAccountGreeting(final UIController controller, final XTCIService xtci, final Runnable onError) {
        super(controller.getContext());
        setOrientation(VERTICAL);
        LinearLayout greetingLin = new LinearLayout(getContext());
        greetingLin.setOrientation(VERTICAL);
        final TextView title = new TextView(getContext());
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setText(R.string.nav_account);
        title.setTextAppearance(getContext(), R.style.TextAppearance_Small);
        greetingLin.addView(title);
        // Twice the shared margin on every side. The same value pads the last-store view.
        final int padding = UIProperties.GetMargin() * 2;
        greetingLin.setPadding(padding, padding, padding, padding);
        xtci.getBillingAddressAsync().addCallback(new PostFutureCallback<Address>() {

            @Override
            protected void onCompleted(Address result) {
                // The name is first name, a space, then last name, inserted into the greeting
                // format.
                String greeting = getContext()
                        .getString(R.string.my_account_overview_greeting_text, result.getFirstname() + " " + result.getLastname());
                title.setText(greeting);
            }

            @Override
            protected void onFailed(Throwable error) {
                String greeting = getContext()
                        .getString(R.string.my_account_overview_greeting_text, "");
                title.setText(greeting);
                DefaultFutureManager.showExceptionDialog(getContext(), error, null, null, null);
                if (onError != null) {
                    onError.run();
                }
            }
        });
        // The greeting block is added before the last-store request, so the store view is always
        // placed after it.
        addView(greetingLin);

        // A plain FutureCallback, so adding the view is posted to the main thread explicitly.
        xtci.getLastStoreAsync().addCallback(new FutureCallback<StoreLocation>() {

            @Override
            public void onSuccess(final StoreLocation loc) {
                // A null location means there is no last store, and nothing is added.
                if (loc != null) {
                    main.run(() -> {
                        ViewLastFilial lastFilialView = new ViewLastFilial(controller.getContext(), loc);
                        lastFilialView.setPadding(padding, padding, padding, padding);
                        addView(lastFilialView);
                    });
                }
            }

            @Override
            public void onFailure(final Throwable e) {
                // no last store is shown
            }
        });
    }
}
