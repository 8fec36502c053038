/*
 * Shows the choice to transfer over the internet. The layout is inflated and bound asynchronously
 * when the view is built, and the public setters queue their view changes on mLoaded, which
 * loadContent signals once the fields are bound. switchToPayPerInternet swaps the info text, and
 * setLinkAction wires the transfer button to a caller's runnable.
 */
package de.brilaro.cewe.applib.print.ui.task.dfm_order.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.views.LoadingFrame;
import de.brilaro.cewe.applib.core.utils.Runnables;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.R2;
import de.brilaro.core.concurrent.TriggerCondition;

/**
 * View offering the transfer of the order data via internet.
 */
public class ViewChoiceTransferPerInternet extends LoadingFrame {


    @BindView(R2.id.info)
    TextView mInfo;
    @BindView(R2.id.transfer_button)
    TextView mTransferButton;
    @BindView(R2.id.registration_needed)
    TextView mRegistrationNeededView;

    /**
     * Callers must reach mInfo and mTransferButton only through then() on this gate, because the
     * fields stay null until ButterKnife.bind has run.
     */
    TriggerCondition mLoaded = new TriggerCondition(main::runNow);

    public ViewChoiceTransferPerInternet(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Every constructor chains here, so each instance starts inflating exactly once.
        loadContent();
    }

    public ViewChoiceTransferPerInternet(@NonNull Context context) {
        this(context, null);
    }

    public ViewChoiceTransferPerInternet(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    void loadContent() {

        UIController.asyncViewInit(new Runnable() {
            @Override
            public void run() {


                View rootView = LayoutInflater
                        .from(getContext())
                        .inflate(R.layout.dfm_assistant_choice_transfer_per_internet, ViewChoiceTransferPerInternet.this, false);
                // Binds mInfo, mTransferButton and mRegistrationNeededView from the inflated root;
                // the root is attached only afterwards, by switchToView.
                ButterKnife.bind(ViewChoiceTransferPerInternet.this, rootView);

                switchToView(rootView, null);
                mLoaded.signal();

                // The login hint is wrapped in parentheses, so a text X is shown as "(X)".
                mRegistrationNeededView.setText(String.format("(%s)", getContext().getString(R.string.dfm_online_transfer_login_needed)));
            }
        });
    }


    public void switchToPayPerInternet() {
        mLoaded.then(new Runnable() {
            @Override
            public void run() {
                mInfo.setText(R.string.dfm_online_transfer_with_in_app_payment_text);
            }
        });
    }


    public void setLinkAction(final Runnable runnable) {
        mLoaded.then(new Runnable() {
            @Override
            public void run() {
                // The runnable is captured when setLinkAction is called; a later call sets a new
                // listener in place of this one.
                mTransferButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Runnables.runIfNotNull(runnable);
                    }
                });
            }
        });

    }
}
