/*
 * Backs a list of nearby stores. Several search overloads find a point from different sources: a
 * Location, a geocoded text query, the device's current location, or a Places place ID. Each then
 * calls search(LocationQuery, LatLng), which runs the store query in a forked task and swaps the
 * list on the main thread. Failures either clear the list through setEmpty or show an error
 * dialog. The first-request flag and the stored query let callers tell "not searched yet" apart
 * from "searched and found nothing".
 */
package de.brilaro.cewe.applib.core.ui.task.locfinder;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.PlacesClient;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.geo.Geocoder;
import de.brilaro.android.core.geo.Locatiety;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.xtci.model.InnerElementString;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.PostFutureCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.concurrent.Task;

public final class AdapterLocationSearch extends BaseAdapter {
   /**
    * The second time argument passed to Locatiety.getLocation in search(Context, LocationQuery).
    */
   private static final long TIMEOUT = 15000;

   /**
    * Searches replace this list rather than changing it. The replacement happens on the main
    * thread, right before notifyDataSetChanged.
    */
   private ArrayList<ViewAddress.ViewAddressModel> mLocations = new ArrayList<>();
   private Context mContext;
   @Nullable
   private LatLng mLastPointOfInterest;
   private LatLng mLastLatLngForPlaceId;
   private LocationQuery mQuery;
   private boolean mHasFirstRequestFinished = false;
   private Locale mCountryLocale;

   public AdapterLocationSearch(Context context, @Nullable Locale countryLocale) {
      // A null locale falls back to the default. Its country code limits the geocoding in
      // search(LocationQuery, String).
      mCountryLocale = countryLocale == null ? Locale.getDefault() : countryLocale;
      mContext = context;
   }

   private Executor inBackground() {
      return Exec.inBackground();
   }

   public Locale getCountryLocale() {
      return mCountryLocale;
   }

   public void search(LocationQuery q, @Nullable Location pointOfInterest) {
      // A null point clears the list and marks the first request as finished. mQuery is not set on
      // this path, so hasFinishedValidSearchWithoutResult stays false unless a query was set
      // earlier.
      if (pointOfInterest == null) {
         LoggerFactory.getLogger(getClass()).warn("point of interest is null, reset to emptyList");
         setEmpty();
      } else {
         search(q, new LatLng(pointOfInterest.getLatitude(), pointOfInterest.getLongitude()));
      }
   }

   /**
    * Geocodes the text into at most five addresses, limited to the locale's country. It uses the
    * first address whose coordinates can be read, then runs the store search on the main thread.
    * If geocoding fails, the error is only logged: the list and the first-request flag stay as
    * they were.
    */
   public void search(LocationQuery q, String query) {
      Task.create(inBackground(), () -> {
         Geocoder geocoder = new Geocoder();
         try {
            List<Address> addresses = geocoder
                  .getFromLocationName(query, 5, getCountryLocale().getCountry());
            for (Address a : addresses) {
               // Without a query there is nothing to run, so every address is skipped and
               // the error result is returned.
               if (q == null) {
                  continue;
               }
               try {
                  // Android's Address throws IllegalStateException when no coordinates are set.
                  // The catch below skips such an address and moves on to the next one.
                  return Result.ok(new LatLng(a.getLatitude(), a.getLongitude()));
               } catch (IllegalStateException e) {
                  // Skip incomplete address
               }
            }

         } catch (Exception e) {
            LoggerFactory.getLogger(getClass()).info("failed to geocode", e);
         }
         return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, "nothing found for query " + query));
      }).whenDone(Exec.inMain(), (result) -> {
         if (result.isOk()) {
            search(q, result.get());
         }
         return result;
      }).logErr();
   }

   public void search(LocationQuery sr, LatLng pointOfInterest) {
      // The query and the point are stored right away on the calling thread, before any results
      // exist.
      mQuery = sr;
      mLastPointOfInterest = pointOfInterest;
      // Overlapping searches are not ordered. The list ends up holding whichever result reaches
      // the main thread last.
      Forked.fork(() -> {
         try {
            List<? extends StoreLocation> list = sr.execute(pointOfInterest.latitude, pointOfInterest.longitude);
            ArrayList<ViewAddress.ViewAddressModel> vlist = new ArrayList<>(list.size());
            for (StoreLocation l : list) {
               vlist.add(new ViewAddress.ViewAddressModel(l));
            }
            // The list is swapped on the main thread, followed by notifyDataSetChanged.
            main.runNow(() -> {
               mLocations = vlist;
               mHasFirstRequestFinished = true;
               notifyDataSetChanged();
            });
         } catch (Throwable t) {
            // On failure the list is left unchanged, and the dialog offers a retry that repeats
            // this same search.
            main.runNow(() -> DefaultFutureManager.showExceptionDialog(mContext, t, () -> search(sr, pointOfInterest), null, null));
         }
      });
   }

   public void search(Context context, LocationQuery sr) {
      // A found location goes through the Location overload. A failure to get a location clears
      // the list.
      Locatiety.getLocation(context, TimeUnit.MINUTES.toMillis(5), TIMEOUT)
            .addCallback(new PostFutureCallback<Location>() {
         @Override
         protected void onCompleted(Location location) {
            search(sr, location);
         }

         @Override
         protected void onFailed(Throwable cause) {
            LoggerFactory.getLogger(getClass()).warn("failed to determine location ", cause);
            setEmpty();
         }
      });
   }

   /**
    * Always posted to the main thread, even when called from it. mQuery is left as it is.
    */
   private void setEmpty() {
      Exec.inMain().submit(() -> {
         mHasFirstRequestFinished = true;
         mLocations = new ArrayList<>(0);
         notifyDataSetChanged();
      });
   }

   public void search(PlacesClient placesClient, LocationQuery sr, String placesId) {
      List<Place.Field> placeFields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG);
      FetchPlaceRequest request = FetchPlaceRequest.builder(placesId, placeFields)
            .build();

      // The place's coordinates feed the store search. If fetching the place fails, the list is
      // cleared and, for an ApiException, the message is logged.
      placesClient.fetchPlace(request).addOnSuccessListener((response) -> {
         Place place = response.getPlace();
         search(sr, place.getLatLng());
      }).addOnFailureListener((exception) -> {
         setEmpty();
         if (exception instanceof ApiException) {
            final ApiException apiException = (ApiException) exception;
            int statusCode = apiException.getStatusCode();

            LoggerFactory.getLogger(getClass()).error("Place not found: " + exception.getMessage());
         }
      });
   }

   /**
    * Stores the place's coordinates and then calls setMarkerForPlaceId on the map view, in that
    * order. A failure leaves the stored point unchanged and runs no store search.
    */
   public void getLatLngForPlaceId(PlacesClient placesClient, String placesId, ViewLocationFinderGoogleMap viewLocationFinderGoogleMap) {
      List<Place.Field> placeFields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG);
      FetchPlaceRequest request = FetchPlaceRequest.builder(placesId, placeFields)
            .build();

      placesClient.fetchPlace(request).addOnSuccessListener((response) -> {
         Place place = response.getPlace();
         setLatLngForCustomPickedPoint(place.getLatLng());
         viewLocationFinderGoogleMap.setMarkerForPlaceId();

      }).addOnFailureListener((exception) -> {
         if (exception instanceof ApiException) {
            final ApiException apiException = (ApiException) exception;
            int statusCode = apiException.getStatusCode();

            LoggerFactory.getLogger(getClass()).error("Place not found: " + exception.getMessage());
         }
      });
   }

   /**
    * Unlike the search methods, this fills the list on the calling thread at once and does not set
    * mQuery.
    */
   public void setJPEGMetaLocations(List<StoreLocation> result) {
      mLocations = new ArrayList<>();
      for (StoreLocation l : result) {
         mLocations.add(new ViewAddress.ViewAddressModel(l));
      }
      mHasFirstRequestFinished = true;
      notifyDataSetChanged();
   }

   @Nullable
   public LatLng getLastKnownPointOfInterest() {
      return mLastPointOfInterest;
   }

   public LatLng getLatLngForCustomPickedPoint() {
      return mLastLatLngForPlaceId;
   }

   public void setLatLngForCustomPickedPoint(LatLng latLng) {
      mLastLatLngForPlaceId = latLng;
   }

   @Override
   public int getCount() {
      return mLocations.size();
   }

   @Override
   public ViewAddress.ViewAddressModel getItem(int position) {
      return mLocations.get(position);
   }

   /**
    * Uses the hash of the string id when there is one, otherwise the numeric location id. For
    * example, id "A12" gives "A12".hashCode() widened to long, so two stores whose ids hash alike
    * share an item id.
    */
   @Override
   public long getItemId(int position) {
      InnerElementString idobj = mLocations.get(position).getStoreLocation().getId();
      long id;
      if (idobj == null || idobj.getValue() == null) {
         id = mLocations.get(position).getStoreLocation().getLocId().getValue();
      } else {
         id = idobj.getValue().hashCode();
      }
      return id;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      // convertView is recycled by casting it to the package-level ViewAddress. A new one is
      // created only when none is passed in.
      ViewAddress view = (ViewAddress) convertView;
      if (view == null) {
         view = new ViewAddress(parent.getContext());

      }
      view.setModel(getItem(position));
      return view;
   }

   public boolean hasFirstRequestFinished() {
      return mHasFirstRequestFinished;
   }

   public boolean hasQuery() {
      return mQuery != null;
   }

   /**
    * @return true if the first request has finished, we have a query and there is no result.
    */
   public boolean hasFinishedValidSearchWithoutResult() {
      return hasFirstRequestFinished() && hasQuery() && getCount() == 0;
   }

}
