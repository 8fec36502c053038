/*
 * Wraps access to device location: reading cached fixes from the GPS and network providers, asking
 * for a fresh fix when none is recent enough, checking whether any provider is on, and showing
 * simple dialogs. getLocation runs on a background queue; it first tries getLastBestLocation and,
 * only if that yields nothing, starts a LocationService that registers listeners on the main
 * looper, polls for a fix while publishing progress, and on timeout falls back to the newest
 * cached fix. The result travels through a LocationResult callback into a SettableFuture on which
 * the background task blocks.
 */
package de.brilaro.android.core.geo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableProgressFuture;
import de.brilaro.core.concurrent.ProgressCallable;
import de.brilaro.core.concurrent.SettableFuture;
import de.brilaro.core.log.Log;

import java.util.Date;

/**
 * Kapselt jegliche Zugriffe auf geo information systemes
 */
public class Locatiety {

	/**
	 * Without an age limit any cached GPS fix with a positive time wins over the network fix.
	 */
	public static Location getLastBestLocation(Context context) {
		return getLastBestLocation(context, null);
	}

	public static Location getLastBestLocation(Context context, Long maxAge) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return getLastBestLocation(lm, maxAge);
	}


	/**
	 * Returns the GPS fix if its age (now minus its time, in ms) is within maxAge, else the
	 * network fix if within maxAge, else null; also null when both providers are off. E.g. maxAge
	 * 60000 with a GPS fix 90 s old and a network fix 30 s old returns the network fix.
	 */
	public static Location getLastBestLocation(LocationManager lm, Long maxAge) {
		if (!isLocationServiceAvailable(lm)) {
			return null;
		}

		Location locationGPS = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location locationNet = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

		long GPSLocationTime = 0;
		if (locationGPS != null) {
			GPSLocationTime = locationGPS.getTime();

			Date d = new Date();
			long now = d.getTime();

			if (maxAge != null && now - GPSLocationTime > maxAge) {
				// Zeroing the time is enough here, since the GPS fix is only returned when its
				// time is positive.
				GPSLocationTime = 0;
			}
		}

		long NetLocationTime = 0;
		if (locationNet != null) {
			NetLocationTime = locationNet.getTime();

			Date d = new Date();
			long now = d.getTime();

			if (maxAge != null && now - NetLocationTime > maxAge) {
				// Nulled so that a stale network fix is not returned as the fallback.
				locationNet = null;
				NetLocationTime = 0;
			}
		}

		if (0 < GPSLocationTime) {
			Log.d(Locatiety.class, "###### To retrieve your position, we use GPS sensor!");
			return locationGPS;
		} else {
			Log.d(Locatiety.class, "###### To retrieve your position, we use your network connection");
			return locationNet;
		}
	}

	/**
	 * timeOfLastLoc is passed on as the maximum age in ms of an acceptable cached fix, and
	 * waitForLocation as the time in ms to wait for a fresh one; the future yields null when no
	 * provider is enabled.
	 */
	public static ListenableProgressFuture<Float, Location> getLocation(Context context, long timeOfLastLoc,
	                                                                    long waitForLocation) {
		return GCD.submit("getLocation", new ProgressCallable<Float, Location>() {
			@Override
			public Location call() throws Exception {
				LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				Location lastLoc = getLastBestLocation(lm, timeOfLastLoc);
				// return current location if available
				if (lastLoc != null) {
					return lastLoc;
				}
				// otherwise request new location. we need to wait, because of the simplified service api
				final SettableFuture<Location> lock = SettableFuture.create();
				LocationService service = new LocationService();
				LocationService.LocationResult result = new LocationService.LocationResult() {
					@Override
					public void gotLocation(Location location) {
						lock.set(location);
					}
				};
				// A true result means gotLocation has already run or will run in GetLastLocation,
				// so lock.get() always gets a value, possibly null.
				if (service.getLocation(context, result, waitForLocation, this)) {
					try {
						return lock.get();
					} catch (Exception e) {
						// Failures of the future are wrapped and rethrown unchecked.
						throw new RuntimeException(e);
					}
				} else {
					// when there is no provider enabled we simply return null
					return null;
				}
			}
		});

	}

	public static final boolean isLocationServiceAvailable(final Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return isLocationServiceAvailable(lm);
	}

	/**
	 * A provider whose check throws counts as disabled, so this is true only when at least one
	 * check succeeds with true.
	 */
	private static final boolean isLocationServiceAvailable(LocationManager lm) {
		boolean isGps = false;
		boolean isNetwork = false;
		try {
			isGps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			isNetwork = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return isGps || isNetwork;

	}

	/**
	 * Shows a two-button dialog whose positive button opens the system location source settings
	 * through the given context; cancel only closes it.
	 */
	public static final void showDlgAskForLocationService(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("GPS network is not enabled");
		builder.setPositiveButton("Open location settings", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent settingsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				context.startActivity(settingsIntent);
			}

		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		builder.show();
	}


	/**
	 * Shows a dialog with the latitude and longitude of each provider's last known fix in
	 * degrees:minutes:seconds format; with neither fix the message is empty.
	 */
	public static final void showLocation(Context context) {

		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location locationGPS = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location locationNet = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		String locationInfo = "";
		if (locationGPS != null) {
			locationInfo += "\n locationGPS - Latitude: " + Location.convert(locationGPS.getLatitude(), Location
					.FORMAT_SECONDS);
			locationInfo += "\n locationGPS - Longitude: " + Location.convert(locationGPS.getLongitude(), Location
					.FORMAT_SECONDS);
		}

		if (locationNet != null) {
			locationInfo += "\n\n locationNet - Latitude: " + Location.convert(locationNet.getLatitude(), Location
					.FORMAT_SECONDS);
			locationInfo += "\n locationNet - Longitude: " + Location.convert(locationNet.getLongitude(), Location
					.FORMAT_SECONDS);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(locationInfo);
		builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		builder.show();
	}

	private static class LocationService {
		private LocationManager mLm;

		private boolean mEnabledGPS = false;
		private boolean mEnabledNetwork = false;
		/**
		 * Set by either listener on its first fix and polled by the waiting thread to stop early.
		 */
		private boolean mDone = false;
		private LocationResult mLocationResult;

		private LocationListener locationListenerGps = new LocationListener() {
			// The first fix from either provider is delivered, then both listeners are removed so
			// no further updates arrive; the network listener does the same.
			public void onLocationChanged(Location location) {
				mDone = true;
				mLocationResult.gotLocation(location);
				mLm.removeUpdates(this);
				mLm.removeUpdates(locationListenerNetwork);
			}

			public void onProviderDisabled(String provider) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
		};

		private LocationListener locationListenerNetwork = new LocationListener() {
			public void onLocationChanged(Location location) {
				mDone = true;
				mLocationResult.gotLocation(location);
				mLm.removeUpdates(this);
				mLm.removeUpdates(locationListenerGps);
			}

			public void onProviderDisabled(String provider) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
		};

		public boolean getLocation(Context context, LocationResult result, long MAX_DURATION, ProgressCallable<Float, ?>
				callable) {
			mLocationResult = result;
			if (mLm == null)
				mLm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

			// exceptions will be thrown if provider is not permitted.
			try {
				mEnabledGPS = mLm.isProviderEnabled(LocationManager.GPS_PROVIDER);
			} catch (Exception ex) {
			}
			try {
				mEnabledNetwork = mLm
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			} catch (Exception ex) {
			}

			// don't start listeners if no provider is enabled

			callable.publishProgress(0f);

			// Returns false without registering anything when neither provider is enabled, after
			// progress 0 has already been published.
			if (!mEnabledGPS && !mEnabledNetwork) return false;

			// requestLocationUpdates without a Looper argument delivers callbacks on the calling
			// thread's looper, so registration is posted to the main looper; minimum time and
			// distance of 0 ask for every update.
			Handler handler = new Handler(Looper.getMainLooper());

			Runnable r = new Runnable() {
				@Override
				public void run() {
					if (mEnabledGPS)
						mLm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
								locationListenerGps);
					if (mEnabledNetwork)
						mLm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
								locationListenerNetwork);
				}
			};

			handler.post(r);

			// Polls every 200 ms and publishes waited/MAX_DURATION capped at 1, e.g. MAX_DURATION
			// 3000 publishes 0.067, 0.133 and so on, reaching 1.0 and stopping after 15 sleeps.
			long waited = 0;
			long sleep = 200;
			// Cancellation or interruption of the task, an interrupt during sleep, or the timeout
			// all end the loop and fall back to cached fixes.
			while (!callable.isCancelled() && !callable.isInterrupted()) {
				if (mDone) {
					return true;
				}
				try {
					Thread.sleep(sleep);
					waited += sleep;
					callable.publishProgress(Math.min(waited / (float) MAX_DURATION, 1));
					if (waited >= MAX_DURATION) {
						break;
					}
				} catch (InterruptedException ex) {
					ex.printStackTrace();
					break;
				}
			}

			GetLastLocation();
			return true;

		}

		/**
		 * Removes both listeners, then reads last known fixes only from providers that were
		 * enabled; with both present the newer wins, a tie going to the network fix, and with
		 * neither it delivers null so the waiting future is still completed.
		 */
		private void GetLastLocation() {
			mLm.removeUpdates(locationListenerGps);
			mLm.removeUpdates(locationListenerNetwork);

			Location net_loc = null, gps_loc = null;

            gps_loc = mEnabledGPS ?  mLm.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
			net_loc = mEnabledNetwork ? mLm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)  : null;

			// if there are both values use the latest
			if (gps_loc != null && net_loc != null) {
				if (gps_loc.getTime() > net_loc.getTime())
					mLocationResult.gotLocation(gps_loc);
				else
					mLocationResult.gotLocation(net_loc);
				return;
			}

			if (gps_loc != null) {
				mLocationResult.gotLocation(gps_loc);
				return;
			}
			if (net_loc != null) {
				mLocationResult.gotLocation(net_loc);
				return;
			}

			mLocationResult.gotLocation(null);
		}

		/**
		 * Callback that receives the location found, or null when none is available.
		 */
		public static abstract class LocationResult {
			public abstract void gotLocation(Location location);
		}
	}
}
