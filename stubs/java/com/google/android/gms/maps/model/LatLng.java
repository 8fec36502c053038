// Stand-in for Google Maps SDK (play-services-maps, not served by Maven Central): called members only. The map is a plain Web-Mercator canvas with markers, no tiles.
package com.google.android.gms.maps.model;

/** A point in degrees. */
public final class LatLng {
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
		double lng = longitude;
		if (lng < -180.0 || lng >= 180.0) {
			lng = ((lng - 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
		}
		this.longitude = lng;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof LatLng && Double.compare(latitude, ((LatLng) o).latitude) == 0 && Double.compare(longitude, ((LatLng) o).longitude) == 0;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(latitude) * 31 + Double.hashCode(longitude);
	}

	@Override
	public String toString() {
		return "lat/lng: (" + latitude + "," + longitude + ")";
	}
}
