/*
 * Builds order server settings for two fixed test systems. Each base address ends with a slash,
 * and the controller and DTD endpoints are formed by appending their names to it.
 */
package de.brilaro.cewe.applib.core.utils;

import android.content.Context;

import java.net.MalformedURLException;
import java.net.URL;

import de.brilaro.cewe.xtci.XTCIServerData;

/**
 * Order server settings for the developer console.
 */
public final class XTCIUtils {
	private static final String TXTCI01 = "https://txtci01.orders.example/xtci2.3/";
	private static final String TXTCI02 = "https://txtci02.orders.example/xtci2.3/";

	private XTCIUtils() {
	}

	/** The first integration test system of the order server. */
	public static XTCIServerData createTxtci01(Context context) {
		return create(TXTCI01);
	}

	/** The second integration test system of the order server. */
	public static XTCIServerData createTxtci02(Context context) {
		return create(TXTCI02);
	}

	private static XTCIServerData create(String base) {
		try {
			// Both URLs share the base, so a base without its trailing slash would glue the name
			// onto the last path segment.
			return XTCIServerData.create(new URL(base + "controller"), new URL(base + "dtd"));
		} catch (MalformedURLException e) {
			// The bases are constants, so a malformed one is a programming error and is rethrown
			// unchecked rather than declared.
			throw new IllegalStateException(e);
		}
	}
}
