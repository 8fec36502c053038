/*
 * Turns each kind of network failure reported through IInternetErrorCallback into one analytics
 * issue event. It uses the analytics object that is looked up once from the controller at
 * construction.
 */
package de.brilaro.cewe.applib.core.ui.dialog;

import de.brilaro.android.core.ui.dialogs.IInternetErrorCallback;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.analytics.actions.IssueAction;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.ui.UIController;

public class CWInternetErrorCallback implements IInternetErrorCallback {

	private AbsAnalyticsCewe mAnalytics;

	public CWInternetErrorCallback(UIController controller) {
		// Looked up once, so every later event goes to the analytics object that existed when this
		// callback was built.
		mAnalytics = controller.getCEWE().getModule(CWMAnalytics.class).getAnalytics();
	}

	@Override
	public void onFlightModeError() {
		mAnalytics.eventIssue(IssueAction.NETWORK_FLIGHTMODE);
	}

	@Override
	public void onNetworkError() {
		mAnalytics.eventIssue(IssueAction.NETWORK_NONETWORK);

	}

	@Override
	public void onInternetError() {
		mAnalytics.eventIssue(IssueAction.NETWORK_NOINTERNET);

	}

	@Override
	public void onServiceError(String service) {
		// The null check is needed because a switch on a null String throws NullPointerException.
		// Null and any name other than the four exact, case-sensitive keys all report the
		// unknown-service issue; "Dropbox", for example, counts as unknown.
		if (service == null) {
			mAnalytics.eventIssue(IssueAction.NETWORK_UNKNOWNSERVICE);
		} else {
			switch (service) {
			case "dropbox":
				mAnalytics.eventIssue(IssueAction.NETWORK_DROPBOX);
				break;

			case "picasa":
				mAnalytics.eventIssue(IssueAction.NETWORK_PICASA);
				break;

			case "acd":
				mAnalytics.eventIssue(IssueAction.NETWORK_AMAZON);
				break;

			case "cwcloud":
				mAnalytics.eventIssue(IssueAction.NETWORK_CMP);
				break;

			default:
				mAnalytics.eventIssue(IssueAction.NETWORK_UNKNOWNSERVICE);
				break;
			}
		}
	}

	@Override
	public void onUnspecificError() {
		mAnalytics.eventIssue(IssueAction.NETWORK_NOISSUE);

	}
}
