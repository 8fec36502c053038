/*
 * Start-screen taps on the format, design and product tiles, reported as analytics values.
 */
package de.brilaro.cewe.applib.core.analytics.actions;

public enum StartscreenAction {

	FORMAT_LEFT, 
	FORMAT_RIGHT, 
	DESIGN_LEFT, 
	DESIGN_RIGHT, 
	SU_PRODUCT_SOFORT, 
	SU_PRODUCT_FOTOS, 
	SU_PRODUCT_CFB
}
