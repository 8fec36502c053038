/*
 * Category values for start-screen analytics actions, and CARDS is the only constant.
 */
package de.brilaro.cewe.applib.core.analytics.actions;

public enum StartscreenActionCategory
{
	CARDS
}
