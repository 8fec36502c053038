/*
 * Analytics values for the start orientation, portrait or landscape, and a retailer change.
 */
package de.brilaro.cewe.applib.core.analytics.actions;

public enum MiscAction
{
	START_ORIENTATION_PORTRAIT,
	START_ORIENTATION_LANDSCAPE,
	RETAILER_CHANGE
}
