// Stand-in for Google Maps SDK (play-services-maps, not served by Maven Central): called members only. The map is a plain Web-Mercator canvas with markers, no tiles.
package com.google.android.gms.maps.model;

/** A marker on a map; removing it detaches it from the map. */
public final class Marker {
	/** The owning map's view of its markers. */
	public interface Owner {
		void onMarkerChanged(Marker marker);

		void onMarkerRemoved(Marker marker);
	}

	private final Owner mOwner;
	private LatLng mPosition;
	private String mTitle;
	private BitmapDescriptor mIcon;
	private boolean mInfoWindowShown;

	public Marker(Owner owner, MarkerOptions options) {
		if (options.getPosition() == null) {
			throw new IllegalArgumentException("no position set");
		}
		mOwner = owner;
		mPosition = options.getPosition();
		mTitle = options.getTitle();
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public void setPosition(LatLng position) {
		mPosition = position;
		mOwner.onMarkerChanged(this);
	}

	public String getTitle() {
		return mTitle;
	}

	public BitmapDescriptor getIcon() {
		return mIcon;
	}

	public void setIcon(BitmapDescriptor icon) {
		mIcon = icon;
		mOwner.onMarkerChanged(this);
	}

	public void showInfoWindow() {
		// Other markers keep their info windows open here; the real map shows only one info window
		// at a time.
		mInfoWindowShown = true;
		mOwner.onMarkerChanged(this);
	}

	public void hideInfoWindow() {
		mInfoWindowShown = false;
		mOwner.onMarkerChanged(this);
	}

	public boolean isInfoWindowShown() {
		return mInfoWindowShown;
	}

	public void remove() {
		mOwner.onMarkerRemoved(this);
	}
}
