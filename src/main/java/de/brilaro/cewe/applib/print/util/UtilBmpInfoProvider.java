/*
 * Builds the bitmap info providers for a print list. The list holds a single BmpInfoProvider_Err
 * that records each failing id in the shared knownErrors map and removes the old id once it is
 * fixed.
 */
package de.brilaro.cewe.applib.print.util;

import android.content.Context;

import de.brilaro.android.sourcemanager.BmpInfoProvider_Err;
import de.brilaro.android.views.IBitmapInfoProvider;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.utils.UtilDS;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.core.collections.Collections;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentMap;

import std.Err;
import std.datasource.abstractions.dao.Id;

public class UtilBmpInfoProvider {

	public static List<IBitmapInfoProvider> getPrintBmpInfoProviders(Context context, List<Print> prints,
			ConcurrentMap<Id, Err> knownErrors) {
		List<IBitmapInfoProvider> result = new ArrayList<IBitmapInfoProvider>();

		UIController uiCtrlr = UIController.getInstance(context);
		BmpInfoProvider_Err infoProvider = new BmpInfoProvider_Err(uiCtrlr);
		infoProvider.setOnFail((Id id, Err err) -> {
			knownErrors.put(id, err);
		});
		infoProvider.setOnFix((oldId, newId) -> {
			knownErrors.remove(oldId);
		});
		infoProvider.setSimialarFailsProvider(new BmpInfoProvider_Err.SimilarFailsProvider() {
			@Override
			public List<Id> getSimilarFails(Id id, Err error) {
				// Only file-not-found errors have similar fails. With a blob locator, these are
				// the other known ids of the same data source that also failed as file not found.
				// Otherwise every distinct resource id of the prints is returned in print order,
				// including the failing id itself.
				if (UtilDS.isFileNotFoundError(error)) {
					if (UtilDS.hasDataSourceBlobLocator(id)) {
						List<Id> relevant = Collections.filter(knownErrors.keySet(),
								(Id current) -> !id.equals(current) && UtilDS.isSameDataSource(id, current)
										&& UtilDS.isFileNotFoundError(knownErrors.get(current)));
						return relevant;
					} else {
						// without a blob locator every print resource is assumed to fail
						List<Id> ids = new ArrayList<>();

						for (Print p : prints) {
							if (!ids.contains(p.resource().get())) {
								ids.add(p.resource().get());
							}
						}

						return ids;
					}
				} else {
					return Collections.emptyList();
				}
			}
		});
		result.add(infoProvider);
		return result;
	}
}
