// Stand-in for Google Maps SDK (play-services-maps, not served by Maven Central): called members only. The map is a plain Web-Mercator canvas with markers, no tiles.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a GoogleMap: a light grid (lines every 10 degrees), markers as dots (the icon's resource
 * id picks the dot colour, so different icons look different) and info windows as titles.
 * Drag pans; a tap goes to markers or the map.
 */
public class MapView extends FrameLayout {
	private final GoogleMap mMap;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final List<OnMapReadyCallback> mPending = new ArrayList<>();
	private boolean mCreated;
	private boolean mResumed;
	private float mDownX;
	private float mDownY;
	private float mLastX;
	private float mLastY;
	private boolean mDragging;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mMap = new GoogleMap(this);
		setWillNotDraw(false);
		setClickable(true);
	}

	public void onCreate(Bundle savedInstanceState) {
		// The bundle is ignored here; the real MapView restores its saved state from it.
		mCreated = true;
	}

	public void onStart() {
	}

	public void onResume() {
		mResumed = true;
		deliverPending();
	}

	public void onPause() {
		mResumed = false;
	}

	public void onStop() {
	}

	public void onDestroy() {
		mCreated = false;
		mPending.clear();
	}

	public void onLowMemory() {
	}

	/**
	 * Saves nothing, so camera and markers are not kept across recreation, unlike the real
	 * MapView, which stores its state in the bundle.
	 */
	public void onSaveInstanceState(Bundle outState) {
	}

	/** The callback runs posted on the main thread once the view is created and resumed. */
	public void getMapAsync(OnMapReadyCallback callback) {
		mPending.add(callback);
		deliverPending();
	}

	private void deliverPending() {
		if (!mCreated || !mResumed || mPending.isEmpty()) {
			return;
		}
		List<OnMapReadyCallback> callbacks = new ArrayList<>(mPending);
		mPending.clear();
		post(() -> {
			for (OnMapReadyCallback cb : callbacks) {
				cb.onMapReady(mMap);
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.rgb(0xE8, 0xEC, 0xE0));
		if (getWidth() == 0 || getHeight() == 0) {
			return;
		}
		float density = getResources().getDisplayMetrics().density;
		Projection p = mMap.getProjection();
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(density);
		mPaint.setColor(Color.rgb(0xC0, 0xC8, 0xB8));
		for (int lng = -180; lng <= 180; lng += 10) {
			Point a = p.toScreenLocation(new com.google.android.gms.maps.model.LatLng(85, lng));
			Point b = p.toScreenLocation(new com.google.android.gms.maps.model.LatLng(-85, lng));
			canvas.drawLine(a.x, a.y, b.x, b.y, mPaint);
		}
		for (int lat = -80; lat <= 80; lat += 10) {
			Point a = p.toScreenLocation(new com.google.android.gms.maps.model.LatLng(lat, -179.999));
			Point b = p.toScreenLocation(new com.google.android.gms.maps.model.LatLng(lat, 179.999));
			canvas.drawLine(a.x, a.y, b.x, b.y, mPaint);
		}
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setTextSize(12 * density);
		for (Marker m : mMap.getMarkers()) {
			Point s = p.toScreenLocation(m.getPosition());
			int id = m.getIcon() == null ? 0 : m.getIcon().getResourceId();
			float[] hsv = {(id & 0xFFFF) % 360, 0.8f, 0.85f};
			mPaint.setColor(id == 0 ? Color.RED : Color.HSVToColor(hsv));
			canvas.drawCircle(s.x, s.y, 8 * density, mPaint);
			if (m.isInfoWindowShown() && m.getTitle() != null) {
				mPaint.setColor(Color.BLACK);
				canvas.drawText(m.getTitle(), s.x + 10 * density, s.y - 10 * density, mPaint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float slop = 8 * getResources().getDisplayMetrics().density;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = mLastX = event.getX();
				mDownY = mLastY = event.getY();
				mDragging = false;
				return true;
			case MotionEvent.ACTION_MOVE:
				if (!mDragging && Math.hypot(event.getX() - mDownX, event.getY() - mDownY) > slop) {
					mDragging = true;
				}
				if (mDragging) {
					mMap.panBy(mLastX - event.getX(), mLastY - event.getY());
				}
				mLastX = event.getX();
				mLastY = event.getY();
				return true;
			case MotionEvent.ACTION_UP:
				if (mDragging) {
					mMap.panEnded();
				} else {
					mMap.tap(event.getX(), event.getY(), 16 * getResources().getDisplayMetrics().density);
				}
				mDragging = false;
				return true;
			default:
				return super.onTouchEvent(event);
		}
	}
}
