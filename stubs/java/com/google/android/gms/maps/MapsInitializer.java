// Stand-in for Google Maps SDK (play-services-maps, not served by Maven Central): called members only. The map is a plain Web-Mercator canvas with markers, no tiles.
package com.google.android.gms.maps;

import android.content.Context;

/** Nothing to initialise for the canvas map; always succeeds (0). */
public final class MapsInitializer {
	private MapsInitializer() {
	}

	public static synchronized int initialize(Context context) {
		return 0;
	}
}
