/*
 * Shows one newsletter checkbox that loads the user's current choice and saves every toggle
 * straight to the server. The checkbox stays disabled until the first user request completes. Only
 * then is its state set and the change listener attached, so loading the value never triggers a
 * save. Each toggle disables the box again and sends an update with the login from that first
 * response, the stored login password and the new choice. The box is enabled again when the update
 * fails or succeeds, and the matching optional callback runs.
 */
package de.brilaro.cewe.applib.core.ui.task.my_account;

import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.google.android.material.snackbar.Snackbar;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.core.ui.views.future.SilentFutureManager;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.model.UserResponse;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.concurrent.PostFutureCallback;

/**
 * The newsletter choice of the account; a change is saved at once.
 */
public class ViewMyAccountChangeNewsletter extends LinearLayout {
	/**
	 * One manager serves both the initial load and every later update request.
	 */
	private final FutureManager mFutureManager = new SilentFutureManager();

	public ViewMyAccountChangeNewsletter(final UIController ui, final XTCIService xtci,
			final Runnable onErrorCallback, final Runnable onSuccessCallback) {
		super(ui.getContext());
		setOrientation(VERTICAL);
		int pad = UIProperties.GetPadding();
		setPadding(pad, pad, pad, pad);
		final CheckBox newsletter = new CheckBox(getContext());
		newsletter.setText(R.string.my_account_change_newsletter_text);
		newsletter.setEnabled(false);
		addView(newsletter);

		mFutureManager.prepare(xtci.getUserAsync()).attach().addCallback(new PostFutureCallback<UserResponse>() {
			@Override
			protected void onCompleted(final UserResponse response) {
				// The checked state is set before the listener exists, so this does not count as a
				// user change.
				newsletter.setChecked(response.getContent().getAcceptNewsLetter().isValue());
				newsletter.setEnabled(true);
				newsletter.setOnCheckedChangeListener((b, checked) -> {
					// Blocks further toggles while this update is still in flight.
					newsletter.setEnabled(false);
					// The login comes from the response loaded when the view was built, not from a
					// fresh request.
					mFutureManager.prepare(xtci.updateUserAsync(response.getContent().getLogin().getValue(),
							xtci.getLoginPassword(), checked))
							.setThrowableInterceptor((future, result) -> {
								newsletter.setEnabled(true);
								DefaultFutureManager.showExceptionDialog(getContext(), result, null, null, null);
								if (onErrorCallback != null) {
									onErrorCallback.run();
								}
								return true;
							}).attach().addCallback(new PostFutureCallback<Void>() {
						@Override
						protected void onCompleted(Void result) {
							newsletter.setEnabled(true);
							Snackbar.make(ViewMyAccountChangeNewsletter.this, R.string.my_account_change_newsletter_success_text, Snackbar.LENGTH_LONG).show();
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
