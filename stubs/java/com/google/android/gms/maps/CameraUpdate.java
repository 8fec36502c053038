// Stand-in for Google Maps SDK (play-services-maps, not served by Maven Central): called members only. The map is a plain Web-Mercator canvas with markers, no tiles.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** A camera move: a target and/or zoom, or bounds to fit with padding. */
public final class CameraUpdate {
	final LatLng target;
	final Float zoom;
	final LatLngBounds bounds;
	final int padding;

	CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds, int padding) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.padding = padding;
	}
}
