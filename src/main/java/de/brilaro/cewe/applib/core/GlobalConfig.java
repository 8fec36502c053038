/*
 * Holds fixed switches of the app library; both are static final and false, so the code they guard
 * stays off unless the values are changed here.
 */
package de.brilaro.cewe.applib.core;

/**
 * Compile-time switches of the app library.
 */
public final class GlobalConfig {
	/**
	 * When true, the postcard editor accepts recipient addresses without asking the order server to
	 * check them.
	 */
	public static final boolean DISABLE_POSTCARD_ONLINE_ADDRESS_CHECK = false;

	/**
	 * Enables the advertising separator ("made with ...") on postcards.
	 */
	public static final boolean WDY_ACTION = false;

	private GlobalConfig() {
	}
}
