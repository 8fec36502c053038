// Stand-in for Google Maps SDK (play-services-maps, not served by Maven Central): called members only. The map is a plain Web-Mercator canvas with markers, no tiles.
package com.google.android.gms.maps.model;

/** A rectangle in degrees. */
public final class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		// No check here; the real constructor throws IllegalArgumentException when the southern
		// latitude exceeds the northern one.
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public static Builder builder() {
		return new Builder();
	}

	public LatLng getCenter() {
		double lat = (southwest.latitude + northeast.latitude) / 2.0;
		double west = southwest.longitude;
		double east = northeast.longitude;
		if (east < west) {
			east += 360.0;
		}
		return new LatLng(lat, (west + east) / 2.0);
	}

	public boolean contains(LatLng p) {
		boolean latOk = p.latitude >= southwest.latitude && p.latitude <= northeast.latitude;
		boolean lngOk = southwest.longitude <= northeast.longitude
				? p.longitude >= southwest.longitude && p.longitude <= northeast.longitude
				: p.longitude >= southwest.longitude || p.longitude <= northeast.longitude;
		return latOk && lngOk;
	}

	@Override
	public String toString() {
		return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
	}

	/** Collects points; the bounds are their enclosing rectangle. */
	public static final class Builder {
		private double mSouth = Double.POSITIVE_INFINITY;
		private double mNorth = Double.NEGATIVE_INFINITY;
		private double mWest = Double.POSITIVE_INFINITY;
		private double mEast = Double.NEGATIVE_INFINITY;

		public Builder include(LatLng point) {
			mSouth = Math.min(mSouth, point.latitude);
			mNorth = Math.max(mNorth, point.latitude);
			// Plain min and max never span the antimeridian, whereas the real builder may extend
			// across it when that gives the narrower box.
			mWest = Math.min(mWest, point.longitude);
			mEast = Math.max(mEast, point.longitude);
			return this;
		}

		public LatLngBounds build() {
			if (Double.isInfinite(mSouth)) {
				throw new IllegalStateException("no included points");
			}
			return new LatLngBounds(new LatLng(mSouth, mWest), new LatLng(mNorth, mEast));
		}
	}
}
