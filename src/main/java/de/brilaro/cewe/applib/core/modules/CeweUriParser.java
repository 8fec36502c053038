/*
 * Holds at most one pending deep link and the switcher that goes with it. The start intent is read
 * lazily by hasCustomFirstUIS, and intents delivered later arrive through the event callback
 * registered in the constructor. Both paths go through accept, where the subclass's
 * dataParametersValid checks the uri and may set a switcher via setCurrentUIStateSwitcher.
 * switchUIStateFromIntentUri then runs that switcher once and clears both. The link and the
 * switcher are read and written under the instance lock.
 */
package de.brilaro.cewe.applib.core.modules;

import android.content.Intent;
import android.net.Uri;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import javax.annotation.Nullable;

import de.brilaro.android.core.app2.service.ServiceActivityEvents;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.ui.UIController;
import std.Procedure;

/**
 * Reads the URI of the intent the activity is started with (or gets later): a subclass decides
 * whether it is one of the app's deep links ({@link #dataParametersValid(Uri)}) and how to switch
 * to the screen it names ({@link #switchUIStateFromIntentUri}). A link that arrives after the
 * first screen is shown is passed to the registered callback.
 */
public abstract class CeweUriParser {
	private static final Logger LOG = LoggerFactory.getLogger(CeweUriParser.class);

	/**
	 * Switches to the screen a parsed link asks for.
	 */
	public interface UIStateSwitcher {
		void switchUIState(UIStates.UIDirection direction, UIController uiController);
	}

	private final ServiceActivityEvents<AbsActivityCewe> mEvents;
	@Nullable
	private Uri mPendingUri;
	@Nullable
	private UIStateSwitcher mSwitcher;
	@Nullable
	private Procedure<Uri> mCallback;
	/**
	 * The start intent is read on the first question about it, when the subclass is fully built and
	 * the activity has restored its start intent.
	 */
	private boolean mStartParsed;

	public CeweUriParser(ServiceActivityEvents<AbsActivityCewe> events) {
		mEvents = events;
		events.register(new ServiceActivityEvents.AbsActivityEventCallback<AbsActivityCewe>() {
			@Override
			public void onActivityNewIntent(AbsActivityCewe activity, Intent intent) {
				// Marking the start as parsed keeps a later hasCustomFirstUIS from reading the
				// start intent again and replacing this newer link.
				mStartParsed = true;
				if (intent != null && accept(intent.getData())) {
					Procedure<Uri> callback = mCallback;
					if (callback != null) {
						// Reached only when the new uri was accepted; a rejected uri clears the
						// pending link and calls nothing.
						callback.apply(mPendingUri);
					}
				}
			}
		});
	}

	private synchronized boolean accept(@Nullable Uri data) {
		// A missing uri returns here, leaving the earlier pending link and switcher untouched.
		if (data == null) {
			return false;
		}
		// The switcher of an earlier link is dropped first, so only a switcher set by
		// dataParametersValid for this uri survives.
		mSwitcher = null;
		boolean valid;
		try {
			valid = dataParametersValid(data);
		} catch (RuntimeException e) {
			LOG.warn("intent uri {} not understood", data, e);
			valid = false;
		}
		// An invalid uri also clears any earlier pending link.
		mPendingUri = valid ? data : null;
		return valid;
	}

	public AbsActivityCewe getActivity() {
		return mEvents.getActivity();
	}

	/**
	 * @return true if the uri is one of the app's links; remembers what it asks for
	 */
	public abstract boolean dataParametersValid(Uri data);

	/**
	 * Sets what {@link #switchUIStateFromIntentUri} does for the current link.
	 */
	protected synchronized void setCurrentUIStateSwitcher(@Nullable UIStateSwitcher switcher) {
		mSwitcher = switcher;
	}

	/**
	 * @return true if the start intent holds a link that names the first screen
	 */
	public synchronized boolean hasCustomFirstUIS() {
		if (!mStartParsed) {
			mStartParsed = true;
			Intent start = getActivity().getIntent();
			if (start != null) {
				accept(start.getData());
			}
		}
		return mPendingUri != null;
	}

	/**
	 * Registers what to do with links arriving later (called with the link's uri).
	 */
	public void registerCallback(Procedure<Uri> callback) {
		mCallback = callback;
	}

	/**
	 * Switches to the screen the pending link names; the link is used up. Subclasses switch for
	 * their own kinds of links after calling this.
	 */
	public void switchUIStateFromIntentUri(UIStates.UIDirection direction, UIController uiController) {
		UIStateSwitcher switcher;
		synchronized (this) {
			// The switcher is taken and cleared under the lock and run outside it, so the link is
			// used once even when two callers race; a second call finds nothing and does nothing.
			switcher = mSwitcher;
			mSwitcher = null;
			mPendingUri = null;
		}
		if (switcher != null) {
			switcher.switchUIState(direction, uiController);
		}
	}
}
