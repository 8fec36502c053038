// Stand-in for Google Maps SDK (play-services-maps, not served by Maven Central): called members only. The map is a plain Web-Mercator canvas with markers, no tiles.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map model behind a MapView: camera (centre, zoom), markers and listeners. Camera moves
 * apply at once; move/idle listeners and animation callbacks run posted on the view's thread.
 */
public class GoogleMap {
	/** Answers a marker tap; true consumes it. */
	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	/** Receives taps on a marker's info window. */
	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	/** Receives taps on the map outside markers. */
	public interface OnMapClickListener {
		void onMapClick(LatLng latLng);
	}

	/** Called while the camera moves. */
	public interface OnCameraMoveListener {
		void onCameraMove();
	}

	/** Called when the camera stops. */
	public interface OnCameraIdleListener {
		void onCameraIdle();
	}

	/** End of a camera animation. */
	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private static final float MAX_ZOOM = 21f;
	private final MapView mView;
	private final List<Marker> mMarkers = new ArrayList<>();
	private LatLng mCenter = new LatLng(0, 0);
	private float mZoom = 2f;
	private OnMarkerClickListener mMarkerClickListener;
	private OnInfoWindowClickListener mInfoWindowClickListener;
	private OnMapClickListener mMapClickListener;
	private OnCameraMoveListener mCameraMoveListener;
	private OnCameraIdleListener mCameraIdleListener;

	private final Marker.Owner mOwner = new Marker.Owner() {
		@Override
		public void onMarkerChanged(Marker marker) {
			mView.invalidate();
		}

		@Override
		public void onMarkerRemoved(Marker marker) {
			mMarkers.remove(marker);
			mView.invalidate();
		}
	};

	GoogleMap(MapView view) {
		mView = view;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(mOwner, options);
		mMarkers.add(marker);
		mView.invalidate();
		return marker;
	}

	public void clear() {
		mMarkers.clear();
		mView.invalidate();
	}

	List<Marker> getMarkers() {
		return mMarkers;
	}

	public Projection getProjection() {
		return new Projection(mCenter, mZoom, mView.getWidth(), mView.getHeight());
	}

	public LatLng getCameraTarget() {
		return mCenter;
	}

	public float getCameraZoom() {
		return mZoom;
	}

	public void moveCamera(CameraUpdate update) {
		apply(update);
		notifyCameraMoved();
	}

	public void animateCamera(CameraUpdate update) {
		animateCamera(update, null);
	}

	public void animateCamera(CameraUpdate update, CancelableCallback callback) {
		apply(update);
		notifyCameraMoved();
		if (callback != null) {
			// The camera jumps at once and onFinish is posted right after; the real map animates
			// over time and calls onCancel when a later move interrupts it, which this stub never
			// does.
			mView.post(callback::onFinish);
		}
	}

	private void apply(CameraUpdate update) {
		if (update.bounds != null) {
			if (mView.getWidth() == 0 || mView.getHeight() == 0) {
				throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
			}
			LatLngBounds b = update.bounds;
			double w = Math.max(1, mView.getWidth() - 2 * update.padding);
			double h = Math.max(1, mView.getHeight() - 2 * update.padding);
			double dx = Math.abs(Projection.worldX(b.northeast) - Projection.worldX(b.southwest));
			double dy = Math.abs(Projection.worldY(b.southwest) - Projection.worldY(b.northeast));
			double zx = dx <= 0 ? MAX_ZOOM : Math.log(w / (256.0 * dx)) / Math.log(2);
			double zy = dy <= 0 ? MAX_ZOOM : Math.log(h / (256.0 * dy)) / Math.log(2);
			mZoom = (float) Math.max(0, Math.min(MAX_ZOOM, Math.min(zx, zy)));
			mCenter = b.getCenter();
		} else {
			if (update.target != null) {
				mCenter = update.target;
			}
			if (update.zoom != null) {
				mZoom = Math.max(0f, Math.min(MAX_ZOOM, update.zoom));
			}
		}
		mView.invalidate();
	}

	private void notifyCameraMoved() {
		mView.post(() -> {
			if (mCameraMoveListener != null) {
				mCameraMoveListener.onCameraMove();
			}
			if (mCameraIdleListener != null) {
				mCameraIdleListener.onCameraIdle();
			}
		});
	}

	void panBy(float dxPixels, float dyPixels) {
		Projection p = getProjection();
		Point c = p.toScreenLocation(mCenter);
		mCenter = p.fromScreenLocation(new Point((int) (c.x + dxPixels), (int) (c.y + dyPixels)));
		mView.invalidate();
		if (mCameraMoveListener != null) {
			mCameraMoveListener.onCameraMove();
		}
	}

	void panEnded() {
		if (mCameraIdleListener != null) {
			mCameraIdleListener.onCameraIdle();
		}
	}

	/** A tap at view coordinates: a marker (or its info window), else the map. */
	void tap(float x, float y, float hitRadius) {
		Projection p = getProjection();
		for (int i = mMarkers.size() - 1; i >= 0; i--) {
			Marker m = mMarkers.get(i);
			Point s = p.toScreenLocation(m.getPosition());
			// A hit is judged by distance from the marker's point, not by the drawn icon's bounds
			// as on the real map.
			if (Math.hypot(s.x - x, s.y - y) <= hitRadius) {
				if (m.isInfoWindowShown() && mInfoWindowClickListener != null) {
					mInfoWindowClickListener.onInfoWindowClick(m);
					return;
				}
				boolean consumed = mMarkerClickListener != null && mMarkerClickListener.onMarkerClick(m);
				if (!consumed) {
					// When no listener consumes the tap, this stub only shows the info window; the
					// real map also moves the camera to the marker by default.
					m.showInfoWindow();
				}
				return;
			}
		}
		for (Marker m : mMarkers) {
			if (m.isInfoWindowShown()) {
				m.hideInfoWindow();
			}
		}
		if (mMapClickListener != null) {
			mMapClickListener.onMapClick(p.fromScreenLocation(new Point((int) x, (int) y)));
		}
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mMarkerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mInfoWindowClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mMapClickListener = listener;
	}

	public void setOnCameraMoveListener(OnCameraMoveListener listener) {
		mCameraMoveListener = listener;
	}

	public void setOnCameraIdleListener(OnCameraIdleListener listener) {
		mCameraIdleListener = listener;
	}
}
