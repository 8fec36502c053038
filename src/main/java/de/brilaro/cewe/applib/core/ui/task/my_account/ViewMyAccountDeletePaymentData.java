/*
 * Lets the user revoke the payment-data acknowledgement stored for the account. Inflation and view
 * binding run asynchronously in the view's own thread group. mLoaded is signalled once binding is
 * done, and showProgress waits on it before any view update. refresh loads the user from XTCI in
 * the background and shows either the info text with the delete button or a no-data text. A button
 * click sends updateUserAcknowledgePaymentData(false) and then refreshes. Detaching the view
 * interrupts the thread group, so refresh tasks forked into it stop waiting.
 */
package de.brilaro.cewe.applib.core.ui.task.my_account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.CodeException;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.SimpleCondition;
import de.brilaro.dsError.UtilDSError;

public class ViewMyAccountDeletePaymentData extends FrameLayout {
    CWModuleManager mCewe;

    /**
     * Gate between the async init and any code touching the bound fields. It is signalled right
     * after ButterKnife has filled them.
     */
    SimpleCondition mLoaded = new SimpleCondition();
    /**
     * A child of the creating thread's group, named after this class. refresh forks into it so
     * that onDetachedFromWindow can interrupt those tasks together.
     */
    ThreadGroup mThreads = new ThreadGroup(Thread.currentThread().getThreadGroup(), getClass()
            .getName());

    @BindView(R.id.progress)
    ProgressBar mProgress;
    @BindView(R.id.text)
    TextView mText;
    @BindView(R.id.button)
    Button mButton;

    public ViewMyAccountDeletePaymentData(@NonNull Context context) {
        super(context);
        mCewe = AbsApplicationCewe.getInstance(context).getCEWEModuleManager();
        // Inflation happens off the main thread with attachToRoot false. Only the addView step is
        // posted to the main thread.
        UIController.asyncViewInit(mThreads, () -> {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.my_account_delete_payment_data, this, false);
            ButterKnife.bind(this, v);

            main.run(() -> {
                mButton.setText(R.string.my_account_delete_payment_data_delete_button_title);
                addView(v);
            });
            mLoaded.signal();
        });

        // Started at once. Its showProgress call blocks on mLoaded, so it cannot touch the fields
        // before binding finishes.
        refresh();
    }

    @OnClick(R.id.button)
    void onClickDeletePaymentData() {
        // Runs off the main thread because showProgress may block on mLoaded and the XTCI call is
        // a network request.
        Forked.fork(() -> {
            try {
                showProgress(true);
                // A CodeException that escapes handleErrors is caught below and still leads to a
                // refresh.
                UtilDSError.handleErrors(getContext(), () -> {
                    mCewe.getModule(CWMXTCIService.class).getXTCI().updateUserAcknowledgePaymentData(false);
                });
                // Reloads the acknowledgement state, so the button disappears if no acknowledged
                // payment data remain.
                refresh();
            } catch (CodeException e) {
                // the request failed; reload so the progress gives way to text and button again
                refresh();
            } catch (InterruptedException e) {
                // ignore if we are gone anyway
            }
        });
    }

    /**
     * Blocks the calling thread until binding is done, then posts the visibility change. true
     * shows only the spinner, and false shows text and button instead.
     */
    protected void showProgress(boolean visible) throws InterruptedException {
        mLoaded.await();
        main.run(() -> {
            if (visible) {
                mProgress.setVisibility(VISIBLE);
                mText.setVisibility(GONE);
                mButton.setVisibility(GONE);
            } else {
                mProgress.setVisibility(GONE);
                mText.setVisibility(VISIBLE);
                mButton.setVisibility(VISIBLE);
            }
        });
    }

    protected void refresh() {
        Forked.forkInto(mThreads, () -> {
            try {
                showProgress(true);
                // Only InterruptedException is caught here. If it is thrown, the spinner stays
                // visible.
                boolean hasAcknowledgedPaymentDatas = UtilDSError.handleErrorsOrInterrupt(getContext(), () -> {
                    return mCewe.getModule(CWMXTCIService.class).getXTCI().getUser().getContent().hasAcknowledgedPaymentDatas();
                });
                // This first restores text and button. The block below then hides the button again
                // when there is nothing to delete.
                showProgress(false);
                main.run(() -> {
                    if (hasAcknowledgedPaymentDatas) {
                        mText.setText(R.string.my_account_delete_payment_data_info_text);
                        mButton.setVisibility(VISIBLE);
                    } else {
                        mText.setText(R.string.my_account_delete_payment_data_no_data_info_text);
                        mButton.setVisibility(GONE);
                    }
                });
            } catch (InterruptedException e) {
                // ignore if we are gone anyway
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Interrupts the threads in mThreads, which ends any refresh still waiting on mLoaded or
        // the request.
        mThreads.interrupt();
    }

}
