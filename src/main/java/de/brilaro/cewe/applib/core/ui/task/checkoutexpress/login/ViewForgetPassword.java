/*
 * Password-reset dialog: showAsDialog wraps a FormForgetPassword in a padded dialog whose button
 * validates the address and asks the XTCI service to send a new password. onClickedSendEmail turns
 * the validation and the asynchronous request into one Boolean future, and the button closes the
 * dialog only when it resolves to true. A static flag blocks repeated sends while a request is
 * running. It is cleared when the request completes or the dialog is dismissed.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login;

import android.view.ViewGroup;
import android.widget.LinearLayout;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.DialogContent;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.views.future.ComponentFutureManager;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.concurrent.SettableFuture;

public class ViewForgetPassword extends LinearLayout {

    private FormForgetPassword mForm;
    private UIController mController;
    private FutureManager mFutureManager;

    /**
     * Static, so one flag is shared by every reset dialog in the process rather than held per
     * instance.
     */
    private static boolean mSendingEmail = false;

    /**
     * Private, so instances are created only by showAsDialog.
     */
    private ViewForgetPassword(UIController ctrl) {
        super(ctrl.getContext());
        mController = ctrl;
        setOrientation(VERTICAL);

        mForm = new FormForgetPassword(getContext());
        addView(mForm);

        // Created with this view so requests started here are managed together with the component.
        mFutureManager = new ComponentFutureManager(ctrl, this);
    }

    private FormForgetPassword getFormForgetPassword() {
        return mForm;
    }

    /**
     * Resolves to false at once, without a request, when validation fails. Otherwise it resolves
     * to true after the service completes, after showing the confirmation message, and to false
     * when the request fails.
     */
    private ListenableFuture<Boolean> onClickedSendEmail() {
        final SettableFuture<Boolean> sf = SettableFuture.create();

        if (getForm().formValidates()) {
            String email = getForm().getEmail();
            ListenableFuture<Void> f = mController.getCEWE().getModule(CWMXTCIService.class).getXTCI().requestNewPasswordAsync(email);
            mFutureManager.prepare(f)
                    .setThrowableInterceptor(new FutureManager.FailedFutureInterceptor() {
                        @Override
                        public boolean intercept(ListenableFuture<?> future, Throwable throwable) {
                            // XTCIException.isException(throwable, 2, 81) picks one service error
                            // for which a dedicated message is shown; other throwables are not
                            // intercepted here.
                            if (XTCIException.isException(throwable, 2, 81)) {
                                DialogBuilderFactory.showMessageDialog(getContext(), null, TextRes.from(R.string.libcewe1_error_xtci_81));
                                return true;
                            }
                            return false;
                        }
                    })
                    .attach()
                    .addCallback(new PostFutureCallback<Void>() {
                        @Override
                        protected void onCompleted(Void v) {
                            DialogBuilderFactory.showMessageDialog(getContext(), null, TextRes.from(R.string.forget_password_result));
                            sf.set(true);
                        }

                        @Override
                        protected void onFailed(Throwable t) {
                            sf.set(false);
                        }
                    });
        } else {
            sf.set(false);
        }
        return sf;
    }

    public void setPartialForm(String email) {
        mForm.setPartialForm(email);
    }

    public FormForgetPassword getForm() {
        return mForm;
    }

    public void resetAll() {
        mForm.resetAll();
    }

    public static void showAsDialog(UIController ctrl, final String email) {
        final DialogBuilderContent builder = Dlg.buildContent(ctrl.getContext());
        final ViewForgetPassword viewForgetPassword = new ViewForgetPassword(ctrl);
        viewForgetPassword.setPartialForm(email);

        LinearLayout linearLayout = new LinearLayout(ctrl.getContext());
        // Full width and content height, with the standard padding as margin on all four sides.
        LinearLayout.LayoutParams llParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin = UIProperties.GetPadding();
        llParam.setMargins(margin, margin, margin, margin);
        linearLayout.addView(viewForgetPassword, llParam);

        builder.setContent(linearLayout);
        builder.setTitle(R.string.forget_password_title);
        builder.addButton(TextRes.from(R.string.forget_password_btn), new de.brilaro.android.core.ui.dialogs.OnClickListener() {
            @Override
            public void onClick(final Dialog dialog) {
                if (mSendingEmail) {
                    //nur 1 mal
                    return;
                }
                // Set before the request starts so a second tap during it returns at once. It is
                // cleared on completion whether or not the send succeeded, so a failed attempt can
                // be retried.
                mSendingEmail = true;
                viewForgetPassword.onClickedSendEmail().addCallback(new PostFutureCallback<Boolean>() {
                    @Override
                    protected void onCompleted(Boolean aBoolean) {
                        // Only a successful send closes the dialog; a validation or request
                        // failure keeps it open with the entered address.
                        if (aBoolean) {
                            dialog.dismiss();
                        }
                        mSendingEmail = false;
                    }
                });
            }
        });
        // Clearing the flag here lets a later dialog send even when this one was closed while a
        // request was still pending.
        builder.setOnDismissListener(new Dialog.ListenerOnDismiss<DialogContent>() {
            @Override
            public void onDismiss(DialogContent builder, boolean isCanceled) {
                mSendingEmail = false;
            }
        });
        builder.create().show();
    }
}
