/*
 * Maps an online-asset feature to its icon and text resources; only TEST_STATUS has a description,
 * and every other feature yields null, so callers must handle a missing description.
 */
package de.brilaro.cewe.applib_book.ui.task.assistent;

import de.brilaro.cewe.applib.book.R;
import de.brilaro.cewe.applib.core.ui.task.assistent.IFeatureDescriptionProvider;
import de.brilaro.ds.onlineassets.FeaturesOnlineAssets;

/**
 * Provides the text and icon image for features of online assets
 */
public class PhotobookFeatureDescriptionProvider implements IFeatureDescriptionProvider{
    @Override
    public FeatureDescription getFeatureDescription(FeaturesOnlineAssets feature){
        switch (feature){
            case TEST_STATUS:
                return new FeatureDescription(R.drawable.ic_new_releases_white_48dp, R.string.colorpicker_new_color);
        }
        return null;
    }
}
