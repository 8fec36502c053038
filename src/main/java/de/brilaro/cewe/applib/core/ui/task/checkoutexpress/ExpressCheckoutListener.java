/*
 * Callback surface of the express checkout: model updates, a start and stop pair around each
 * background task, ordinary and fatal errors, and a login request carrying the action to continue
 * with afterwards.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress;

/**
 * Told about the express checkout's state: changes of the checkout model, background work,
 * failures and the need to log in.
 */
public interface ExpressCheckoutListener {
	void onCheckoutChanged(ModelExpressCheckout modelExpressCheckout);

	void onStartBackgroundTask();

	void onStopBackgroundTask();

	void onFailed(Throwable throwable);

	/**
	 * A failure the checkout can't go on after.
	 */
	void onCriticalFail(Throwable throwable);

	/**
	 * @param onFinish run once the user is logged in
	 */
	void onNeedLogin(Runnable onFinish);
}
