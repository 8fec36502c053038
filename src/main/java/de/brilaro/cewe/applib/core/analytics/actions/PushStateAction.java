/*
 * Analytics values for turning push settings on or off and for order push show, click and on
 * states.
 */
package de.brilaro.cewe.applib.core.analytics.actions;

public enum PushStateAction
{
	SETTINGS_ON,
	SETTINGS_OFF,
	ORDER_SHOW,
	ORDER_CLICK,
	ORDER_ON
}
