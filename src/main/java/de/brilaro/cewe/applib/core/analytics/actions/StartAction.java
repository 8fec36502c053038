/*
 * Analytics values for how the app was started: deeplink, editor or project.
 */
package de.brilaro.cewe.applib.core.analytics.actions;

public enum StartAction
{
	DEEPLINK, 
	EDITOR,
	PROJECT
}
