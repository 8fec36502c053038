/*
 * Shows an email and password form in the checkout flow and drives login, registration and
 * password recovery against the XTCI service, which it gets through the controller's module
 * manager. Button and input listeners call the click handlers. Login validates the form, reuses or
 * replaces any existing XTCI session, then fetches ordering details to choose between an OAuth
 * token login and a plain password login. Forgot-password and new-user clicks also fetch ordering
 * details, then either open an external page in a website dialog or show an in-app dialog. Results
 * reach the host only through the optional IViewLoginRegister listener, while remembered login,
 * password and remember-me state live in the cart module.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.DialogBuilderMessage;
import de.brilaro.android.core.ui.dialogs.DialogMessage;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.layouts.LayoutAboveKeyboard;
import de.brilaro.android.sourcemanager.DefaultSourceNameProvider;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.actions.OrderAction;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.CWInternetErrorCallback;
import de.brilaro.cewe.applib.core.ui.dialog.DialogWebsite;
import de.brilaro.cewe.applib.core.ui.form.BaseFormView;
import de.brilaro.cewe.applib.core.ui.form.TextInputWithHint;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.couponDelivery.OAuthException;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.couponDelivery.OAuthUtils;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.model.ClientStrategyException;
import de.brilaro.cewe.xtci.model.ClientStrategyExceptions;
import de.brilaro.cewe.xtci.model.InnerElementString;
import de.brilaro.cewe.xtci.model.OrderingDetailsResponse;
import de.brilaro.cewe.xtci.model.User;
import de.brilaro.cewe.xtci.model.UserResponseContent;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.log.Log;
import de.brilaro.core.text.Obfuscator;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.LoggerFactory;

import std.Optional;

/**
 * Displays the form to login or register a customer.
 */
public class ViewLoginRegister extends LayoutAboveKeyboard {

    /**
     * Upper password length limit, applied to both login and registration; the minimum below is
     * checked only when validating for a new user.
     */
    private static final int MAX_PASSWORD_LENGTH = 40;
    private static final int MIN_PASSWORD_LENGTH = 6;

    private Context mContext;
    private UIController mController;
    private TextInputWithHint mEmail;
    private TextInputWithHint mPassword;
    private TextView mForgotPassword;
    private CheckBox mRememberMe;
    private Button mLoginButton;
    private TextView mRegisterButton;
    private TextView mRegisterHeader;
    private ViewGroup mMainLayout;
    /**
     * Optional receiver of results; every call site checks for null, so with no listener set a
     * successful login still updates remembered data but nothing else happens.
     */
    private IViewLoginRegister mListener;
    /**
     * Set while the still-logged-in dialog is open, so a second new-user click cannot open another
     * one; cleared by that dialog's dismiss listener.
     */
    private boolean mNewUser = false;
    /**
     * Set once the user confirms logout in that dialog, so repeated Yes taps start only one
     * logout; also cleared on dismiss.
     */
    private boolean mLoggingOut = false;
    private FutureManager mFutureManager;
    /**
     * Busy flag for the new-user flow: onClickedNewUser goes on only by moving it from 0 to 1 in
     * one compareAndSet step, and the paths that end the flow (No button, logout finished, dialog
     * dismissed, external registration opened, registration dialog finished, or the ordering
     * details callback finishing without in-app registration) set it back to 0.
     */
    private AtomicInteger mClickedNewUserCount = new AtomicInteger(0);

    private static final boolean DEBUG_STRATEGY_EXCEPTION = false;

    /**
     * Builds the layout first, then attaches listeners, then fills the fields from the remembered
     * credentials in the cart module.
     */
    public ViewLoginRegister(UIController controller) {
        super(controller.getContext());
        mController = controller;
        mContext = mController.getContext();
        mFutureManager = mController.getFutureManager();


        initUI();

        initListeners();
        loadDefaultData();
    }

    /**
     * Reinit this view when onconfigurationchanged is called
     */
    private void initUI() {
        // Makes the root view focusable, so requestFocus here and in onClickedLogin can move focus
        // onto it rather than onto a text field.
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();

        // With a non-null root, inflate attaches the layout to this view and returns this view, so
        // mMainLayout refers to this view itself.
        mMainLayout = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.form_login, this);
        // The form_login layout also holds header_text and adv_text, which this form hides.
        View header = mMainLayout.findViewById(R.id.header_text);
        header.setVisibility(View.GONE);
        View adv = mMainLayout.findViewById(R.id.adv_text);
        adv.setVisibility(View.GONE);
        mEmail = (TextInputWithHint) mMainLayout.findViewById(R.id.email);
        mPassword = (TextInputWithHint) mMainLayout.findViewById(R.id.password);
        mLoginButton = (Button) mMainLayout.findViewById(R.id.login_button);
        mForgotPassword = (TextView) mMainLayout.findViewById(R.id.forgot_password);
        mRememberMe = (CheckBox) mMainLayout.findViewById(R.id.rememeberme);
        mRegisterHeader = (TextView) mMainLayout.findViewById(R.id.footer_headline);
        mRegisterButton = (TextView) mMainLayout.findViewById(R.id.register_button);

        mForgotPassword.setText(mContext.getString(R.string.forget_password_btn));

        mRegisterHeader.setText(mContext.getString(R.string.form_login_register_header));
        mRegisterButton.setText(mContext.getString(R.string.button_register));
    }

    /**
     * Init form listeners in case of rotation or change layout orientation
     */
    private void initListeners() {
        mForgotPassword.setOnClickListener(view -> {
            onClickedForgetPassword();
        });

        // Unchecking remember-me erases any stored password in the cart module at once; checking
        // it stores nothing yet, because the password is saved only after a successful login.
        mRememberMe.setOnCheckedChangeListener((button, isChecked) -> {
            if (!isChecked)
                getCEWE().getModule(CWMCart.class).clearPassword();
        });

        mLoginButton.setOnClickListener(view -> {
            onClickedLogin();
        });

        mRegisterButton.setOnClickListener(view -> {
            onClickedNewUser();
        });

        // Each field is validated when its input is done, so errors show before login is pressed;
        // the password uses the login rules (newUser false).
        mEmail.setInputDoneListener(view -> {
            validateEmail();
        });
        mPassword.setInputDoneListener(view -> {
            validatePassword(false);
        });
    }

    public void setListener(IViewLoginRegister listener) {
        mListener = listener;
    }

    protected boolean isRememberMe() {
        return mRememberMe.isChecked();
    }

    protected void setRememberMe(boolean rememberMe) {
        mRememberMe.setChecked(rememberMe);
    }

    /**
     * Trims and lowercases, so " AbC " becomes "abc"; every login path and dialog prefill uses
     * this normalized value.
     */
    protected String getEmail() {
        String toLowerCase = mEmail.getText().trim().toLowerCase();
        return toLowerCase;
    }

    protected void setEmail(String email) {
        mEmail.setText(email);
    }

    /**
     * Unlike getEmail, returns the text unchanged, so spaces count toward the password and its
     * length limits.
     */
    protected String getPassword() {
        return mPassword.getText();
    }

    protected void setPassword(String password) {
        mPassword.setText(password);
    }


    /**
     * Remember-me starts checked only when a password was remembered; null values are passed on to
     * setData unchanged.
     */
    private void loadDefaultData() {
        String login = getCEWE().getModule(CWMCart.class).getRememberedLogin();
        String password = getCEWE().getModule(CWMCart.class).getRememberedPassword();
        setData(login, password, password != null);
    }

    /**
     * Passes the values through a User model before writing them into the fields.
     */
    private void setData(String login, String password, boolean rememberMe) {
        setRememberMe(rememberMe);
        User user = new UserResponseContent();
        user.setContactEmail(new InnerElementString(login));
        user.setPwd(new InnerElementString(password));
        setEmail(user.getContactEmail().getValue());
        if (user.getPwd() != null) {
            setPassword(user.getPwd().getValue());
        }
    }

    @Override
    public void setEnabled(boolean enable) {
        // Applies the enabled state to this view, the email and password fields, the
        // forgot-password link and both buttons.
        super.setEnabled(enable);
        mMainLayout.setEnabled(enable);
        mEmail.setEnabled(enable);
        mPassword.setEnabled(enable);
        mForgotPassword.setEnabled(enable);
        mRegisterButton.setEnabled(enable);
        mLoginButton.setEnabled(enable);
    }

    /**
     * Shows the enter-email message on the field and returns false when the normalized address
     * does not match BaseFormView.EMAIL_VALIDATION_REGEX.
     */
    protected boolean validateEmail() {
        String s = getEmail().toLowerCase().trim();
        if (!s.matches(BaseFormView.EMAIL_VALIDATION_REGEX)) {
            mEmail.setError(mContext.getString(R.string.form_register_entermail));
            return false;
        }
        return true;
    }

    /**
     * Checks run in order: empty, too short (registration only), too long; the first failure sets
     * the field error and returns false. Example: "abc" (3 characters) passes when newUser is
     * false but fails with the short-password message when true, and a 41-character password fails
     * in both modes.
     */
    protected boolean validatePassword(boolean newUser) {
        String pw = mPassword.getText();
        if (pw.isEmpty()) {
            mPassword.setError(mContext.getString(R.string.form_register_nopassword));
            return false;
        }
        if (newUser && pw.length() < MIN_PASSWORD_LENGTH) {
            // The limit is turned into a string before being formatted into the message.
            mPassword.setError(mContext.getString(R.string.form_register_shortpassword, MIN_PASSWORD_LENGTH + ""));

            return false;
        }
        if (pw.length() > MAX_PASSWORD_LENGTH) {
            mPassword.setError(mContext.getString(R.string.form_register_longpassword, MAX_PASSWORD_LENGTH + ""));
            return false;
        }
        return true;
    }


    /**
     * Validates all inputs and informs the user about errors if necessary
     *
     * @return true if everything is allright, false otherwise
     */
    public boolean formValidates(boolean newUser) {
        boolean validEmail = validateEmail();
        boolean validPW = validatePassword(newUser);
        // The non-short-circuit & makes both validators run, so both fields show their errors at
        // once even when the email is already invalid.
        return validEmail & validPW;
    }

    private FutureManager fm() {
        return mFutureManager;
    }

    public CWModuleManager getCEWE() {
        return mController.getCEWE();
    }

    /**
     * Builds the credentials before validating, using the normalized email as both login and
     * contact email; when validation fails nothing is sent and false is returned.
     */
    private boolean onClickedLogin() {
        User user = new UserResponseContent();
        user.setLogin(new InnerElementString(getEmail().toLowerCase()));
        user.setContactEmail(new InnerElementString(getEmail().toLowerCase()));
        user.setPwd(new InnerElementString(getPassword()));

        requestFocus();
        if (formValidates(false)) {
            ensureLogin(user);
            return true;
        }
        return false;
    }

    /**
     * Reuses the current XTCI session when it has the same login name and is token-based or has
     * the same password. Otherwise it logs out and starts a fresh login only after the logout
     * completes. When nobody is logged in, it logs in directly.
     */
    private void ensureLogin(final User user) {
        final XTCIService xtci = getCEWE().getModule(CWMXTCIService.class).getXTCI();
        if (xtci.isLoggedIn()) {
            if (xtci.getLoginName().equals(user.getLogin().getValue())
                    && (xtci.usesOAuthToken() || xtci.getLoginPassword().equals(user.getPwd().getValue()))) {
                //we already have the same login (by token or with the same password), call onFinishedLogin
                if (mListener != null) {
                    // The reuse path makes no network call, so remember-me is applied here; unlike
                    // the login paths, this path does not store the login name again.
                    if (isRememberMe()) {
                        getCEWE().getModule(CWMCart.class).rememberPassword(getPassword());
                    }
                    mListener.onFinishedLogin();
                }
            } else {
                // The new login starts in onCompleted, so it begins only after the old session has
                // been logged out.
                final ListenableFuture<Void> future = xtci.logoutAsync();
                fm().prepare(future).attach().addCallback(new PostFutureCallback<Void>() {
                    @Override
                    protected void onCompleted(Void value) {
                        //release old
                        login(user);
                    }
                });
            }
        } else {
            //login new
            login(user);
        }
    }

    /**
     * Fetches ordering details first because their client strategy entries decide the login
     * method. An entry whose connect strategy equals the specific OAuth2 strategy string triggers
     * a token request built from that entry's app id and secret. Any such entry suppresses the
     * plain password login.
     */
    private void login(User user) {

        final XTCIService xtci = getCEWE().getModule(CWMXTCIService.class).getXTCI();

        final ListenableFuture<OrderingDetailsResponse> odf = xtci.getOrderingDetailsAsync();

        fm().prepare(odf).attach().addCallback(new PostFutureCallback<OrderingDetailsResponse>() {
            @Override
            protected void onCompleted(OrderingDetailsResponse response) {
                boolean oauth = false;
                ClientStrategyExceptions clientStrategyExceptions = response.getContent().getClientStrategyExceptions();
                if (clientStrategyExceptions != null && clientStrategyExceptions.getClientStrategyExceptions() != null) {
                    List<ClientStrategyException> clientStrategyExceptions2 = clientStrategyExceptions.getClientStrategyExceptions();
                    for (ClientStrategyException clientStrategyException : clientStrategyExceptions2) {
                        // Each matching entry starts its own token request; oauth stays true once
                        // any entry has matched.
                        if (clientStrategyException.getConnectStrategy() != null && clientStrategyException.getConnectStrategy().equals("kruidvat-oauth2")) {
                            String applicationId = clientStrategyException.getAppId();
                            String applicationSecret = clientStrategyException.getAppSec();
                            String authorization = OAuthUtils.constructKruidvatAuthorization(applicationId, applicationSecret);
                            // Runs when the token request fails: if an OAuthException is anywhere
                            // in the failure's cause chain, it shows a retry dialog on the main
                            // thread and returns true to mark the failure handled; other failures
                            // return false so this interceptor does not handle them.
                            fm().prepare(OAuthUtils.getOAuthToken(mContext, clientStrategyException, authorization, user)).setThrowableInterceptor((future, throwable) -> {
                                LoggerFactory.getLogger(getClass()).error("Error during oauth", throwable);
                                if (Objects.traceContains(throwable, OAuthException.class)) {
                                    main.runNow(() -> {
                                        Dlg.buildMessage(getContext())
                                                .setMessage(R.string.oauth_login_error)
                                                .addButton(R.string.retry_button, dialog -> {
                                                    dialog.dismiss();
                                                    // Retry restarts from login, so ordering details are
                                                    // fetched again instead of reusing the earlier
                                                    // entry.
                                                    login(user);
                                                })
                                                .addButtonClose(Dialog::dismiss)
                                                .create()
                                                .show();
                                    });

                                    return true;
                                } else {
                                    return false;
                                }
                            }).attach().addCallback(new PostFutureCallback<String>() {
                                @Override
                                protected void onCompleted(String token) {
                                    Log.d(getClass(), "Token: " + Obfuscator.obfuscateString(token));
                                    // Continues to the XTCI login with the token that was
                                    // returned.
                                    loginInternalWithToken(user, token);
                                }
                            });
                            oauth = true;
                        }
                    }
                }
                // With no matching OAuth entry, including when the response lists no strategy
                // entries, the login uses the password.
                if (!oauth) {
                    loginInternal(user);
                }
            }
        });

    }

    /**
     * When OAuthUtils reports the token as a wrong-password result, the flow ends with the
     * invalid-credentials message and no XTCI call. Otherwise it logs in with the token and, on
     * success, remembers the login, stores the password if remember-me is checked and notifies the
     * listener.
     */
    private void loginInternalWithToken(final User user, final String token) {
        final XTCIService xtci = getCEWE().getModule(CWMXTCIService.class).getXTCI();

        if (OAuthUtils.userEnteredWrongPassword(token)) {
            DialogBuilderFactory.showMessageDialog(mContext, null, TextRes.from(R.string.form_login_user_password_invalid));
        } else {
            ListenableFuture<Void> future = xtci.loginAsyncWithToken(user.getLogin().getValue(), token);
            fm().prepare(future).setThrowableInterceptor(new FutureManager.FailedFutureInterceptor() {
                @Override
                public boolean intercept(ListenableFuture<?> future, Throwable e) {
                    // Failures matching XTCIException.isException(e, 2, 93) are shown as invalid
                    // credentials and marked handled; other failures are not handled here.
                    if (XTCIException.isException(e, 2, 93)) {
                        DialogBuilderFactory.showMessageDialog(mContext, null, TextRes.from(R.string.form_login_user_password_invalid));
                        return true;
                    }
                    return false;
                }
            }).attach().addCallback(new PostFutureCallback<Void>() {
                @Override
                protected void onCompleted(Void value) {
                    // The login name is remembered after every successful login whatever the
                    // checkbox says; only the password depends on remember-me.
                    getCEWE().getModule(CWMCart.class).rememberLogin(user.getLogin().getValue());
                    if (isRememberMe()) {
                        getCEWE().getModule(CWMCart.class).rememberPassword(user.getPwd().getValue());
                    }

                    if (mListener != null) {
                        mListener.onFinishedLogin();
                    }
                }

            });
        }
    }

    /**
     * Password login. The interceptor treats two kinds of failure as invalid credentials: a match
     * of XTCIException.isException(e, 2, 93), or a failure message that contains INVALID_EMAIL or
     * INVALID_PASSWORD. Both show the same dialog and return true.
     */
    private void loginInternal(final User user) {
        final XTCIService xtci = getCEWE().getModule(CWMXTCIService.class).getXTCI();

        ListenableFuture<Void> voidListenableFuture = xtci.loginAsync(user.getLogin().getValue(), user.getPwd().getValue());
        fm().prepare(voidListenableFuture).setThrowableInterceptor(new FutureManager.FailedFutureInterceptor() {
            @Override
            public boolean intercept(ListenableFuture<?> future, Throwable e) {
                if (XTCIException.isException(e, 2, 93)) {
                    DialogBuilderFactory.showMessageDialog(mContext, null, TextRes.from(R.string.form_login_user_password_invalid));
                    return true;
                } else if (e.getMessage() != null
                        && (e.getMessage().contains("INVALID_EMAIL")
                        || e.getMessage().contains("INVALID_PASSWORD"))
                ) {
                    DialogBuilderFactory.showMessageDialog(mContext, null, TextRes.from(R.string.form_login_user_password_invalid));
                    return true;
                }
                return false;
            }
        }).attach().addCallback(new PostFutureCallback<Void>() {
            @Override
            protected void onCompleted(Void value) {
                // Same post-login steps as the token path: login name always, password only with
                // remember-me, then the listener.
                getCEWE().getModule(CWMCart.class).rememberLogin(user.getLogin().getValue());
                if (isRememberMe()) {
                    getCEWE().getModule(CWMCart.class).rememberPassword(user.getPwd().getValue());
                }

                if (mListener != null) {
                    mListener.onFinishedLogin();
                }
            }

        });
    }


    /**
     * Looks only at the first client strategy entry. A "goto_url" password strategy opens that
     * entry's password target in a website dialog. Any other strategy, or a missing or empty entry
     * list, falls back to the in-app forgot-password dialog prefilled with the normalized email.
     */
    private void onClickedForgetPassword() {
        final XTCIService xtci = getCEWE().getModule(CWMXTCIService.class).getXTCI();
        final ListenableFuture<OrderingDetailsResponse> odf = xtci.getOrderingDetailsAsync();
        fm().prepare(odf).attach().addCallback(new PostFutureCallback<OrderingDetailsResponse>() {
            protected void onCompleted(OrderingDetailsResponse response) {
                ClientStrategyExceptions clientStrategyExceptions = response.getContent().getClientStrategyExceptions();
                if (clientStrategyExceptions != null) {
                    List<ClientStrategyException> clientStrategyExceptions2 = clientStrategyExceptions.getClientStrategyExceptions();
                    if (clientStrategyExceptions2 != null && clientStrategyExceptions2.size() > 0) {
                        ClientStrategyException clientStrategyException = clientStrategyExceptions2.get(0);
                        String passwordStrategy = clientStrategyException.getPasswordStrategy();
                        // A null password strategy falls through to the in-app dialog.
                        if ("goto_url".equals(passwordStrategy)) {
                            String passwordTarget = clientStrategyException.getPasswordTarget();
                            onExternalAction(passwordTarget);
                            return;
                        }
                    }
                }
                onForgetPasswordInternal();
            }
        });

    }

    private void onClickedNewUser() {
        // A click while an earlier new-user flow is still running is ignored.
        if (!mClickedNewUserCount.compareAndSet(0, 1)) {
            return;
        }
        Log.d(getClass(), "### CFWA-jdoe"
                + " >> onClickedNewUser()" + " and is logged? " + getCEWE().getModule(CWMXTCIService.class).getXTCI().isLoggedIn());

        XTCIService xtci = getCEWE().getModule(CWMXTCIService.class).getXTCI();
        // When someone is still logged in, the user must first confirm a logout in a dialog;
        // otherwise registration starts directly.
        if (xtci.isLoggedIn()) {
            if (mNewUser) {
                return;
            }
            mNewUser = true;

            DialogBuilderMessage builder = DialogBuilderFactory.getInstance().newDialogBuilderMessage(mContext);
            builder.setTitle(R.string.message_title_hint);
            builder.setMessage(R.string.error_still_logged_in);
            builder.addButton(R.string.no, new de.brilaro.android.core.ui.dialogs.OnClickListener() {

                @Override
                public void onClick(Dialog dialog) {
                    // Declining resets the counter so the register button works again.
                    mClickedNewUserCount.set(0);
                    dialog.dismiss();
                }
            });
            builder.addButton(R.string.yes, new de.brilaro.android.core.ui.dialogs.OnClickListener() {

                @Override
                public void onClick(final Dialog dialog) {
                    if (mLoggingOut) {
                        // do nothing
                    } else {
                        mLoggingOut = true;
                        XTCIService xtci = getCEWE().getModule(CWMXTCIService.class).getXTCI();
                        ListenableFuture<Void> future = xtci.logoutAsync();
                        fm().prepare(future).attach().addCallback(new PostFutureCallback<Void>() {
                            @Override
                            public void onFinished() {
                                mClickedNewUserCount.set(0);
                                // Resets the cart's payment method to null before the new-user
                                // flow continues.
                                mController.getCEWE().getModule(CWMCart.class).getProperties().setPaymentMethod(null);
                                checkSSOToNewUser();
                                dialog.dismiss();

                                if (mListener != null) {
                                    mListener.onLoggedOut();
                                }
                            }

                        });
                    }
                }
            });
            // Resets all three guards, so whichever way the dialog closes, the next click starts
            // cleanly.
            builder.setOnDismissListener(new Dialog.ListenerOnDismiss<DialogMessage>() {

                @Override
                public void onDismiss(DialogMessage dlg, boolean canceled) {
                    mLoggingOut = false;
                    mNewUser = false;
                    mClickedNewUserCount.set(0);
                }
            });
            DialogMessage dialog = builder.create();
            dialog.show();
        } else {
            checkSSOToNewUser();
        }

    }

    /**
     * Uses the same first-entry lookup as forgot password but reads the user-insert strategy:
     * "goto_url" opens the external registration page, and anything else starts in-app
     * registration.
     */
    private void checkSSOToNewUser() {
        final XTCIService xtci = getCEWE().getModule(CWMXTCIService.class).getXTCI();
        final ListenableFuture<OrderingDetailsResponse> odf = xtci.getOrderingDetailsAsync();
        fm().prepare(odf).attach().addCallback(new PostFutureCallback<OrderingDetailsResponse>() {
            // Records whether in-app registration started; if it did, the callback in
            // onNewUserInternal resets the counter when the registration dialog finishes, so
            // onFinished here must not reset it early.
            private boolean mStarted = false;

            protected void onCompleted(OrderingDetailsResponse response) {
                ClientStrategyExceptions clientStrategyExceptions = response.getContent().getClientStrategyExceptions();
                if (clientStrategyExceptions != null) {
                    List<ClientStrategyException> clientStrategyExceptions2 = clientStrategyExceptions.getClientStrategyExceptions();
                    if (clientStrategyExceptions2 != null && clientStrategyExceptions2.size() > 0) {
                        ClientStrategyException clientStrategyException = clientStrategyExceptions2.get(0);
                        String passwordStrategy = clientStrategyException.getUserinsertStrategy();
                        // A null user-insert strategy falls through to the in-app registration.
                        if ("goto_url".equals(passwordStrategy)) {
                            String passwordTarget = clientStrategyException.getUserinsertTarget();
                            onExternalAction(passwordTarget);
                            // The external page does not keep the flow busy, so the counter is
                            // reset at once.
                            mClickedNewUserCount.set(0);
                            return;
                        }
                    }
                }
                mStarted = true;
                onNewUserInternal();
            }

            @Override
            public void onFinished() {
                super.onFinished();
                if (!mStarted) {
                    mClickedNewUserCount.set(0);
                }
            }
        });
    }


    /**
     * Fires the registration-started analytics event, then shows the short registration dialog
     * prefilled with the normalized email and the password.
     */
    private void onNewUserInternal() {
        getCEWE().getModule(CWMAnalytics.class).getAnalytics()
                .eventOrder(OrderAction.REGISTRATION_STARTED);  // fire registration started event

        ListenableFuture<Boolean> sucessful = ViewShortRegister.showAsDialog(mController, getEmail(), getPassword());
        sucessful.addCallback(new PostFutureCallback<Boolean>() {
            @Override
            protected void onCompleted(Boolean value) {
                // fire registration completed event
                getCEWE().getModule(CWMAnalytics.class).getAnalytics()
                        .eventOrder(OrderAction.REGISTRATION_SUCCESSFULL);
                // The listener hears about the registration only when the dialog reports true,
                // with onFinishedLogin before onRegisteredUserAndLoggedIn.
                if (value && mListener != null) {
                    mListener.onFinishedLogin();
                    mListener.onRegisteredUserAndLoggedIn();
                }
            }

            @Override
            public void onFinished() {
                super.onFinished();
                // Ends the new-user flow when the registration dialog's future finishes, so the
                // button can be used again.
                mClickedNewUserCount.set(0);
            }
        });
    }

    private void onForgetPasswordInternal() {
        ViewForgetPassword.showAsDialog(mController, getEmail());
    }

    /**
     * Opens the URL in a website dialog. Load errors go to Dlg.fixShowError with a default source
     * name provider and an internet-error callback bound to the controller; completion and cancel
     * need no action.
     */
    private void onExternalAction(String url) {
        new DialogWebsite(mContext, url, new DialogWebsite.DialogWebsiteListener() {

            @Override
            public void onError(DialogWebsite.DialogWebsiteError e) {
                Dlg.fixShowError(mContext, e, Optional.some(new DefaultSourceNameProvider()),
                        Optional.some(new CWInternetErrorCallback(mController)));
                e.printStackTrace();

            }

            @Override
            public void onComplete(Bundle value) {

            }

            @Override
            public void onCancel() {

            }
        }).show();
    }


    /**
     * Stores the view hierarchy state, which covers only views that have IDs, under "hierarch" and
     * the given parcel under "super"; restoreState reads the same keys.
     */
    static Bundle saveState(Parcelable saveDefaultParcel, View view) {
        SparseArray<Parcelable> arr = new SparseArray<Parcelable>();
        view.saveHierarchyState(arr);
        Bundle res = new Bundle();
        res.putParcelable("super", saveDefaultParcel);
        res.putSparseParcelableArray("hierarch", arr);
        return res;
    }

    /**
     * Restores the hierarchy only when it is present, and returns the "super" parcel, which is
     * null when it was saved from null as in onConfigurationChanged.
     */
    static Parcelable restoreState(Bundle saveState, View view) {
        SparseArray<Parcelable> sparseParcelableArray = saveState.getSparseParcelableArray("hierarch");
        if (sparseParcelableArray != null) {
            view.restoreHierarchyState(sparseParcelableArray);
        }
        return saveState.getParcelable("super");
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Rebuilds the form for the new configuration: it saves the current state, drops the old
        // views, inflates again, loads the remembered defaults and attaches listeners to the new
        // views, since the old listeners went with the removed views. The saved state is restored
        // last, so what the user had entered wins over the defaults.
        super.onConfigurationChanged(newConfig);
        Bundle bundle = ViewLoginRegister.saveState(null, ViewLoginRegister.this);
        this.removeAllViews();
        initUI();
        loadDefaultData();
        initListeners();
        ViewLoginRegister.restoreState(bundle, ViewLoginRegister.this);

    }

    @Override
    public void saveHierarchyState(SparseArray<Parcelable> container) {
        super.saveHierarchyState(container);
    }

    /**
     * Callbacks to the screen that hosts the form: onFinishedLogin follows every successful login
     * or registration, onRegisteredUserAndLoggedIn only a registration, and onLoggedOut only the
     * logout confirmed in the new-user dialog.
     */
    public interface IViewLoginRegister {

        void onFinishedLogin();

        void onRegisteredUserAndLoggedIn();

        void onLoggedOut();
    }

}
