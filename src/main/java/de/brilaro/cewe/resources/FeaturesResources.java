package de.brilaro.cewe.resources;

import std.Features;

/**
 * The features provided by this module.
 */
public enum FeaturesResources implements Features.Feature {
	/**
	 * The FilterEnum::WIZ_DB_LAYOUT_FILTER is experimental and may have the wrong filter category assigned.
	 * Also some filter might accidentally act as a multi filter whereas it should be a single filter.
	 * Also some layouts might have wrong order attributes.
	 */
	USE_WIZ_DB_LAYOUT_FILTER {
		// Active only if the feature has been switched on through Features.
		@Override
		public boolean isActive() {
			return Features.isActive(this);
		}
	}
}
