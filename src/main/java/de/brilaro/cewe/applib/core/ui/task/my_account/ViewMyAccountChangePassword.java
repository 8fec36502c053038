/*
 * Lets the user change the account password through a field for the current password, one for the
 * new one, and a save button. The button starts disabled. Once the user has been loaded,
 * ViewMyAccount.addSaveButtonEnableListener takes over enabling it and the click handler is
 * attached. A click checks both fields locally and sends an update only when both pass. The update
 * carries the loaded login, the new password and the newsletter choice from the same response, so
 * only the password changes. The button shows its loading state until the checks fail or the
 * server answers.
 */
package de.brilaro.cewe.applib.core.ui.task.my_account;

import android.text.InputType;
import android.widget.LinearLayout;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.form.ButtonWithLoadingIndicator;
import de.brilaro.cewe.applib.core.ui.form.TextInputWithHint;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.core.ui.views.future.SilentFutureManager;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.model.UserResponse;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.concurrent.PostFutureCallback;

/**
 * Password change: the current password is checked, the new one is sent with the user's login
 * and newsletter choice unchanged.
 */
public class ViewMyAccountChangePassword extends LinearLayout {
	/**
	 * Shortest accepted new password, also put into the error text: a 5-character entry fails the
	 * check and shows the message with "6".
	 */
	private static final int MIN_PASSWORD_LENGTH = 6;
	private final FutureManager mFutureManager = new SilentFutureManager();

	public ViewMyAccountChangePassword(final UIController ui, final XTCIService xtci,
			final Runnable onErrorCallback, final Runnable onSuccessCallback) {
		super(ui.getContext());
		setOrientation(VERTICAL);
		int pad = UIProperties.GetPadding();
		setPadding(pad, pad, pad, pad);

		final TextInputWithHint current = new TextInputWithHint(getContext());
		current.addView(new TextInputEditText(getContext()));
		current.setHint(getContext().getString(R.string.my_account_change_password_current_password));
		current.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		addView(current);
		final TextInputWithHint newPassword = new TextInputWithHint(getContext());
		newPassword.addView(new TextInputEditText(getContext()));
		newPassword.setHint(getContext().getString(R.string.my_account_change_password_new_password));
		newPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		addView(newPassword);
		final ButtonWithLoadingIndicator save = new ButtonWithLoadingIndicator(getContext());
		save.setText(getContext().getString(R.string.my_account_change_password_save_text));
		save.setViewState(ButtonWithLoadingIndicator.ViewState.DISABLED);
		addView(save);

		mFutureManager.prepare(xtci.getUserAsync()).attach().addCallback(new PostFutureCallback<UserResponse>() {
			@Override
			protected void onCompleted(final UserResponse response) {
				// The save button is enabled only from here on, so it cannot be clicked before the
				// loaded response exists.
				ViewMyAccount.addSaveButtonEnableListener(save, current, newPassword);
				save.setOnClickListener(v -> {
					save.setViewState(ButtonWithLoadingIndicator.ViewState.DISABLED_LOADING);
					// Both checks run before returning, so errors on both fields show at once, and
					// each passing field has its old error cleared.
					boolean error = false;
					// The current password is compared with the password the service holds for
					// this login, without asking the server.
					if (!xtci.getLoginPassword().equals(current.getText())) {
						current.setError(getContext().getString(R.string.my_account_change_password_current_password_wrong_text));
						error = true;
					} else {
						current.setError(null);
					}
					String pwd = newPassword.getText();
					if (pwd.length() < MIN_PASSWORD_LENGTH) {
						newPassword.setError(getContext().getString(R.string.form_register_shortpassword, "" + MIN_PASSWORD_LENGTH));
						error = true;
					} else {
						newPassword.setError(null);
					}
					if (error) {
						// After a failed local check the button is usable again right away, and no
						// request is sent.
						save.setViewState(ButtonWithLoadingIndicator.ViewState.ENABLED);
						return;
					}
					// The login and newsletter value come from the response loaded when the view
					// was built, so the newsletter choice is sent back unchanged.
					mFutureManager.prepare(xtci.updateUserAsync(response.getContent().getLogin().getValue(), pwd,
							response.getContent().getAcceptNewsLetter().isValue()))
							.setThrowableInterceptor((future, result) -> {
								// On failure the button becomes usable again for another try, and
								// the error dialog is shown before the optional error callback
								// runs.
								save.setViewState(ButtonWithLoadingIndicator.ViewState.ENABLED);
								DefaultFutureManager.showExceptionDialog(getContext(), result, null, null, null);
								if (onErrorCallback != null) {
									onErrorCallback.run();
								}
								return true;
							}).attach().addCallback(new PostFutureCallback<Void>() {
						@Override
						protected void onCompleted(Void result) {
							save.setViewState(ButtonWithLoadingIndicator.ViewState.ENABLED);
							Snackbar.make(ViewMyAccountChangePassword.this, R.string.my_account_change_password_success_text, Snackbar.LENGTH_LONG).show();
							if (onSuccessCallback != null) {
								onSuccessCallback.run();
							}
						}
					});
				});
			}
		});
	}
}
