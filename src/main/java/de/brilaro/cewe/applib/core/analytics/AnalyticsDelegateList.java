/*
 * Fans every analytics call out to a list of AbsAnalyticsCewe delegates, so callers talk to one
 * object while several backends receive the same events. Delegates are registered with
 * addAnalytics before onCreate, which initialises each one, drops any whose initialisation throws,
 * then reports the starting orientation. Events also arrive from two outside sources, and both are
 * routed back through the same fan-out. One is error broadcasts on the shared message bus,
 * subscribed in the constructor; the other is the static dto linker callback installed in
 * onCreate. finalize detaches both hooks, and each forwarding method walks the list in insertion
 * order.
 */
package de.brilaro.cewe.applib.core.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;

import de.brilaro.android.core.error.ErrorBroadcast;
import de.brilaro.android.sourcemanager.ErrHandlerBuilder;
import de.brilaro.cewe.applib.core.analytics.actions.AppCheckpointAction;
import de.brilaro.cewe.applib.core.analytics.actions.BorderAction;
import de.brilaro.cewe.applib.core.analytics.actions.EditorAction;
import de.brilaro.cewe.applib.core.analytics.actions.EffectAction;
import de.brilaro.cewe.applib.core.analytics.actions.ExternalAction;
import de.brilaro.cewe.applib.core.analytics.actions.IssueAction;
import de.brilaro.cewe.applib.core.analytics.actions.MiscAction;
import de.brilaro.cewe.applib.core.analytics.actions.MiscellaneousAction;
import de.brilaro.cewe.applib.core.analytics.actions.OrderAction;
import de.brilaro.cewe.applib.core.analytics.actions.PaintAction;
import de.brilaro.cewe.applib.core.analytics.actions.PhotoSource;
import de.brilaro.cewe.applib.core.analytics.actions.ProjectAction;
import de.brilaro.cewe.applib.core.analytics.actions.PushStateAction;
import de.brilaro.cewe.applib.core.analytics.actions.RetailerAction;
import de.brilaro.cewe.applib.core.analytics.actions.ShoppingCartAction;
import de.brilaro.cewe.applib.core.analytics.actions.StartAction;
import de.brilaro.cewe.applib.core.analytics.actions.StartscreenAction;
import de.brilaro.cewe.applib.core.analytics.actions.StartscreenActionCategory;
import de.brilaro.cewe.applib.core.analytics.actions.StoryboardAction;
import de.brilaro.cewe.applib.core.analytics.actions.UpdateAction;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.core.mbus.BroadcastingMessageBus;
import de.brilaro.core.mbus.MessageBusFactory;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.datasource.abstractions.dao.Id;

/**
 * Extends AbsAnalyticsCewe itself, so it can stand wherever a single analytics backend is
 * expected.
 */
public class AnalyticsDelegateList extends AbsAnalyticsCewe {

	/**
	 * Delegates in registration order; addAnalytics does not check for duplicates, so one instance
	 * added twice receives each event twice.
	 */
	private List<AbsAnalyticsCewe> list = new ArrayList<AbsAnalyticsCewe>();
	/**
	 * Kept in a field so this instance holds the bus receiver strongly for as long as it lives;
	 * finalize nulls it.
	 */
	private ErrorBroadcast errorReceiver;

	/**
	 * Handle returned by the bus subscription; 0 means there is nothing to unsubscribe, and
	 * finalize resets it to 0 after unsubscribing.
	 */
	private long subscription;

	public AnalyticsDelegateList() {
		BroadcastingMessageBus b = MessageBusFactory.getStandardBroadcastingBus();
		// Bus error notifications are re-dispatched through this object's own eventShowError and
		// eventSendError, so every delegate in the list at that moment sees them.
		errorReceiver = new ErrorBroadcast() {
			@Override
			public void onShowError(Serializable errorType) {
				// Goes through this object rather than a captured list, so delegates added after
				// construction are included.
				eventShowError(errorType);
			}

			@Override
			public void onSendError(Serializable errorType) {
				eventSendError(errorType);
			}
		};

		// Subscribes under the "erb" key for ErrorBroadcast messages; the returned handle is what
		// finalize later passes to unsubscribe.
		subscription = b.subscribeWeakly("erb", ErrorBroadcast.class, errorReceiver);
	}

	/**
	 * No null or duplicate check, and a delegate added after onCreate has run never gets its
	 * onCreate called from this class.
	 */
	public void addAnalytics(AbsAnalyticsCewe analytics) {
		list.add(analytics);
	}

	@Override
	public void onCreate(Application applicationContext) {
		// Failing delegates are collected and removed after the loop, because removing from the
		// list while the for-each iterates it would throw ConcurrentModificationException.
		List<AbsAnalyticsCewe> invalidAnalytics = new ArrayList<AbsAnalyticsCewe>();
		for (AbsAnalyticsCewe analytics : list) {
			// Throwable rather than Exception is caught, so Errors as well as exceptions just drop
			// the delegate instead of aborting startup.
			try {
				analytics.onCreate(applicationContext);
			} catch (Throwable t) {
				invalidAnalytics.add(analytics);
				LoggerFactory.getLogger(getClass())
				             .error("Analytics not working (presumably excluded by intention): " +
						              analytics.getClass().getName(),
						t);
			}
		}
		// removeAll drops every list entry equal to a failed delegate, so a delegate registered
		// twice is removed both times.
		list.removeAll(invalidAnalytics);

		// Sent after the pruning so only delegates that initialised receive it; orientation values
		// other than landscape or portrait, such as ORIENTATION_UNDEFINED, send no event.
		int orientation = applicationContext.getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			eventMisc(MiscAction.START_ORIENTATION_LANDSCAPE);
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			eventMisc(MiscAction.START_ORIENTATION_PORTRAIT);
		}

		// the static callback must not keep this instance alive
		final WeakReference<AnalyticsDelegateList> selfRef = new WeakReference<AnalyticsDelegateList>(this);
		// Replaces whatever the static field held. Each id the callback receives becomes one
		// dtoNotFound call fanned out to all delegates, and once the weak reference has been
		// cleared the ids are dropped; the lambda always returns null.
		ErrHandlerBuilder.dtoLinkerCallback = ids -> {
			AnalyticsDelegateList self = selfRef.get();
			if (self != null) {

				for (Id id : ids) {
					self.dtoNotFound(id);
				}
			}
			return null;
		};
	}

	@Override
	protected void finalize() throws Throwable {
		// Cleared before the try so it happens even if unsubscribing throws.
		ErrHandlerBuilder.dtoLinkerCallback = null;
		try {
			errorReceiver = null;
			// Guard keeps a repeated call from unsubscribing twice.
			if (subscription != 0) {
				MessageBusFactory.getStandardBroadcastingBus().unsubscribe(subscription);
				subscription = 0;
			}
		} finally {
			super.finalize();
		}
	}

	/**
	 * Empties the delegate list; later events reach no one until delegates are added again.
	 */
	public void clear() {
		list.clear();
	}

	@Override
	public void eventActivityResume(Activity a) {
		// Like every forwarding method below, there is no try/catch: an exception from one
		// delegate stops the loop and the later delegates miss the event.
		for (AbsAnalyticsCewe analytics : list) {
			analytics.eventActivityResume(a);
		}
	}

	@Override
	public void eventActivityPause(Activity a) {
		for (AbsAnalyticsCewe analytics : list) {
			analytics.eventActivityPause(a);
		}
	}

	@Override
	public void eventCampaign(String campaignName) {
		for (AbsAnalyticsCewe analytics : list) {
			analytics.eventCampaign(campaignName);
		}
	}

	@Override
	public void eventCampaignStarted(String campaignID,
			String keyAccount,
			String country,
			String cref) {
		for (AbsAnalyticsCewe analytics : list) {
			analytics.eventCampaignStarted(campaignID, keyAccount, country, cref);
		}
	}

	@Override
	public void eventCampaignLogin(boolean allreadyRegistered) {
		for (AbsAnalyticsCewe analytics : list) {
			analytics.eventCampaignLogin(allreadyRegistered);
		}
	}

	@Override
	public void eventCampaignPurchaseCompleted() {
		for (AbsAnalyticsCewe analytics : list) {
			analytics.eventCampaignPurchaseCompleted();
		}
	}

	@Override
	public void eventCampaignCustomTesting(String action, String data) {
		for (AbsAnalyticsCewe analytics : list) {
			analytics.eventCampaignCustomTesting(action, data);
		}
	}

	@Override
	public void eventVisitedCheckpoints(AppCheckpointAction action) {
		for (AbsAnalyticsCewe analytics : list) {
			analytics.eventVisitedCheckpoints(action);
		}
	}

	@Override
	public void eventPartnerSelection(int partnerId, PartnerSelectionType type) {
		for (AbsAnalyticsCewe analytics : list) {
			analytics.eventPartnerSelection(partnerId, type);
		}
	}

	@Override
	public void eventMiscellaneous(String screenClass, String screenName, MiscellaneousAction action) {
		for (AbsAnalyticsCewe analytics : list) {
			analytics.eventMiscellaneous(screenClass, screenName, action);
		}
	}

	@Override
	public void eventNetworkProblem(Throwable cause) {
		for (AbsAnalyticsCewe analytics : list) {
			analytics.eventNetworkProblem(cause);
		}
	}

	@Override
	public void eventDFMSuccess(int numPages) {
		for (AbsAnalyticsCewe analytics : list) {
			analytics.eventDFMSuccess(numPages);
		}
	}

	@Override
	public void eventXTCIOrderSuccess(XTCIFulfillmentProcessor.PurchaseResult result) {
		for (AbsAnalyticsCewe analytics : list) {
			analytics.eventXTCIOrderSuccess(result);
		}
	}

	/**
	 * Forwarded like any event; each delegate decides what resetting means, and for some it is a
	 * no-op.
	 */
	@Override
	public void reset() {
		for (AbsAnalyticsCewe analytics : list) {
			analytics.reset();
		}
	}

	/**
	 * Matches the exact runtime class with ==, so an instance of a subclass of analyticsClass is
	 * not found; returns the first match, or null when none matches. The unchecked cast holds
	 * because a matching object's class is exactly analyticsClass.
	 */
	public <E extends AbsAnalyticsCewe> E getAnalytics(Class<E> analyticsClass) {
		for (AbsAnalyticsCewe next : list) {
			if (next.getClass() == analyticsClass) {
				//noinspection unchecked
				return (E) next;
			}
		}
		return null;
	}

	/**
	 * Same exact-class rule as getAnalytics.
	 */
	public boolean containsAnalytics(Class<? extends AbsAnalyticsCewe> analyticsClass) {
		for (AbsAnalyticsCewe next : list) {
			if (next.getClass() == analyticsClass) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return <tt>true</tt> if removed
	 */
	public boolean removeAnalytics(Class<? extends AbsAnalyticsCewe> analyticsClass) {
		// Removes only the first exact-class match; returning straight after list.remove ends the
		// iteration, which is why changing the list inside this for-each does not throw.
		for (AbsAnalyticsCewe next : list) {
			if (next.getClass() == analyticsClass) {
				return list.remove(next);
			}
		}
		return false;
	}

	@Override
	public void eventH264VideoOrdered() {
		for (AbsAnalyticsCewe analytics : list) {
			analytics.eventH264VideoOrdered();
		}
	}

	@Override
	public void eventAssistentPhotos(int count) {
		for (AbsAnalyticsCewe analytics : list) {
			analytics.eventAssistentPhotos(count);
		}
	}

	@Override
	public void eventEditorAction(EditorAction action) {
		for (AbsAnalyticsCewe analytics : list) {
			analytics.eventEditorAction(action);
		}
	}

	@Override
	public void eventUpdateAction(UpdateAction action) {
		for (AbsAnalyticsCewe analytics : list) {
			analytics.eventUpdateAction(action);
		}
	}

	@Override
	public void eventEffectAction(EffectAction action) {
		for (AbsAnalyticsCewe analytics : list) {
			analytics.eventEffectAction(action);
		}
	}

	@Override
	public void eventExternal(ExternalAction action) {
		for (AbsAnalyticsCewe analytics : list) {
			analytics.eventExternal(action);
		}
	}

	@Override
	public void eventIssue(IssueAction action) {
		for (AbsAnalyticsCewe analytics : list) {
			analytics.eventIssue(action);
		}
	}

	@Override
	public void eventMisc(MiscAction action) {
		// onCreate calls this itself to report the starting orientation.
		for (AbsAnalyticsCewe analytics : list) {
			analytics.eventMisc(action);
		}
	}

	@Override
	public void eventRetailer(RetailerAction action) {
		for (AbsAnalyticsCewe analytics : list) {
			analytics.eventRetailer(action);
		}
	}

	@Override
	public void eventOrder(OrderAction action) {
		for (AbsAnalyticsCewe analytics : list) {
			analytics.eventOrder(action);
		}
	}

	@Override
	public void eventPaint(PaintAction action) {
		for (AbsAnalyticsCewe analytics : list) {
			analytics.eventPaint(action);
		}
	}

	@Override
	public void eventPhotoSource(PhotoSource photoSource) {
		for (AbsAnalyticsCewe analytics : list) {
			analytics.eventPhotoSource(photoSource);
		}
	}

	@Override
	public void eventStartscreen(StartscreenAction action, StartscreenActionCategory category) {
		for (AbsAnalyticsCewe analytics : list) {
			analytics.eventStartscreen(action, category);
		}
	}

	@Override
	public void eventProject(ProjectAction action) {
		for (AbsAnalyticsCewe analytics : list) {
			analytics.eventProject(action);
		}
	}

	@Override
	public void eventStoryBoard(StoryboardAction action) {
		for (AbsAnalyticsCewe analytics : list) {
			analytics.eventStoryBoard(action);
		}
	}

	@Override
	public void eventStartAction(StartAction action) {
		for (AbsAnalyticsCewe analytics : list) {
			analytics.eventStartAction(action);
		}
	}

	@Override
	public void eventUsedAssistent(boolean hasPhotoSelection) {
		for (AbsAnalyticsCewe analytics : list) {
			analytics.eventUsedAssistent(hasPhotoSelection);
		}
	}

	@Override
	public void eventEffectBorderAction(BorderAction action) {
		for (AbsAnalyticsCewe analytics : list) {
			analytics.eventEffectBorderAction(action);
		}
	}

	@Override
	public void trackNextColorProfile(Id colorProfileId) {
		for (AbsAnalyticsCewe analytics : list) {
			analytics.trackNextColorProfile(colorProfileId);
		}
	}

	@Override
	public void clearColorProfileTrackingQueue() {
		for (AbsAnalyticsCewe analytics : list) {
			analytics.clearColorProfileTrackingQueue();
		}
	}

	@Override
	public void eventCalendarStartMonthChange(String month) {
		for (AbsAnalyticsCewe analytics : list) {
			analytics.eventCalendarStartMonthChange(month);
		}
	}

	@Override
	public void eventShowError(Serializable errorType) {
		// Also reached from the bus receiver set up in the constructor.
		for (AbsAnalyticsCewe analytics : list) {
			analytics.eventShowError(errorType);
		}
	}

	@Override
	public void eventSendError(Serializable errorType) {
		for (AbsAnalyticsCewe analytics : list) {
			analytics.eventSendError(errorType);
		}
	}

	@Override
	public void eventCreateProject(CWResources cwResources, CWProject project) {
		for (AbsAnalyticsCewe analytics : list) {
			analytics.eventCreateProject(cwResources, project);
		}
	}

	@Override
	public void eventOrderProject(CWResources resources, List<CWProject> orderedProjects) {
		for (AbsAnalyticsCewe analytics : list) {
			analytics.eventOrderProject(resources, orderedProjects);
		}
	}

	@Override
	public void eventShoppingCart(ShoppingCartAction action) {
		for (AbsAnalyticsCewe analytics : list) {
			analytics.eventShoppingCart(action);
		}
	}

	@Override
	public void eventShareTemplate(boolean isB2bProject, boolean isRemoveEnabled) {
		for (AbsAnalyticsCewe analytics : list) {
			analytics.eventShareTemplate(isB2bProject, isRemoveEnabled);
		}
	}

	@Override
	public void eventTemplate(String name) {
		for (AbsAnalyticsCewe analytics : list) {
			analytics.eventTemplate(name);
		}
	}

	@Override
	public void eventCreateProject(int appId) {
		for (AbsAnalyticsCewe analytics : list) {
			analytics.eventCreateProject(appId);
		}
	}

	@Override
	public void eventRating() {
		for (AbsAnalyticsCewe analytics : list) {
			analytics.eventRating();
		}
	}

	@Override
	public void eventPlayStoreRating(boolean success) {
		for (AbsAnalyticsCewe analytics : list) {
			analytics.eventPlayStoreRating(success);
		}
	}

	@Override
	public void eventPostcardCountry(boolean b2bProject, String country) {
		for (AbsAnalyticsCewe analytics : list) {
			analytics.eventPostcardCountry(b2bProject, country);
		}
	}

	@Override
	public void setActiveScreen(String screenClassName, Activity activity) {
		for (AbsAnalyticsCewe analytics : list) {
			analytics.setActiveScreen(screenClassName, activity);
		}
	}

	@Override
	public void setUserPropertyCountry(String country) {
		for (AbsAnalyticsCewe analytics : list) {
			analytics.setUserPropertyCountry(country);
		}
	}

	@Override
	public void setUserPropertySalutation(String i18n) {
		for (AbsAnalyticsCewe analytics : list) {
			analytics.setUserPropertySalutation(i18n);
		}
	}

	@Override
	public void eventTransferDfmPrintsWithoutXtci(int numFiles) {
		for (AbsAnalyticsCewe analytics : list) {
			analytics.eventTransferDfmPrintsWithoutXtci(numFiles);
		}
	}

	@Override
	public void eventCoupon(String couponID) {
		for (AbsAnalyticsCewe analytics : list) {
			analytics.eventCoupon(couponID);
		}
	}

	@Override
	public void dtoNotFound(Id nonExistingObjectID) {
		// Also reached from the static dto linker callback, once per missing id.
		for (AbsAnalyticsCewe analytics : list) {
			analytics.dtoNotFound(nonExistingObjectID);
		}
	}

	@Override
	public void eventPushState(PushStateAction pushStateAction) {
		for (AbsAnalyticsCewe analytics : list) {
			analytics.eventPushState(pushStateAction);
		}
	}

	@Override
	public void eventCampaignWelcome() {
		for (AbsAnalyticsCewe analytics : list) {
			analytics.eventCampaignWelcome();
		}
	}

	@Override
	public void eventCampaignShowProduct() {
		for (AbsAnalyticsCewe analytics : list) {
			analytics.eventCampaignShowProduct();
		}
	}

	@Override
	public void eventCampaignEditor() {
		for (AbsAnalyticsCewe analytics : list) {
			analytics.eventCampaignEditor();
		}
	}

	@Override
	public void eventCampaignIntoCart() {
		for (AbsAnalyticsCewe analytics : list) {
			analytics.eventCampaignIntoCart();
		}
	}

	@Override
	public void eventCampaignOrderBegin() {
		for (AbsAnalyticsCewe analytics : list) {
			analytics.eventCampaignOrderBegin();
		}
	}

	@Override
	public void eventCampaignOrderDone() {
		for (AbsAnalyticsCewe analytics : list) {
			analytics.eventCampaignOrderDone();
		}
	}

	@Override
	public void eventCampaignFinished() {
		for (AbsAnalyticsCewe analytics : list) {
			analytics.eventCampaignFinished();
		}
	}
}
