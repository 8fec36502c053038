/*
 * Maps assistant features to a legend icon and text. Only the multicolor feature has a
 * description, which is one shared instance, and every other feature gets null.
 */
package de.brilaro.cewe.applib.calendar.ui.task.assistent;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.assistent.IFeatureDescriptionProvider;
import de.brilaro.ds.onlineassets.FeaturesOnlineAssets;

/**
 * Provides feature descriptions for the calendars
 */
public class CalendarFeatureDescriptionProvider implements IFeatureDescriptionProvider {
	FeatureDescription featureMulticolor = new FeatureDescription(R.drawable.ic_legend_multicolor, R.string.as_multicolor_text);

	@Override
	public FeatureDescription getFeatureDescription(FeaturesOnlineAssets feature) {
		if (feature  == FeaturesOnlineAssets.MULTICOLOR)
			return featureMulticolor;
		// Callers must handle null for any feature other than multicolor.
		return null;
	}
}
