/*
 * Maps online-asset features to an icon and text description for one design category. The
 * constructor fills a per-category map keyed by category id and a standard fallback map, then
 * enables every feature. getFeatureDescription returns null for a disabled feature, otherwise the
 * category-specific entry, then the standard entry, else null. For example INITIAL_TEXT resolves
 * to the birthday description under "category-birthday", but to null under an id with no entry,
 * since the fallback holds only MULTICOLOR.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards.design_chooser;

import de.brilaro.cewe.applib.core.ui.task.assistent.IFeatureDescriptionProvider;
import de.brilaro.cewe.applib.core.utils.DesignCategory;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.ds.onlineassets.FeaturesOnlineAssets;

import java.util.HashMap;
import java.util.Map;

public class CardFeatureDescriptionProvider implements IFeatureDescriptionProvider {

	Map<String, Map<FeaturesOnlineAssets, FeatureDescription>> descriptionMap;
	Map<FeaturesOnlineAssets, FeatureDescription> standardFeatureDescriptions;
	/**
	 * One flag per enum constant, indexed by ordinal, so the array length always matches the enum.
	 */
	boolean[] featureEnabled = new boolean[FeaturesOnlineAssets.values().length];
	private DesignCategory mCategory;

	public CardFeatureDescriptionProvider(DesignCategory category) {
		mCategory = category;
		descriptionMap = new HashMap<>();
		standardFeatureDescriptions = new HashMap<>();
		createBirthdayFeatures();
		createStandardFeatures();
		// Every feature starts enabled until setFeatureEnabled turns it off.
		for (int i = 0; i < featureEnabled.length; i++) {
			featureEnabled[i] = true;
		}
	}

	private void createStandardFeatures() {
		standardFeatureDescriptions.put(FeaturesOnlineAssets.MULTICOLOR, new FeatureDescription(
						R.drawable.ic_legend_multicolor,
						R.string.cewe_dlp_feature_multicolor));

	}

	public void setFeatureEnabled(FeaturesOnlineAssets asset, boolean enabled) {
		// The flag takes effect on every later lookup; a disabled feature yields null even where a
		// description exists.
		featureEnabled[asset.ordinal()] = enabled;
	}

	private void createBirthdayFeatures() {
		Map<FeaturesOnlineAssets, FeatureDescription> birthdayFeatureMap = new HashMap<>();
		birthdayFeatureMap.put(FeaturesOnlineAssets.MULTICOLOR, new FeatureDescription(
						R.drawable.ic_legend_multicolor,
						R.string.cewe_dlp_feature_multicolor));

		birthdayFeatureMap.put(FeaturesOnlineAssets.INITIAL_TEXT, new FeatureDescription(
						R.drawable.ic_legend_birthday,
						R.string.cewe_dlp_feature_variable_birthday_numbers));

		// Both category ids share one map instance, so changing it changes both.
		descriptionMap.put("category-birthday", birthdayFeatureMap);
		descriptionMap.put("category-childrens_birthparty", birthdayFeatureMap);
	}

	@Override
	public FeatureDescription getFeatureDescription(FeaturesOnlineAssets feature) {
		if (!featureEnabled[feature.ordinal()]) {
			return null;
		}
		FeatureDescription result = null;
		// A category id absent from descriptionMap gives null here and falls through to the
		// standard map.
		Map<FeaturesOnlineAssets, FeatureDescription> specificFeatures = descriptionMap.get(mCategory.getId());
		if (specificFeatures != null) {
			result = specificFeatures.get(feature);
		}
		if (result == null) {
			result = standardFeatureDescriptions.get(feature);
		}
		return result;
	}
}
