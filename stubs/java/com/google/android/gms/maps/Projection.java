// Stand-in for Google Maps SDK (play-services-maps, not served by Maven Central): called members only. The map is a plain Web-Mercator canvas with markers, no tiles.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/** Web-Mercator projection of the current camera onto the view (256 px world tile at zoom 0). */
public final class Projection {
	private final double mCenterX;
	private final double mCenterY;
	private final double mScale;
	private final int mWidth;
	private final int mHeight;

	Projection(LatLng center, float zoom, int width, int height) {
		mScale = 256.0 * Math.pow(2.0, zoom);
		mCenterX = worldX(center) * mScale;
		mCenterY = worldY(center) * mScale;
		mWidth = Math.max(1, width);
		mHeight = Math.max(1, height);
	}

	static double worldX(LatLng p) {
		return (p.longitude + 180.0) / 360.0;
	}

	static double worldY(LatLng p) {
		double s = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, p.latitude))));
		return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}

	static LatLng fromWorld(double x, double y) {
		double lng = x * 360.0 - 180.0;
		double n = Math.PI - 2.0 * Math.PI * y;
		double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
		return new LatLng(lat, lng);
	}

	public Point toScreenLocation(LatLng location) {
		double x = worldX(location) * mScale - mCenterX + mWidth / 2.0;
		double y = worldY(location) * mScale - mCenterY + mHeight / 2.0;
		return new Point((int) Math.round(x), (int) Math.round(y));
	}

	public LatLng fromScreenLocation(Point point) {
		double x = (point.x - mWidth / 2.0 + mCenterX) / mScale;
		double y = (point.y - mHeight / 2.0 + mCenterY) / mScale;
		return fromWorld(x, y);
	}

	/**
	 * Only latLngBounds is filled; the real VisibleRegion also gives the four corner points
	 * nearLeft, nearRight, farLeft and farRight.
	 */
	public VisibleRegion getVisibleRegion() {
		LatLng nw = fromScreenLocation(new Point(0, 0));
		LatLng se = fromScreenLocation(new Point(mWidth, mHeight));
		return new VisibleRegion(new LatLngBounds(new LatLng(se.latitude, nw.longitude), new LatLng(nw.latitude, se.longitude)));
	}
}
