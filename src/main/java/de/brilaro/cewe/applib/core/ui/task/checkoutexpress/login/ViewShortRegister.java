/*
 * Builds a registration form view and shows it in a fullscreen dialog that creates an account
 * through the XTCI service. showAsDialog is the entry point. It forks a task that waits for
 * FormRegisterData to load, then on the main thread fills in username and password, wires the
 * register button to onClickedRegister and shows the dialog. onClickedRegister validates the form,
 * copies it into a User and calls createUserAsync. On success it updates the cart module, shows a
 * snackbar and completes the shared future with true. Back or any other dismissal completes that
 * same future with false while it is still open, and a true result closes the dialog.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;
import de.brilaro.cewe.applib.core.utils.snackbar.SnackbarContentLayout;
import de.brilaro.cewe.applib.core.utils.snackbar.UtilSnackbar;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.User;
import de.brilaro.cewe.xtci.model.UserResponseContent;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.concurrent.SettableFuture;
import de.brilaro.core.lang.RefBoolean;
import de.brilaro.core.log.Log;

/**
 * Short registration form with a register button. The form fields are
 * provided by {@link FormRegisterData}; on success the user account is
 * created via the XTCI service.
 */

public class ViewShortRegister extends LinearLayout {
    /**
     * Module manager from the controller, used to reach the XTCI service for account creation and
     * the cart module after success.
     */
    private CWModuleManager mCEWE;
    private FormRegisterData mFormRegisterData;
    /**
     * Controller's UI view group, used as the anchor for the success snackbar, so the message is
     * not tied to the dialog's own views.
     */
    private View             mRootContext;
    /**
     * Controller's future manager; the create-user future runs through it so that failures pass
     * the interceptor in onClickedRegister.
     */
    private FutureManager    mFutureManager;

    /**
     * Package-private; its click listener is set only through setRegisterListener.
     */
    Button mBtnRegister;

    /**
     * Private, so instances come only from showAsDialog. Children are stacked vertically: form,
     * register button, then an empty RelativeLayout.
     */
    private ViewShortRegister(UIController ctrl) {
        super(ctrl.getContext());
        this.mCEWE = ctrl.getCEWE();
        this.mRootContext = ctrl.getUIViewGroup();
        this.setOrientation(LinearLayout.VERTICAL);

        mFormRegisterData = new FormRegisterData(ctrl);
        addView(mFormRegisterData, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Inflated with a null parent, so the layout params built below are the ones that take
        // effect when the button is added.
        mBtnRegister = (Button) LayoutInflater.from(getContext()).inflate(R.layout.raised_button, null);
        mBtnRegister.setText(R.string.button_register);
        mBtnRegister.setGravity(Gravity.CENTER);
        mBtnRegister.setPadding(0, UIProperties.GetMargin(), 0, UIProperties.GetMargin());

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // A top margin of 30 dp separates the button from the last form field.
        params.setMargins(0, UIProperties.dipToPix(30), 0, 0);
        addView(mBtnRegister, params);

        RelativeLayout rl = new RelativeLayout(getContext());

        this.mFutureManager = ctrl.getFutureManager();

        addView(rl);
    }

    public void setPartialForm(String username, String password) {
        mFormRegisterData.setPartialForm(username, password);
    }

    public void setRegisterListener(OnClickListener onClickListener) {
        mBtnRegister.setOnClickListener(onClickListener);
    }

    private FormRegisterData getFormRegisterData() {
        return mFormRegisterData;
    }

    /**
     * View.setEnabled does not cascade to children, so the form is enabled or disabled explicitly
     * as well.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mFormRegisterData.setEnabled(enabled);
    }

    /**
     * Completes res only with true, after a successful creation. If validation fails or the
     * service call fails, res stays open and the dialog stays up, so the user can correct the
     * input and press register again.
     */
    private void onClickedRegister(SettableFuture<Boolean> res) {
        Log.d(this.getClass(), "### CFWA-user1 >> onClickedRegister:");
        FormRegisterData frd = getFormRegisterData();
        if (frd.formValidates()) {
            Log.d(this.getClass(), "### CFWA-user1 >> Form register is validate!");
            User newUser = new UserResponseContent();
            frd.getForm(newUser);

            // Names and birthdate come from the first address filled in by getForm; get(0) throws
            // if the address list is empty.
            Address adr = newUser.getAddresses().getAddresses().get(0);

            String salutation = adr.getSalutation();
            String firstname = adr.getFirstname();
            String lastname = adr.getLastname();
            String birthdate = adr.getBirthdate();

            String locationId = null;
            int minimumAge = 0;

            // An empty birthdate is sent to the service as null.
            if (birthdate.isEmpty()) birthdate = null;
            // Optional values default when absent: locationId stays null and minimumAge stays 0.
            if (newUser.getLastLocationId() != null) locationId = newUser.getLastLocationId().getValue();
            if (newUser.getMinimumAgeConfirmed() != null) minimumAge = newUser.getMinimumAgeConfirmed().getValue();



            // Arguments are passed positionally: e-mail, password, first and last name, newsletter
            // flag, salutation, birthdate, location id, minimum age.
            ListenableFuture<Void> fuCreate =
                    mCEWE.getModule(CWMXTCIService.class).getXTCI().createUserAsync(
                            newUser.getContactEmail().getValue(),
                            newUser.getPwd().getValue(),
                            firstname,
                            lastname,
                            newUser.getAcceptNewsLetter().isValue(),
                            salutation,
                            birthdate,
                            locationId,
                            minimumAge
                    );

            // Call order matters: the interceptor is set before attach, and the success callback
            // is added on the attached future. Returning true from intercept means the failure was
            // handled with a dialog; returning false leaves it to the manager.
            mFutureManager.prepare(fuCreate)
                    .setThrowableInterceptor(new FutureManager.FailedFutureInterceptor() {
                        @Override
                        public boolean intercept(ListenableFuture<?> future, Throwable throwable) {
                            // XTCI error code 5 shows the login_mail_invalid text under the hint
                            // title.
                            if (XTCIException.isException(throwable, 5)) {
                                DialogBuilderFactory.showMessageDialog(ViewShortRegister.this.getContext(),
                                        TextRes.from(R.string.message_title_hint),
                                        TextRes.from(R.string.login_mail_invalid));
                                return true;
                            }
                            // Codes 68 and 2 show the error_message_xtci_68 text without a title.
                            if (XTCIException.isException(throwable, 68, 2)) {
                                DialogBuilderFactory.showMessageDialog(ViewShortRegister.this.getContext(),
                                        null,
                                        TextRes.from(R.string.error_message_xtci_68));
                                return true;
                            }
                            return false;
                        }
                    })
                    .attach()
                    .addCallback(new PostFutureCallback<Void>() {
                        @Override
                        protected void onCompleted(Void aVoid) {
                            // After success, the cart module drops the stored password but
                            // remembers the new account's e-mail.
                            mCEWE.getModule(CWMCart.class).clearPassword();
                            mCEWE.getModule(CWMCart.class).rememberLogin(newUser.getContactEmail().getValue());
                            SnackbarContentLayout sbcl = UtilSnackbar.make(mRootContext, R.string.registration_successful, -2);
                            // The snackbar's OK action is its only dismissal shown here.
                            sbcl.setAction(R.string.button_ok, new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    sbcl.dismiss();
                                }
                            });
                            // Completing with true triggers the callback in showAsDialog that
                            // dismisses the dialog.
                            res.set(true);
                        }
                    });
        }
    }

    public static ListenableFuture<Boolean> showAsDialog(UIController ctrl, String username, String password) {
        // Returns at once, before the view is loaded or shown; the caller learns the outcome only
        // from the returned future.
        final SettableFuture<Boolean> res = SettableFuture.create();
        // Set by the register and back handlers; the dismiss listener completes res with false only
        // while res is still open.
        final RefBoolean dismissWasHandled = new RefBoolean(false);
        final ViewShortRegister shortRegisterView = new ViewShortRegister(ctrl);
        // Released in the finally block, so the waiting dialog ends even if building the register
        // dialog throws.
        final WaitingDialog waitingDialog = new WaitingDialog(ctrl.getContext(), false, null);
        Forked.fork(() -> {
                    // Blocks the forked thread, not the main thread, until the form is
                    // initialized; the UI setup runs afterwards via main.run.
                    shortRegisterView.getFormRegisterData().isLoaded(); // wait until initialized
                    main.run(() -> {
                        try {
                            shortRegisterView.setPartialForm(username, password);
                            shortRegisterView.setRegisterListener(v -> {
                                dismissWasHandled.set(true);
                                shortRegisterView.onClickedRegister(res);
                            });

                            LinearLayout registerLayout = new LinearLayout(ctrl.getContext());
                            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                            int m = UIProperties.GetPadding();
                            layoutParams.setMargins(m, m, m, m);
                            registerLayout.addView(shortRegisterView, layoutParams);
                            Dialog dialog =
                                    UtilDialog.createFullscreenWrapped(ctrl, registerLayout, ctrl.getResources().getString(R.string.register_title), 0.8f)
                                            .setBackButtonListener(dialog1 -> {
                                                dismissWasHandled.set(true);
                                                res.set(false);
                                                dialog1.dismiss();
                                            }).create().show();
                            // Only a true result closes the dialog here; the false paths close it
                            // themselves or already come from a dismissal.
                            res.addCallback(new PostFutureCallback<Boolean>() {
                                @Override
                                protected void onCompleted(Boolean la) {
                                    if (la) {
                                        dialog.dismiss();
                                    }
                                }
                            });

                            // Catches any dismissal not made by back or success. The isDone check
                            // keeps res from being completed twice, for example after success
                            // already set true and then closed the dialog.
                            dialog.setOnDismissListener(new Dialog.ListenerOnDismiss() {
                                @Override
                                public void onDismiss(Dialog dialog, boolean programmatically) {
                                    if (!res.isDone()) {
                                        res.set(false);
                                    }
                                }
                            });
                        } finally {
                            waitingDialog.release();
                        }
                    });
                }
        );
        return res;
    }
}
