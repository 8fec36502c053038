/*
 * Analytics values for the update popup and for the store update action.
 */
package de.brilaro.cewe.applib.core.analytics.actions;

public enum UpdateAction
{
	UPDATE_POPUP,
	UPDATE_STORE
}
