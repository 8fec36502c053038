/*
 * Provides a form for changing the account's login email. The constructor inflates the layout,
 * disables the save button and hands the views to setup. Setup loads the user, shows the current
 * login, and wires the save button. Before sending anything, a save checks the typed password
 * against the service's stored login password and the new address against the shared email
 * pattern. After a successful update, setup runs again, which reloads the user and rewires the
 * listeners with fresh data.
 */
package de.brilaro.cewe.applib.core.ui.task.my_account;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.snackbar.Snackbar;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.form.BaseFormView;
import de.brilaro.cewe.applib.core.ui.form.ButtonWithLoadingIndicator;
import de.brilaro.cewe.applib.core.ui.form.TextInputWithHint;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.core.ui.views.future.SilentFutureManager;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.model.UserResponse;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.PostFutureCallback;

public class ViewMyAccountChangeEmail extends FrameLayout {

    /**
     * Package-visible manager shared by the user fetch and the update request. Each successful
     * save calls setup, which starts a new fetch through it.
     */
    FutureManager mFutureManager = new SilentFutureManager();

    public ViewMyAccountChangeEmail(final UIController ui, final XTCIService xtci,
                                    final Runnable onErrorCallback, final Runnable onSuccessCallback) {
        super(ui.getContext());
        View v = LayoutInflater.from(ui.getContext()).inflate(R.layout.my_account_change_email, null);

        addView(v);
        ButtonWithLoadingIndicator buttonWithLoadingIndicator = (ButtonWithLoadingIndicator) v.findViewById(R.id.btn_save);
        // Disabled until setup's user fetch completes, so a save cannot run without a loaded user
        // response.
        buttonWithLoadingIndicator.setViewState(ButtonWithLoadingIndicator.ViewState.DISABLED);
        buttonWithLoadingIndicator.setText(getContext().getString(R.string.my_account_change_email_save_email_text));

        setup(ui, xtci, onErrorCallback, onSuccessCallback, buttonWithLoadingIndicator,
            (AppCompatTextView) v.findViewById(R.id.ed_current_email),
            (TextInputWithHint) v.findViewById(R.id.ed_current_pw),
            (TextInputWithHint) v.findViewById(R.id.ed_email));
    }

    final void setup(final UIController ui, final XTCIService xtci,
                     final Runnable onErrorCallback, final Runnable onSuccessCallback,
                     final ButtonWithLoadingIndicator saveButton, final AppCompatTextView currentEmailEditText,
                     final TextInputWithHint currentPasswordEditText, final TextInputWithHint newEmailEditText) {

        // Every step below runs inside the completion callback, so the listeners capture this
        // particular response, including its newsletter flag.
        mFutureManager.prepare(xtci.getUserAsync()).attach().addCallback(new PostFutureCallback<UserResponse>() {
            @Override
            protected void onCompleted(final UserResponse response) {
                saveButton.setViewState(ButtonWithLoadingIndicator.ViewState.ENABLED);
                // Links the button's enabled state to the password and new-email inputs. Because
                // the current-email widget is a plain text view, it only displays the server's
                // login value.
                ViewMyAccount.addSaveButtonEnableListener(saveButton, currentPasswordEditText, newEmailEditText);
                currentEmailEditText.setText(response.getContent().getLogin().getValue());
                newEmailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Pressing Enter on a hardware keyboard or the IME Done action triggers
                        // the same path as tapping save. Returning false leaves the event
                        // unconsumed, so the default editor handling still runs.
                        if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE) {
                            saveButton.callOnClick();
                        }

                        return false;
                    }
                });

                saveButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Set to loading first, so every early return below must re-enable the
                        // button.
                        saveButton.setViewState(ButtonWithLoadingIndicator.ViewState.DISABLED_LOADING);
                        boolean error = false;
                        // Both checks always run, so both fields can show an error at the same
                        // time, and a passing field has any earlier error cleared by passing null.
                        if (!xtci.getLoginPassword().equals(currentPasswordEditText.getText())) {
                            setErrorView(currentPasswordEditText, getContext().getString(R.string.my_account_change_password_current_password_wrong_text));
                            error = true;
                        } else {
                            setErrorView(currentPasswordEditText, null);
                        }

                        if (!newEmailEditText.getText().matches(BaseFormView.EMAIL_VALIDATION_REGEX)) {
                            setErrorView(newEmailEditText, getContext().getString(R.string.form_register_entermail));
                            error = true;
                        } else {
                            setErrorView(newEmailEditText, null);
                        }

                        // For example, a wrong password and the text abc mark both fields,
                        // re-enable the button and return without sending a request.
                        if(error) {
                            saveButton.setViewState(ButtonWithLoadingIndicator.ViewState.ENABLED);
                            return;
                        }

                        // Sends the new email and the current password, and resends the newsletter
                        // setting unchanged from the loaded response, so changing the email does
                        // not touch that preference.
                        mFutureManager.prepare(xtci.updateUserAsync(newEmailEditText.getText(),
                                currentPasswordEditText.getText(), response.getContent().getAcceptNewsLetter().isValue()))
                                .setThrowableInterceptor(new FutureManager.FailedFutureInterceptor() {
                                    @Override
                                    public boolean intercept(ListenableFuture<?> future, Throwable result) {
                                        saveButton.setViewState(ButtonWithLoadingIndicator.ViewState.ENABLED);
                                        // Service error 5 shows an invalid-email hint, and the
                                        // code pair 68 and 2 shows its own message. In both cases
                                        // the error callback is skipped and the button is already
                                        // re-enabled.
                                        if (XTCIException.isException(result, 5)) {
                                            DialogBuilderFactory.showMessageDialog(ViewMyAccountChangeEmail.this.getContext(), TextRes.from(R.string.message_title_hint), TextRes.from(R.string.login_mail_invalid));
                                            return true;
                                        } else if (XTCIException.isException(result, 68, 2)) {
                                            DialogBuilderFactory.showMessageDialog(ViewMyAccountChangeEmail.this.getContext(), null, TextRes.from(R.string.error_message_xtci_68));
                                            return true;
                                        }
                                        // Any other failure gets the generic exception dialog and
                                        // the optional error callback. The interceptor returns
                                        // true on every path, so failures are handled here and not
                                        // by the manager.
                                        DefaultFutureManager.showExceptionDialog(ViewMyAccountChangeEmail.this.getContext(), result, null, null, null);
                                        if (onErrorCallback != null) {
                                            onErrorCallback.run();
                                        }
                                        return true;
                                    }
                                }).attach().addCallback(new PostFutureCallback<Void>() {
                            @Override
                            protected void onCompleted(Void result) {
                                saveButton.setViewState(ButtonWithLoadingIndicator.ViewState.ENABLED);
                                // Indefinite, so the confirmation stays until the user presses OK.
                                Snackbar snackbar = Snackbar.make(ViewMyAccountChangeEmail.this, getContext()
                                        .getString(R.string.my_account_change_email_success_text), Snackbar.LENGTH_INDEFINITE);
                                snackbar.setAction(R.string.button_ok, new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        snackbar.dismiss();
                                    }
                                });
                                snackbar.show();
                                if (onSuccessCallback != null) {
                                    onSuccessCallback.run();
                                }

                                // Both inputs are emptied and focus returns to the password field,
                                // so another change requires the password to be typed again. The
                                // keyboard is then closed.
                                clearText(newEmailEditText, currentPasswordEditText);
                                currentPasswordEditText.requestFocus();
                                UtilsAndroid.closeKeyboard(getContext(), ViewMyAccountChangeEmail.this.getWindowToken());

                                // Re-running setup reloads the user, so the current-email label
                                // shows the updated login. The save listener is replaced with one
                                // bound to the new response.
                                setup(ui, xtci, onErrorCallback, onSuccessCallback, saveButton, currentEmailEditText,
                                        currentPasswordEditText, newEmailEditText);
                            }
                        });
                    }
                });
            }

            @Override
            protected void onFailed(Throwable result) {
                DefaultFutureManager.showExceptionDialog(ViewMyAccountChangeEmail.this.getContext(), result, null, null, null);
                if (onErrorCallback != null) {
                    onErrorCallback.run();
                }
            }
        });
    }

    /**
     * An input with a hint shows the text as its error, and null clears it. Any other view, such
     * as the current-email label, is marked only by switching its background to the attention
     * drawable.
     */
    protected void setErrorView(final View v, final String text) {
        if (v instanceof TextInputWithHint) {
            ((TextInputWithHint) v).setError(text);
        } else {
            v.setBackgroundResource(R.drawable.vgroup_attention);
        }
    }

    /**
     * A null array is ignored. Each given input is set to an empty string, in argument order.
     */
    protected void clearText(final TextInputWithHint... list) {
        if(list == null) {
            return;
        }

        for(final TextInputWithHint txt : list) {
            txt.setText("");
        }
    }
}
