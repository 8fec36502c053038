package de.brilaro.android.core.app2;

import std.Features;

/**
 * Enum containing the feature flags of this application layer
 */
public enum FeaturesWDYApp implements Features.Feature {
	ClearFragmentManagerOnSavedInstance;

	@Override
	public boolean isActive() {
		// Whether the flag is active is decided by Features, not stored in the enum.
		return Features.isActive(this);
	}
}
