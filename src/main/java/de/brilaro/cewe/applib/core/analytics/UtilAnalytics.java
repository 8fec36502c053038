/*
 * Sends each app checkpoint event at most once, using a persisted map from checkpoint name to
 * Boolean stored under "ActionProperties" with UtilAnalytics as the state class.
 * sendActionIfNeeded loads the map and skips the event when the entry is present and false.
 * Otherwise it fires eventVisitedCheckpoints and then calls saveActionProperties, which writes
 * false for that name.
 */
package de.brilaro.cewe.applib.core.analytics;

import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.cewe.applib.core.analytics.actions.AppCheckpointAction;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.ui.UIController;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.slf4j.LoggerFactory;

public class UtilAnalytics {
	

	/**
	 * Triggers the checkpoint event if it has not already been triggered
	 */
	public static void sendActionIfNeeded(UIController controller, AppCheckpointAction redirectAction) {
		try {
			Map<String, Boolean> actionProperties = (Map<String, Boolean>) controller.loadDataPersistent("ActionProperties",
					(Class<? extends AbsUserInterfaceState>) (Class) UtilAnalytics.class).get();

			if (actionProperties != null) {
				Boolean sent = actionProperties.get(redirectAction.name());
				// A stored false means the checkpoint was already sent, while a missing entry or
				// true lets it fire. For example, after one PUT_PRODUCT_IN_CART send the map holds
				// {PUT_PRODUCT_IN_CART=false}, so the next call returns here.
				if (sent != null && !sent.booleanValue()) {
					return;
				}
			}
		} catch (InterruptedException e) {
			// On a load failure the method falls through and sends the event anyway.
			LoggerFactory.getLogger(UtilAnalytics.class).error("Could not load action properties", e);
		} catch (ExecutionException e) {
			LoggerFactory.getLogger(UtilAnalytics.class).error("Could not load action properties", e);
		}

		controller.getCEWE().getModule(CWMAnalytics.class).getAnalytics()
				.eventVisitedCheckpoints(redirectAction);
		saveActionProperties(controller, redirectAction);
	}

	private static void saveActionProperties(UIController controller, AppCheckpointAction action) {
		try {
			Map<String, Boolean> actionProperties = (Map<String, Boolean>) controller.loadDataPersistent("ActionProperties",
					(Class<? extends AbsUserInterfaceState>) (Class) UtilAnalytics.class).get();
			if (actionProperties == null) {
				// The first save creates the map; entries for other checkpoints are kept and
				// written back with it.
				actionProperties = new HashMap<String, Boolean>();
			}
			actionProperties.put(action.name(), false);
			controller.saveDataPersistent("ActionProperties",
					(Class<? extends AbsUserInterfaceState>) (Class) UtilAnalytics.class, actionProperties);
		} catch (InterruptedException e) {
			LoggerFactory.getLogger(UtilAnalytics.class).error("Could not save action properties", e);
		} catch (ExecutionException e) {
			LoggerFactory.getLogger(UtilAnalytics.class).error("Could not save action properties", e);
		}

	}
	
}
