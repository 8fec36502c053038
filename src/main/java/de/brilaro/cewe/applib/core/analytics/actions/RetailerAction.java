/*
 * Analytics values for how the retailer was set: MANUAL, CODE, ADJUST, GOOGLEPLAY or STUB_TELEKOM.
 */
package de.brilaro.cewe.applib.core.analytics.actions;

public enum RetailerAction
{
	MANUAL,
	CODE,
	ADJUST,
	
	GOOGLEPLAY, 
	STUB_TELEKOM
}
