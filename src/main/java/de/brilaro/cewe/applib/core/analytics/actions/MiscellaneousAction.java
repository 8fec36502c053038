/*
 * Analytics values recording whether a country proposal was accepted or changed.
 */
package de.brilaro.cewe.applib.core.analytics.actions;

public enum MiscellaneousAction
{
	COUNTRY_PROPOSAL_ACCEPTED,
	COUNTRY_PROPOSAL_CHANGED
}
