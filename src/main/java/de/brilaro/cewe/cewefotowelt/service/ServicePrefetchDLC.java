/*
 * Adds one step to the library's download prefetch: it first prefetches design categories for the
 * product cards, then runs the library's static prefetch with the same context, resources and
 * manager.
 */
package de.brilaro.cewe.cewefotowelt.service;

import android.content.Context;

import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards.UtilCard;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.dlp.DLCManager;

public class ServicePrefetchDLC extends de.brilaro.cewe.applib.core.modules.ServicePrefetchDLC {

	public static void prefetch(Context ctx, CWResources resources, DLCManager manager) {
		UtilCard.prefetchDesignCategories(ctx);
		de.brilaro.cewe.applib.core.modules.ServicePrefetchDLC.prefetch(ctx, resources, manager);
	}

}
