/*
 * Analytics action values for setting the outer, middle or inner border, plus UNKOWN.
 */
package de.brilaro.cewe.applib.core.analytics.actions;

public enum BorderAction
{
	SET_OUTER_BORDER,
	SET_MIDDLE_BORDER,
	SET_INNER_BORDER,
	
	UNKOWN
}
