/*
 * Analytics values for the TEXT, PHOTO and FREE paint actions.
 */
package de.brilaro.cewe.applib.core.analytics.actions;

public enum PaintAction
{
	TEXT,
	PHOTO,
	FREE
}
