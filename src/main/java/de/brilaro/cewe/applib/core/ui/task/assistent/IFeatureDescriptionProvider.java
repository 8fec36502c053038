/*
 * Lets each app decide how a design feature is presented: callers ask per FeaturesOnlineAssets
 * value and get a pair of resource ids, or null to show nothing for it. FeatureDescription is an
 * immutable value with public final fields.
 */
package de.brilaro.cewe.applib.core.ui.task.assistent;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import de.brilaro.ds.onlineassets.FeaturesOnlineAssets;

/**
 * Tells the design choosers how to explain a design's features (icon and text).
 */
public interface IFeatureDescriptionProvider {

	/**
	 * Icon and text of a feature.
	 */
	class FeatureDescription {
		/**
		 * The annotations let lint check that only drawable and string resource ids are passed.
		 */
		@DrawableRes
		public final int iconRes;
		@StringRes
		public final int textRes;

		public FeatureDescription(@DrawableRes int iconRes, @StringRes int textRes) {
			this.iconRes = iconRes;
			this.textRes = textRes;
		}
	}

	/**
	 * @return the description of the feature; null if the feature is not explained
	 */
	FeatureDescription getFeatureDescription(FeaturesOnlineAssets feature);
}
