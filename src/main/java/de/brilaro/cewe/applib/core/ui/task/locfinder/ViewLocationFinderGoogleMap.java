/*
 * A store finder built around a map: a map, a result list, an autocomplete search bar, an optional
 * bottom sheet, a wait overlay and a "search again" button share one coordinator layout, and the
 * view sizes and places them itself in onMeasure and onLayout. Searches run through the adapter.
 * Each change it reports leads, after a short delay, to datasetInvalidated, which clears the map
 * and redraws one marker per result in list order. Marker, row and map taps move the selection
 * between marker/store pairs, and a tapped info window passes its store to the chosen callback.
 * The map arrives asynchronously, so camera steps check that it is present and that the view is
 * not destroyed. A nested fragment forwards the host's lifecycle calls to the MapView.
 */
package de.brilaro.cewe.applib.core.ui.task.locfinder;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.geo.Locatiety;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.lifecycle.ViewPleaseWait;
import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.locfinder.autocomplete.DelayAutoCompleteTextView;
import de.brilaro.cewe.applib.core.ui.task.locfinder.autocomplete.PlaceAutocompleteAdapter;
import de.brilaro.cewe.applib.core.ui.task.locfinder.autocomplete.ViewIconBox;
import de.brilaro.cewe.applib.core.utils.UtilOrientation;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.core.concurrent.PostFutureCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Optional;
import std.Panic;
import std.Procedure;
import std.concurrent.Exec;

/**
 * Owns every child view it creates and lays them out by hand; the bottom sheet is the one child
 * whose position comes from the CoordinatorLayout behavior.
 */
public final class ViewLocationFinderGoogleMap extends CoordinatorLayout {


    /**
     * Gap in dip on each side of the search bar, and above it in onLayout.
     */
    private static final int DIP_SEARCHBAR_PADDING = 6;
    /**
     * Upper bound in dip for the list width in landscape; the list never takes more than half the
     * width either.
     */
    private static final int DIP_LOCATIONLIST_LANDSCAPE_WIDTH_MAX = 190;
    /**
     * Size in dip used for a dimension whose measure spec is UNSPECIFIED.
     */
    private static final int DIP_SIZE_UNSPECIFIED = 200;
    /**
     * Pixel padding passed to newLatLngBounds so that edge markers are not drawn right at the map
     * border.
     */
    private static final int PADDING_FOR_BOUNDS = 200;
    private static float ZOOM_COUNTRY = 5f;
    private static float ZOOM_OVERVIEW = 13f;
    private static float ZOOM_POI = 15f;
    /**
     * The child that is measured and laid out as the map area; it is the view passed in as
     * mapsView, not the MapView held in mMapFragment.
     */
    private final View mMapView;
    private final ViewIconBox<DelayAutoCompleteTextView> mSearchBar;
    /**
     * One entry per adapter item, added in adapter order by datasetInvalidated, so index i here
     * matches list row i; markerIndexOf relies on this.
     */
    private final List<MarkerLocation> mMarkers;
    private final ListView mListView;
    @Nullable
    private MarkerLocation mSelectedMarkerLocation;
    private final AdapterLocationSearch mAdapter;
    private AbsExtraBottomView mExtraBottomView;
    private BitmapDescriptor mMarkerMyLocation;
    private BitmapDescriptor mMarker;
    private BitmapDescriptor mMarkerActive;
    private AppCompatButton mSearchAgainButton;
    private Procedure<Optional<StoreLocation>> mStoreChosenCallback;
    private Runnable mOnNoStoresFoundCallback;
    private boolean mShowListViewAsOverlay = false;
    private boolean mHideListView = false;
    /**
     * Set while the bottom sheet is closed and reopened for another store; onMeasure then gives
     * the list no space.
     */
    private boolean mTemporarilyHideListView = false;
    private boolean mPickingFeatureEnabled = false;
    private boolean mShowClientPosition = false;
    /**
     * When true, camera moves do not reveal the search-again button. Programmatic selections set
     * it, and camera idle clears it once the first result set has been shown.
     */
    private boolean mDeactivateSearchButton;
    protected ViewPleaseWait mViewPleaseWait;
    protected View mWaitFadeLayer;
    protected DelegateFragment mDelegateFragment;
    @Nullable
    private LocationQuery mQuery;
    private int mTextResForSelection = R.string.locfinder_select_shop;
    private List<StoreLocation> mCustomStoreLocations;
    /**
     * True until the camera first fits a result set: that first fit jumps without animation, and
     * until then camera idle does not re-enable the search-again button.
     */
    private boolean mFirstTimeModelIsSet;
    /**
     * The single marker placed by a map tap or a resolved place in picking mode; each new one
     * removes the previous one.
     */
    private Marker mByTapCreatedMarker;

    /**
     * Client used for place lookups by id; buildLayout creates a second client only for the
     * autocomplete adapter.
     */
    private final PlacesClient mGoogleApiClient;
    /**
     * Visible map region saved before zooming to a store; the bottom sheet close listener restores
     * it and then resets it to null.
     */
    private LatLngBounds mUserSetBounds;
    /**
     * The MapView whose getMapAsync supplies the map and whose lifecycle the delegate fragment
     * forwards.
     */
    private MapView mMapFragment;

    /**
     * Last bottom sheet slide offset, capped at 1; in landscape it decides how much height the map
     * gives up.
     */
    private float mExtraBottomViewSlideOffset = 0f;
    /**
     * Set by {@link #destroy()}; camera updates are skipped once the map has been destroyed.
     */
    boolean mDestroyed = false;


    private Locale mFilterLocale;
    /**
     * Empty until the getMapAsync callback runs; each buildLayout call empties it again and asks
     * for the map anew.
     */
    private Optional<GoogleMap> mGoogleMap;


    /**
     * Fields that buildLayout reads, namely the adapter, the bottom view and the filter locale,
     * are set first, so buildLayout has to stay the last call.
     */
    public ViewLocationFinderGoogleMap(Context context, MapView mapFragment, View mapsView, @Nullable Locale filterLocale,
                                       Procedure<Optional<StoreLocation>> callback, int textResSelection, AbsExtraBottomView bottomView,
                                       boolean autocompleteShopNationalLanguage, Runnable onNoStoresFoundCallback) {
        super(context);
        mStoreChosenCallback = callback;
        mOnNoStoresFoundCallback = onNoStoresFoundCallback;
        mGoogleApiClient = Places.createClient(getContext());
        mFirstTimeModelIsSet = true;

        mTextResForSelection = textResSelection;
        mExtraBottomView = bottomView;
        mAdapter = new AdapterLocationSearch(context, filterLocale);
        // Both a data change and an invalidation go through onAdapterRefresh, which redraws the
        // markers.
        mAdapter.registerDataSetObserver(new DataSetObserver() {

            @Override
            public void onChanged() {
                super.onChanged();
                onAdapterRefresh();
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
                onAdapterRefresh();
            }
        });
        mMapView = mapsView;
        mSearchBar = new ViewIconBox<>(context, new DelayAutoCompleteTextView(context));
        mListView = new ListView(context);
        mMarkers = new ArrayList<>();

        this.mMapFragment = mapFragment;
        mDelegateFragment = new DelegateFragment();
        mDelegateFragment.setDelegate(mMapFragment);

        // Only this flag fills mFilterLocale, which limits autocomplete to one country; the
        // filterLocale argument goes to the result adapter alone.
        if (autocompleteShopNationalLanguage) {
            mFilterLocale = AbsApplicationCewe.getInstance(getContext())
                    .getCEWEModuleManager()
                    .getModule(CWMXTCIService.class)
                    .getConfigurationAbstraction()
                    .getXTCIClientData().getLocale();

        }

        buildLayout(mapsView);
    }


    /**
     * Waits 100 ms before redrawing markers from the adapter, then hides the wait overlay and
     * shows the search bar. selectLocation(LatLng) also calls it directly.
     */
    private void onAdapterRefresh() {
        // wait until model has really refreshed
        postDelayed(() -> {
            datasetInvalidated();
            hideWait();
            mSearchBar.setVisibility(View.VISIBLE);
        }, 100);
    }

    /**
     * Marks this view as destroyed and clears the map.
     */
    public void destroy() {
        mDestroyed = true;
        System.gc();
        // The map is cleared only if it has arrived; the pending size check in buildLayout and the
        // camera helpers stop on their own once mDestroyed is set.
        if (mGoogleMap.isPresent()) {
            mGoogleMap.get().clear();
        }
    }

    /**
     * Blocks the calling thread, polling every 10 ms until the task completes; a failed task
     * becomes an ExecutionException whose cause is the task's exception.
     */
    private static <T> T get(@NonNull final Task<T> task) throws InterruptedException, ExecutionException {

        while (!task.isComplete()) {
            Thread.sleep(10);
        }

        if (!task.isSuccessful()) {
            throw new ExecutionException(task.getException());
        }

        return task.getResult();
    }

    /**
     * Runs from the constructor and again from setOptions after removeAllViews, so child views and
     * listeners are rebuilt with the current option flags. The order of addView calls sets the
     * stacking: map, list, search bar, bottom sheet, fade layer, wait view, then the search-again
     * button.
     */
    private void buildLayout(View mapsView) {
        addView(mapsView);
        // The option flags are still false during the constructor's call, so the see-through
        // background (alpha 0xaa) appears only after setOptions rebuilds the layout.
        if (mShowListViewAsOverlay) {
            mListView.setBackgroundColor(0xaaffffff);
        } else {
            mListView.setBackgroundColor(Color.WHITE);
        }
        mListView.setAdapter(mAdapter);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Row taps set mDeactivateSearchButton first so that the following zoom to the store does
        // not reveal the search-again button. The marker is found by comparing StoreLocation
        // objects, not by row index.
        mListView.setOnItemClickListener((parent, view, position, id) -> {
            mDeactivateSearchButton = true;
            StoreLocation storeLocation = mAdapter.getItem(position).getStoreLocation();
            selectLocation(mSelectedMarkerLocation, getMarkerLocation(storeLocation));
            if (mPickingFeatureEnabled) {
                mAdapter.setLatLngForCustomPickedPoint(new LatLng(storeLocation.getLatitude().getValue(),
                        storeLocation.getLongitude().getValue()));
            }
            // Always save actual boundaries
            if (mGoogleMap.isPresent()) {
                mUserSetBounds = mGoogleMap.asNullable().getProjection().getVisibleRegion().latLngBounds;
            }
            zoomGoogleMaps(storeLocation, ZOOM_POI, true);
            mSearchBar.clearFocus();
            if (mExtraBottomView != null) {
                configureExtraBottomView(storeLocation);
            }
        });
        if (!mHideListView) {
            addView(mListView);
        }
        mSearchBar.setAlpha(0.8f);
        mSearchBar.setBackgroundResource(R.drawable.bg_autocomplete);
        mSearchBar.getChild().setSingleLine(true);
        mSearchBar.getChild().setImeOptions(EditorInfo.IME_ACTION_DONE);
        mSearchBar.getChild().setHint(R.string.locfinder_search);
        mSearchBar.getChild().setHintTextColor(Color.parseColor("#D1D1D1"));
        // The autocomplete adapter gets its own Places client and a country filter taken from
        // mFilterLocale, or no filter when that is null.
        PlacesClient placesClient = Places.createClient(getContext());
        PlaceAutocompleteAdapter adapter = new PlaceAutocompleteAdapter(getContext(), placesClient, null, mFilterLocale == null ? null : mFilterLocale.getCountry());
        mSearchBar.getChild().setAdapter(adapter);
        // Picking a suggestion resolves the place one of two ways: in picking mode it is turned
        // into coordinates, otherwise it starts a store search around that place.
        mSearchBar.getChild().setOnItemClickListener((parent, view, position, id) -> {
            hideSearchAgainButton();
            // Triggered if the user selects a search result, (start searching this placeId)
            if (mPickingFeatureEnabled) {
                AutocompletePrediction item = adapter.getItem(position);
                if (item != null) {
                    // The overlay stays up until hideWait runs, as it does in setMarkerForPlaceId.
                    showWait();
                    mAdapter.getLatLngForPlaceId(mGoogleApiClient, item.getPlaceId(), this);

                }
            } else {
                if (mQuery != null) {
                    AutocompletePrediction item = adapter.getItem(position);
                    if (item != null) {
                        mAdapter.search(mGoogleApiClient, mQuery, item.getPlaceId());
                        closeKeyboard(mSearchBar.getChild());
                    }
                }
            }
        });
        mSearchBar.setVisibility(VISIBLE);
        addView(mSearchBar);

        mGoogleMap = Optional.none();

        // getMapAsync is requested on the main thread, and its callback checks that it runs there
        // too.
        Exec.assertMainThread();
        mMapFragment.getMapAsync(map -> {
            Exec.assertMainThread();
            mGoogleMap = Optional.some(map);
            // ensure that onSizeChanged is already there by only calling it if we had a call to onMeasure
            // but only while the view is not gone!
            new Runnable() {


                @Override
                public void run() {
                    if (!mDestroyed) {
                        if (mapsView.getHeight() > 1) {
                            onMapsAvailable(map);
                        } else {
                            LoggerFactory.getLogger(getClass()).warn("callback suggests wrongly that GoogleMaps is already available, waiting...");
                            postDelayed(this, 100);
                        }
                    }
                }
            }.run();

        });

        setBackgroundColor(Color.WHITE);
        if (mExtraBottomView != null) {

            // The bottom view is added with a BottomSheetBehavior so the coordinator handles its
            // dragging, and it keeps that behavior to open and close itself.
            CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setBehavior(new BottomSheetBehavior());
            addView(mExtraBottomView, layoutParams);
            mExtraBottomView.setParentBottomSheetBehavior(BottomSheetBehavior.from(mExtraBottomView));
        }
        mWaitFadeLayer = new View(getContext());
        // The touch listener returns true, so the fade layer swallows every touch and the map and
        // list below it cannot be used while waiting.
        mWaitFadeLayer.setOnTouchListener((v, event) -> true);
        mWaitFadeLayer.setOnClickListener((v) -> {

        });
        mWaitFadeLayer.setBackgroundColor(0x66000000);
        addView(mWaitFadeLayer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));


        mViewPleaseWait = new ViewPleaseWait(getContext());
        mViewPleaseWait.setText(getContext().getResources().getString(R.string.locfinder_retrieving_location));
        mViewPleaseWait.setTextColor(Color.WHITE);
        // The wait view swallows touches as well, so taps on the progress box do not fall through.
        mViewPleaseWait.setOnTouchListener((v, event) -> true);
        mViewPleaseWait.setOnClickListener((v) -> {

        });
        addView(mViewPleaseWait);

        // The view starts out waiting; onAdapterRefresh or setOptions later hides the overlay.
        showWait();

        // The button is inflated without a parent, so addView gives it default layout params;
        // onMeasure and onLayout size and place it anyway.
        mSearchAgainButton = (AppCompatButton) LayoutInflater.from(getContext())
                .inflate(R.layout.raised_button, null);
        mSearchAgainButton.setText(R.string.locfinder_search_again_with_different_location);
        // Starts a new search for the current query, centred on the middle of the visible map
        // region, then hides the button again.
        mSearchAgainButton.setOnClickListener(v -> {
            if (mQuery != null) {
                GoogleMap map = mGoogleMap.asNullable();
                if (map != null) {
                    mAdapter.search(mQuery, map.getProjection().getVisibleRegion().latLngBounds.getCenter());
                }
            }

            hideSearchAgainButton();
        });
        addView(mSearchAgainButton);
        hideSearchAgainButton();
    }

    /**
     * Also sets mDeactivateSearchButton, so camera moves cannot bring the button back until camera
     * idle clears the flag.
     */
    private void hideSearchAgainButton() {
        mDeactivateSearchButton = true;
        mSearchAgainButton.setVisibility(INVISIBLE);
        mSearchAgainButton.setEnabled(false);
    }

    /**
     * Links the bottom sheet to one store. Each call replaces the open, close and slide listeners,
     * which capture this store and the orientation at the time of the call. A peek height of 0
     * makes the collapsed sheet fully hidden.
     */
    private void configureExtraBottomView(final StoreLocation storeLocation) {
        closeKeyboard(mSearchBar.getChild());
        mExtraBottomView.getParentBottomSheetBehavior().setPeekHeight(0);
        final BottomSheetBehavior bottomSheetBehavior = mExtraBottomView.getParentBottomSheetBehavior();
        final boolean deviceInLandscapeMode = UtilOrientation.isDeviceInLandscapeMode(UIController.getInstance(getContext()));
        // Get position before zoom
        GoogleMap map = mGoogleMap.asNullable();
        if (map != null) {
            mUserSetBounds = map.getProjection().getVisibleRegion().latLngBounds;
        }
        // On close, the saved region is restored exactly, without padding, and then forgotten;
        // with nothing saved, the camera fits all results with padding.
        mExtraBottomView.setOnCloseListener(() -> {
            mDeactivateSearchButton = true;
            mSearchBar.getChild().setEnabled(true);
            if (deviceInLandscapeMode) {
                mListView.setVisibility(View.VISIBLE);
            }
            if (mUserSetBounds == null) {
                zoomGoogleMaps(getBoundsOf(), true);
            } else {
                zoomGoogleMaps(mUserSetBounds, true, false);
                mUserSetBounds = null;
            }

        });
        // On open, the search bar is disabled, the list is hidden in landscape, the sheet gets the
        // store and the camera zooms in on it.
        mExtraBottomView.setOnOpenListener(() -> {
            hideSearchAgainButton();
            mSearchBar.getChild().setEnabled(false);
            if (deviceInLandscapeMode) {
                mListView.setVisibility(View.GONE);
            }
            mExtraBottomView.onStoreSelected(storeLocation);
            zoomGoogleMaps(storeLocation, ZOOM_POI, true);
        });

        // A state change asks for a new layout because onMeasure reads the slide offset; sliding
        // fades the search bar, so an offset of 0.25 gives alpha 0.75.
        mExtraBottomView.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View view, int i) {
                requestLayout();
            }

            @Override
            public void onSlide(@NonNull View view, float v) {
                mExtraBottomViewSlideOffset = Math.min(1f, v);
                mSearchBar.animate().alpha(1 - mExtraBottomViewSlideOffset);
            }
        });
        // After 100 ms a collapsed sheet is opened; an expanded sheet, already showing another
        // store, is closed and reopened 100 ms later so its open listener runs for the new store,
        // and the list is kept out of layout in the meantime.
        postDelayed(() -> {
            if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                mExtraBottomView.openView();
            } else if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                mExtraBottomView.closeView();
                mTemporarilyHideListView = true;
                postDelayed(() -> {
                    mExtraBottomView.openView();
                    mTemporarilyHideListView = false;
                }, 100);
            }
        }, 100);

    }

    /**
     * Reads the point the adapter resolved, replaces the single tap marker with one at that point,
     * centres the camera there at overview zoom, then closes the keyboard and ends the wait. The
     * map must already be present.
     */
    public void setMarkerForPlaceId() {
        LatLng latLngForCustomPickedPoint = mAdapter.getLatLngForCustomPickedPoint();
        GoogleMap googleMap = mGoogleMap.get();
        if (mByTapCreatedMarker != null) {
            mByTapCreatedMarker.remove();
        }
        mByTapCreatedMarker = googleMap.addMarker(new MarkerOptions()
                .position(latLngForCustomPickedPoint));
        mByTapCreatedMarker.setIcon(mMarker);
        mGoogleMap.get().animateCamera(CameraUpdateFactory.newLatLngZoom(latLngForCustomPickedPoint, ZOOM_OVERVIEW));
        closeKeyboard(mSearchBar.getChild());
        hideWait();
    }

    // Shows fadelayer + progress
    protected void showWait() {
        // bringToFront raises both layers above children added after them, such as the bottom
        // sheet and the search-again button; the wait view is raised last so the progress sits
        // above the fade layer.
        mWaitFadeLayer.bringToFront();
        mWaitFadeLayer.setVisibility(VISIBLE);
        mViewPleaseWait.bringToFront();
        mViewPleaseWait.setVisibility(VISIBLE);
    }

    protected void hideWait() {
        mWaitFadeLayer.setVisibility(GONE);
        mViewPleaseWait.setVisibility(GONE);

    }

    /**
     * Main thread only; returns none when nothing is selected, which includes the time just after
     * each redraw.
     */
    public Optional<StoreLocation> getSelectedStore() {
        Exec.assertMainThread();
        if (mSelectedMarkerLocation != null) {
            return Optional.some(mSelectedMarkerLocation.getLocation());
        }
        return Optional.none();
    }

    /**
     * Looks for a store whose coordinates equal latLng exactly; with no match the selection is
     * cleared. In picking mode the point is also saved, and a redraw follows after 100 ms.
     */
    public void selectLocation(LatLng latLng) {
        selectLocation(mSelectedMarkerLocation, getMarkerLocation(latLng));
        if (mPickingFeatureEnabled) {
            mAdapter.setLatLngForCustomPickedPoint(latLng);
        }
        onAdapterRefresh();
    }

    /**
     * Rebuilds everything on the map from the adapter and does nothing while the map is missing or
     * the view is destroyed. Order: the no-result dialog, clearing the map and selection, the
     * point-of-interest and device markers, one marker per store, the camera fit, and finally list
     * and keyboard visibility.
     */
    private void datasetInvalidated() {
        if (mGoogleMap.isPresent() && !mDestroyed) {

            GoogleMap googleMap = mGoogleMap.get();

            // A finished search with no results shows a dialog. "New search" only dismisses it;
            // closing it also runs the no-stores callback, if one was given, through main.runNow.
            if (mAdapter != null && mAdapter.hasFinishedValidSearchWithoutResult()) {
                Dlg.buildMessage(getContext())
                        .setMessage(R.string.locfinder_no_stores_nearby)
                        .addButton(TextRes.from(R.string.locfinder_new_search), Dialog::dismiss)
                        .addButtonClose(dialog -> {
                            dialog.dismiss();
                            main.runNow(() -> {
                                if (mOnNoStoresFoundCallback != null) {
                                    closeKeyboard(mSearchBar.getChild());
                                    mOnNoStoresFoundCallback.run();
                                }
                            });
                        })
                        .create()
                        .show();
            }

            // clear removes every marker on the map, so the pair list and the selection are reset
            // to match before the markers are drawn again.
            googleMap.clear();
            mMarkers.clear();
            mListView.setSelection(ListView.INVALID_POSITION);
            mListView.clearChoices();
            mSelectedMarkerLocation = null;
            // The adapter's last known point of interest gets the my-location icon and is not
            // added to mMarkers, so tapping it selects nothing.
            if (mAdapter.getLastKnownPointOfInterest() != null) {
                googleMap.addMarker(new MarkerOptions().position(mAdapter.getLastKnownPointOfInterest())).setIcon(mMarkerMyLocation);
            }

            if (mShowClientPosition) {
                // On success the device position is marked, saved as the picked point and centred
                // at overview zoom; a failure is only logged.
                Locatiety.getLocation(getContext(), 300000, 150000)
                        .addCallback(new PostFutureCallback<Location>() {
                            @Override
                            protected void onCompleted(Location location) {
                                LatLng point = new LatLng(location.getLatitude(), location.getLongitude());
                                mGoogleMap.get().addMarker(new MarkerOptions().position(point)).setIcon(mMarkerMyLocation);
                                mAdapter.setLatLngForCustomPickedPoint(point);
                                mGoogleMap.get().animateCamera(CameraUpdateFactory.newLatLngZoom(point, ZOOM_OVERVIEW));
                            }

                            @Override
                            protected void onFailed(Throwable t) {
                                LoggerFactory.getLogger(getClass()).warn("failed to determine location ", t);
                            }
                        });
            }
            // Every marker gets the selection title; the default icon is set only after
            // onMapsAvailable has loaded it.
            String title = getResources().getString(mTextResForSelection);
            for (int i = 0; i < mAdapter.getCount(); i++) {
                StoreLocation loc = mAdapter.getItem(i).getStoreLocation();
                LatLng latLng = new LatLng(loc.getLatitude().getValue(), loc.getLongitude().getValue());
                Marker marker = googleMap.addMarker(new MarkerOptions()
                        .position(latLng)
                        .title(title)
                );
                if (mMarker != null) {
                    marker.setIcon(mMarker);
                }
                mMarkers.add(new MarkerLocation(marker, loc));


            }
            // The camera fits the results only when there is a point of interest and at least one
            // store with coordinates. The first fit jumps, and later fits animate.
            if (getBoundsOf() != null && mAdapter.getLastKnownPointOfInterest() != null) {
                zoomGoogleMaps(getBoundsOf(), !mFirstTimeModelIsSet);
                mFirstTimeModelIsSet = false;
            }
            // With no results the camera falls back to showEurope and the list is hidden. Once the
            // first request has finished, the search bar also takes focus and the keyboard opens
            // to invite a new search; with results the list is shown and the keyboard closed.
            if (mAdapter.getCount() == 0 && mAdapter.hasFirstRequestFinished()) {
                showEurope();
                mListView.setVisibility(GONE);
                mSearchBar.getChild().requestFocus();
                openKeyboard(mSearchBar.getChild());
            } else if (mAdapter.getCount() == 0) {
                showEurope();
                mListView.setVisibility(GONE);

            } else {
                mListView.setVisibility(VISIBLE);
                closeKeyboard(mSearchBar.getChild());
                setFocusableInTouchMode(true);
                mSearchBar.clearFocus();
            }
        }
    }

    /**
     * Fits the camera to the box spanned by two fixed corner points, with padding and no
     * animation.
     */
    private void showEurope() {
        LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
        LatLng northWest = new LatLng(55.010284, -7.772065);
        LatLng southEast = new LatLng(41.012490, 28.946256);
        boundsBuilder.include(northWest);
        boundsBuilder.include(southEast);
        zoomGoogleMaps(boundsBuilder.build(), false);
    }

    @Nullable
    private LatLngBounds getBoundsOf() {
        Exec.assertMainThread();
        LatLngBounds.Builder builder = LatLngBounds.builder();

        if (mAdapter.getLastKnownPointOfInterest() != null) {
            builder.include(mAdapter.getLastKnownPointOfInterest());
        }
        boolean hasPoints = false;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            StoreLocation loc = mAdapter.getItem(i).getStoreLocation();
            if (loc.getLatitude() != null && loc.getLongitude() != null) {
                builder.include(new LatLng(loc.getLatitude().getValue(), loc.getLongitude().getValue()));
                hasPoints = true;
            }
        }
        return !hasPoints ? null : builder.build();


    }

    /**
     * Same as the three-argument overload with padding turned on.
     */
    private void zoomGoogleMaps(LatLngBounds latLngBounds, boolean animatedMovement) {
        zoomGoogleMaps(latLngBounds, animatedMovement, true);
    }

    /**
     * Exceptions thrown by the camera update are logged, not passed on, so a failed move leaves
     * the camera where it was.
     */
    private void zoomGoogleMaps(LatLngBounds latLngBounds, boolean animatedMovement, boolean withPadding) {
        try {

            if (mGoogleMap.isPresent() && !mDestroyed) {
                System.gc();
                if (animatedMovement) {
                    mGoogleMap.get().animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, withPadding ? PADDING_FOR_BOUNDS : 0));
                } else {
                    mGoogleMap.get().moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, withPadding ? PADDING_FOR_BOUNDS : 0));
                }
                System.gc();
            }
        } catch (Exception e) {
            // GoogleMaps sometimes throws if it is in inconsistent state
            LoggerFactory.getLogger(getClass()).error("Could not move camera!", e);
        }

    }


    /**
     * In list-overlay mode the camera always animates through zoomToOffsetCenter and ignores
     * animatedMovement.
     */
    private void zoomGoogleMaps(LatLng latLng, float zoom, boolean animatedMovement) {

        if (mGoogleMap.isPresent() && !mDestroyed) {
            if (mShowListViewAsOverlay) {
                zoomToOffsetCenter(latLng, zoom);
            } else if (animatedMovement) {
                mGoogleMap.get().animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
            } else {
                mGoogleMap.get().moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));

            }
        }

    }

    /**
     * Both coordinates of the store must be present, since their values are read without a check.
     */
    private void zoomGoogleMaps(StoreLocation loc, float zoom, boolean animatedMovement) {
        LatLng latLng = new LatLng(loc.getLatitude().getValue(), loc.getLongitude().getValue());

        zoomGoogleMaps(latLng, zoom, animatedMovement);
    }


    /**
     * Animates to the point, then in portrait shifts the centre a quarter of the map height below
     * it, so the point ends up above the list overlay. With a map 800 px high, the point finishes
     * 200 px above centre. The orientation is read before the animation starts.
     */
    private void zoomToOffsetCenter(LatLng latLng, float zoom) {
        if (!mDestroyed) {
            final boolean isLandscape = getMeasuredWidth() > getMeasuredHeight();
            mGoogleMap.get().animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom),
                    new GoogleMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            if (!isLandscape) {
                                Point point = mGoogleMap.get().getProjection().toScreenLocation(latLng);
                                int mapHeightOffset = mMapView.getMeasuredHeight() / 4;
                                point.set(point.x, point.y + mapHeightOffset);
                                LatLng newLatlngCenter = mGoogleMap.get().getProjection().fromScreenLocation(point);
                                mGoogleMap.get().animateCamera(CameraUpdateFactory.newLatLng(newLatlngCenter));
                            }
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
        }
    }

    /**
     * Stores the query for later search bar and search-again use; results come back through the
     * adapter observer.
     */
    public void search(LocationQuery query) {
        mQuery = query;
        mAdapter.search(getContext(), query);
    }

    /**
     * Each attach adds the delegate fragment under a new random tag. After a detach has dropped
     * the previous delegate, the MapView is created again and a new fragment is made, so the
     * context must resolve to an AppCompatActivity.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        AppCompatActivity activity = (AppCompatActivity) UtilsAndroid.contextToActivity(getContext());
        if (mDelegateFragment == null) {
            mMapFragment.onCreate(null);
            mDelegateFragment = new DelegateFragment();
            mDelegateFragment.setDelegate(mMapFragment);
        }
        activity.getSupportFragmentManager()
                .beginTransaction()
                .add(mDelegateFragment, UUID.randomUUID().toString())
                .commitNowAllowingStateLoss();

    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only a delegate that is still attached is detached and destroyed. Afterward the field is
        // null and the next attach creates a new delegate for the map view.
        if (mDelegateFragment != null) {
            // A delegate with no host is kept, and the next attach adds that same fragment again.
            if (mDelegateFragment.getHost() != null) {
                AppCompatActivity activity = (AppCompatActivity) UtilsAndroid.contextToActivity(getContext());
                activity.getSupportFragmentManager()
                        .beginTransaction()
                        .detach(mDelegateFragment)
                        .commitNowAllowingStateLoss();
                mDelegateFragment.onDestroy();
                mDelegateFragment = null;
            }
        }
    }

    /**
     * Options only switch flags on and never off, and repeats do nothing. All children are then
     * rebuilt so the flags take effect, which means setCustomStoreLocations must run first or the
     * adapter gets no stores. A null array changes nothing.
     */
    protected void setOptions(LocationFinderFactory.FinderOptions... options) {
        if (options != null) {
            for (LocationFinderFactory.FinderOptions option : options) {
                switch (option) {
                    case CUSTOM_PICKER:
                        mPickingFeatureEnabled = true;
                        break;
                    case SHOW_LISTVIEW_AS_OVERLAY:
                        mShowListViewAsOverlay = true;
                        break;
                    case HIDE_LISTVIEW:
                        mHideListView = true;
                        break;
                    case SHOW_CLIENT_POSITION:
                        mShowClientPosition = true;
                }
            }
            // The same child instances are added again by buildLayout, including the map view; a
            // new map is requested afterwards.
            removeAllViews();
            if (mCustomStoreLocations != null) {
                mAdapter.setJPEGMetaLocations(mCustomStoreLocations);
            } else {
                LoggerFactory.getLogger(getClass()).warn("You must call setCustomStoreLocations before setOptions");
            }
            buildLayout(mMapView);
            // The rebuild ends with showWait, which is undone at once here.
            hideWait();
        }
    }

    /**
     * Must be called before setOptions, which is where the list reaches the adapter.
     */
    public void setCustomStoreLocations(List<StoreLocation> customStoreLocations) {
        mCustomStoreLocations = customStoreLocations;
    }


    /**
     * The last point saved in the adapter: from a map tap, a list row, a resolved place or the
     * device position.
     */
    public LatLng getCustomPickedCoordinates() {
        return mAdapter.getLatLngForCustomPickedPoint();
    }

    /**
     * Loads the three marker icons before any marker uses them, zooms to overview level and
     * installs the map listeners. It runs once the map view has height.
     */
    final void onMapsAvailable(GoogleMap googleMap) {
        mMarker = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_marker);
        mMarkerActive = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_marker_active);
        mMarkerMyLocation = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_mylocation);
        googleMap.animateCamera(CameraUpdateFactory.zoomTo(ZOOM_OVERVIEW));
        // Returning true consumes the tap, so the map's default handling does not run. Tapping the
        // already selected marker or a marker outside mMarkers changes nothing.
        googleMap.setOnMarkerClickListener(marker -> {
            Exec.assertMainThread();
            if (marker != null && mExtraBottomView == null) {
                marker.showInfoWindow();
            }
            MarkerLocation markerLocation = getMarkerLocation(marker);
            if (markerLocation != null) {
                if (markerLocation != mSelectedMarkerLocation) {
                    selectLocation(mSelectedMarkerLocation, markerLocation);
                    // The index found in mMarkers is also the list row, because both follow
                    // adapter order; it is -1 when the marker is missing.
                    int index = markerIndexOf(markerLocation);
                    mListView.setItemChecked(index, true);
                    mListView.smoothScrollToPosition(index);
                    if (mExtraBottomView != null) {
                        configureExtraBottomView(markerLocation.getLocation());
                    }
                }
            }
            return true;
        });

        // Tapping the info window of a result marker passes that store to the chosen callback.
        googleMap.setOnInfoWindowClickListener(marker -> {
            Exec.assertMainThread();
            MarkerLocation markerLocation = getMarkerLocation(marker);
            if (markerLocation != null) {
                if (mStoreChosenCallback != null) {
                    mStoreChosenCallback.apply(Optional.some(markerLocation.getLocation()));
                }
            }
        });

        if (mPickingFeatureEnabled) {
            // In picking mode a map tap replaces the single tap marker and saves the point as the
            // picked location.
            googleMap.setOnMapClickListener(latLng -> {
                if (mByTapCreatedMarker != null) {
                    mByTapCreatedMarker.remove();
                }
                LatLng selectedPoint = new LatLng(latLng.latitude, latLng.longitude);
                mByTapCreatedMarker = googleMap.addMarker(new MarkerOptions()
                        .position(selectedPoint));
                mByTapCreatedMarker.setIcon(mMarker);
                mAdapter.setLatLngForCustomPickedPoint(selectedPoint);
            });
        } else {
            // Otherwise a map tap clears the selection and the list check, and takes focus from
            // the search bar.
            googleMap.setOnMapClickListener(latLng -> {
                selectLocation(mSelectedMarkerLocation, null);
                mListView.setItemChecked(ListView.INVALID_POSITION, true);
                mListView.smoothScrollToPosition(ListView.INVALID_POSITION);
                mSearchBar.clearFocus();
            });
        }
        // Any camera move tries to show the search-again button. Example: a row tap sets the
        // deactivate flag, so the zoom that follows shows nothing; camera idle then clears the
        // flag, and the next pan by the user shows the button.
        googleMap.setOnCameraMoveListener(() -> showSearchAgainButton());
        googleMap.setOnCameraIdleListener(() -> {
            if (!mFirstTimeModelIsSet) {
                mDeactivateSearchButton = false;
            }
        });
    }

    private void showSearchAgainButton() {
        // The button also stays hidden while the bottom sheet is open.
        boolean extraViewOpen = mExtraBottomView != null && mExtraBottomView.isOpen();
        if (!mDeactivateSearchButton && !extraViewOpen) {
            mSearchAgainButton.setEnabled(true);
            mSearchAgainButton.setVisibility(VISIBLE);
        }
    }

    /**
     * Compares by identity and returns -1 when the pair is not in the list.
     */
    private int markerIndexOf(MarkerLocation markerLocation) {
        for (int i = 0; i < mMarkers.size(); i++) {
            if (mMarkers.get(i) == markerLocation) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Resets the icon of the previously selected marker and marks the new one as selected.
     *
     * @param oldMarker previously selected marker, may be null
     * @param newMarker marker to select, may be null to clear the selection
     */
    private void selectLocation(@Nullable MarkerLocation oldMarker, @Nullable MarkerLocation newMarker) {
        if (oldMarker != null) {
            oldMarker.getMarker().setIcon(mMarker);
        }
        if (newMarker != null) {
            newMarker.getMarker().setIcon(mMarkerActive);
        }
        mSelectedMarkerLocation = newMarker;
    }

    @Nullable
    private MarkerLocation getMarkerLocation(Marker marker) {
        for (MarkerLocation markerLocation : mMarkers) {
            // Depends on Marker.equals to match the marker passed in by the map listener.
            if (markerLocation.getMarker().equals(marker)) {
                return markerLocation;
            }
        }
        return null;
    }

    /**
     * Exact double equality on coordinates, so a point that differs in any digit finds nothing and
     * null is returned.
     */
    private MarkerLocation getMarkerLocation(LatLng latLng) {
        for (MarkerLocation markerLocation : mMarkers) {
            LatLng markerCoordinates = new LatLng(markerLocation.getLocation().getLatitude().getValue(), markerLocation.getLocation().getLongitude().getValue());
            if (markerCoordinates.equals(latLng)) {
                return markerLocation;
            }
        }
        return null;
    }

    @Nullable
    private MarkerLocation getMarkerLocation(StoreLocation storeLocation) {
        for (MarkerLocation markerLocation : mMarkers) {
            if (markerLocation.getLocation().equals(storeLocation)) {
                return markerLocation;
            }
        }
        return null;
    }

    /**
     * Empty until the map has arrived, and again after each rebuild until it arrives.
     */
    protected Optional<GoogleMap> getGoogleMap() {
        return mGoogleMap;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int w;
        switch (MeasureSpec.getMode(widthMeasureSpec)) {
            case MeasureSpec.EXACTLY:
                w = MeasureSpec.getSize(widthMeasureSpec);
                break;
            case MeasureSpec.UNSPECIFIED:
                w = UIProperties.dipToPix(DIP_SIZE_UNSPECIFIED);
                break;
            case MeasureSpec.AT_MOST:
                w = MeasureSpec.getSize(widthMeasureSpec);
                break;
            default:
                throw new Panic();
        }

        final int h;
        switch (MeasureSpec.getMode(heightMeasureSpec)) {
            case MeasureSpec.EXACTLY:
                h = MeasureSpec.getSize(heightMeasureSpec);
                break;
            case MeasureSpec.UNSPECIFIED:
                h = UIProperties.dipToPix(DIP_SIZE_UNSPECIFIED);
                break;
            case MeasureSpec.AT_MOST:
                h = MeasureSpec.getSize(heightMeasureSpec);
                break;
            default:
                throw new Panic();
        }

        final int listWidth;
        final int listHeight;
        final int mapsWidth;
        final int mapsHeight;

        boolean isDeviceInLandscapeMode = UtilOrientation.isDeviceInLandscapeMode(UIController.getInstance(getContext()));
        // Only landscape gives up map height to the sheet: height × slide offset, so a 600 px
        // sheet at 0.5 takes 300 px. In portrait this is 0.
        int bottomViewHeight = mExtraBottomView != null && isDeviceInLandscapeMode ? (int) (mExtraBottomView.getHeight() * mExtraBottomViewSlideOffset) : 0;
        final int searchbarWidth;
        if (isDeviceInLandscapeMode) {

            listWidth = !mHideListView && !mTemporarilyHideListView && mListView.getVisibility() == VISIBLE ? Math.min(UIProperties.dipToPix(DIP_LOCATIONLIST_LANDSCAPE_WIDTH_MAX), w / 2) : 0;
            listHeight = h;

            mapsWidth = w - listWidth;
            mapsHeight = h - bottomViewHeight;
            // The search bar spans half the width when the list may show, or the full width
            // otherwise, minus padding on both sides.
            searchbarWidth = !mHideListView && !mTemporarilyHideListView ? w / 2 - UIProperties.dipToPix(DIP_SEARCHBAR_PADDING) * 2 : w - UIProperties.dipToPix(DIP_SEARCHBAR_PADDING) * 2;
        } else {
            listWidth = w;
            listHeight = !mHideListView && !mTemporarilyHideListView && mListView.getVisibility() == VISIBLE ? h / 2 : 0;
            mapsWidth = w;
            mapsHeight = h - Math.max(0, Math.max(listHeight, bottomViewHeight));
            searchbarWidth = w - UIProperties.dipToPix(DIP_SEARCHBAR_PADDING) * 2;

        }
        mListView.measure(MeasureSpec.makeMeasureSpec(listWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(listHeight, MeasureSpec.EXACTLY));
        mMapView.measure(MeasureSpec.makeMeasureSpec(mapsWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mapsHeight, MeasureSpec.EXACTLY));
        mSearchBar.measure(MeasureSpec.makeMeasureSpec(searchbarWidth, MeasureSpec.EXACTLY), LayoutParams.WRAP_CONTENT);
        mWaitFadeLayer.measure(widthMeasureSpec, heightMeasureSpec);
        mViewPleaseWait.measure(widthMeasureSpec, heightMeasureSpec);
        mSearchAgainButton.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // super places the bottom sheet; the managed children are then placed again by hand over
        // whatever super chose.
        super.onLayout(changed, l, t, r, b);
        if (UtilOrientation.isDeviceInLandscapeMode(UIController.getInstance(getContext()))) {
            // Landscape: the list at the left edge, the map to its right, the search bar centred
            // across the top of the map and the search-again button centred just below it.
            int listLeft = 0;
            int listTop = 0;
            mListView.layout(listLeft, listTop, listLeft + mListView.getMeasuredWidth(), listTop + mListView.getMeasuredHeight());
            int mapLeft = mListView.getRight();
            int mapTop = mListView.getTop();
            mMapView.layout(mapLeft, mapTop, mapLeft + mMapView.getMeasuredWidth(), mapTop + mMapView.getMeasuredHeight());

            int searchbarPaddingY = UIProperties.dipToPix(DIP_SEARCHBAR_PADDING);
            int searchbarTop = mMapView.getTop() + searchbarPaddingY;
            int searchbarLeft = (mMapView.getMeasuredWidth() / 2) - mSearchBar.getMeasuredWidth() / 2 + mMapView.getLeft();
            mSearchBar.layout(searchbarLeft, searchbarTop,
                    searchbarLeft + mSearchBar.getMeasuredWidth(), searchbarTop + mSearchBar.getMeasuredHeight());
            int searchAgainButtonTop = mSearchBar.getBottom();
            int searchAgainButtonLeft = searchbarLeft + ((mSearchBar.getMeasuredWidth() / 2) - (mSearchAgainButton.getMeasuredWidth() / 2));
            mSearchAgainButton.layout(searchAgainButtonLeft, searchAgainButtonTop,
                    searchAgainButtonLeft + mSearchAgainButton.getMeasuredWidth(), searchAgainButtonTop + mSearchAgainButton.getMeasuredHeight());


        } else {
            // Portrait: the map at the top, the list below it, and the search bar and search-again
            // button centred over the top of the map.
            int mapLeft = 0;
            int mapTop = 0;
            mMapView.layout(mapLeft, mapTop, mapLeft + mMapView.getMeasuredWidth(), mapTop + mMapView.getMeasuredHeight());
            int listLeft = mMapView.getLeft();
            int listTop = mMapView.getBottom();
            mListView.layout(listLeft, listTop, listLeft + mListView.getMeasuredWidth(), listTop + mListView.getMeasuredHeight());
            int searchbarPaddingY = UIProperties.dipToPix(DIP_SEARCHBAR_PADDING);
            int searchbarTop = mMapView.getTop() + searchbarPaddingY;
            int searchbarLeft = mMapView.getMeasuredWidth() / 2 - mSearchBar.getMeasuredWidth() / 2;
            mSearchBar.layout(searchbarLeft, searchbarTop,
                    searchbarLeft + mSearchBar.getMeasuredWidth(), searchbarTop + mSearchBar.getMeasuredHeight());
            int searchAgainButtonTop = mSearchBar.getBottom();
            int searchAgainButtonLeft = searchbarLeft + ((mSearchBar.getMeasuredWidth() / 2) - (mSearchAgainButton.getMeasuredWidth() / 2));
            mSearchAgainButton.layout(searchAgainButtonLeft, searchAgainButtonTop,
                    searchAgainButtonLeft + mSearchAgainButton.getMeasuredWidth(), searchAgainButtonTop + mSearchAgainButton.getMeasuredHeight());

        }
        // The fade layer covers the whole view and the wait view is centred in it.
        mWaitFadeLayer.layout(l, t, r, b);
        mViewPleaseWait.layout(getMeasuredWidth() / 2 - mViewPleaseWait.getMeasuredWidth() / 2,
                getMeasuredHeight() / 2 - mViewPleaseWait.getMeasuredHeight() / 2,
                getMeasuredWidth() / 2 + mViewPleaseWait.getMeasuredWidth() / 2,
                getMeasuredHeight() / 2 + mViewPleaseWait.getMeasuredHeight() / 2);

    }

    private void closeKeyboard(View view) {
        // Uses the search bar's window token, so the keyboard closes only while that view is
        // attached.
        UtilsAndroid.closeKeyboard(getContext(), view.getWindowToken());
    }

    private void openKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the keyboard even without a touch on the field, as datasetInvalidated
        // needs when a search finds no results.
        inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_FORCED);

    }

    /**
     * Returns whatever closing the sheet reports, or false when no bottom sheet was given.
     */
    public boolean closeExtraView() {
        if (mExtraBottomView != null) {
            return mExtraBottomView.closeView();
        }
        return false;
    }

    /**
     * Links one map marker to the store it represents; both are fixed at construction.
     */
    private static class MarkerLocation {
        private final StoreLocation mLocation;
        private final Marker mMarker;

        public MarkerLocation(Marker marker, StoreLocation loc) {
            mLocation = loc;
            mMarker = marker;
        }

        public Marker getMarker() {
            return mMarker;
        }

        public StoreLocation getLocation() {
            return mLocation;
        }
    }

    /**
     * Headless fragment that forwards start, resume, pause, stop and low-memory calls to the
     * MapView. Its destroy callbacks drop the MapView through setDelegate(null), which destroys it
     * once; later calls find the field null and do nothing.
     */
    public static class DelegateFragment extends Fragment {

        protected MapView mDelegate;


        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LoggerFactory.getLogger(getClass()).info("Hello from MapViewFragment!");


        }

        @Override
        public void onStart() {
            super.onStart();
            if (mDelegate != null) {
                mDelegate.onStart();
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            if (mDelegate != null) {
                mDelegate.onResume();
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            if (mDelegate != null) {
                mDelegate.onPause();
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            if (mDelegate != null) {
                mDelegate.onStop();
            }
        }

        @Override
        public void onDetach() {
            // onDetach, onDestroyView and onDestroy all clear the delegate; the first one to run
            // destroys the MapView.
            super.onDetach();
            setDelegate(null);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            setDelegate(null);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            setDelegate(null);
        }

        /**
         * Destroys the current MapView before switching to the new one; passing null just ends
         * forwarding.
         */
        public void setDelegate(MapView delegate) {
            if (mDelegate != null) {
                mDelegate.onDestroy();
            }
            mDelegate = delegate;
        }

        @Override
        public void onLowMemory() {
            super.onLowMemory();
            if (mDelegate != null) {
                mDelegate.onLowMemory();
            }
        }

    }
}
