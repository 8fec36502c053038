/*
 * Declares three read-only density getters, for production and for the yellow and green
 * thresholds, all returning core graphics Density values.
 */
package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition;

import de.brilaro.core.graphics.Density;

/**
 * The densities of a product: for production, and above which an image's density counts as
 * yellow (acceptable) or green (good).
 */
public interface ProductionDensity {
    Density getProductionDensity();

    Density getYellowAboveDensity();

    Density getGreenDensity();
}
