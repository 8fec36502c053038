/*
 * Builds a store-locator view backed by a Google map. The builder collects settings, and create()
 * hands them to a private CoordinatorLayout container that implements LocationFinder. The
 * container builds one ViewLocationFinderGoogleMap child, keeps a weak reference to it and
 * forwards each interface call to it. Query, custom locations and options are stored on the
 * container as well as forwarded, so onCreateView can pass them on to a newly built child.
 */
package de.brilaro.cewe.applib.core.ui.task.locfinder;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.utils.Compat;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.core.log.Log;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import std.Optional;
import std.Procedure;
import std.concurrent.Exec;

public final class BuilderLocationFinderGoogleMap {

	private Context mContext;
	private int mTextResForSelection = R.string.locfinder_select_shop;
	@Nullable
	private Locale mLocale;
	private boolean mFilterLocale;
	@Nullable
	private AbsExtraBottomView mExtraBottomView;
	private Runnable mOnNoStoresFoundCallback;

	public BuilderLocationFinderGoogleMap(Context context) {
		mContext = context;
	}

	public BuilderLocationFinderGoogleMap setLocale(Locale locale) {
		mLocale = locale;
		return this;
	}

	public BuilderLocationFinderGoogleMap setRestrictToPartnerCountry(boolean filterLocale) {
		mFilterLocale = filterLocale;
		return this;
	}

	public BuilderLocationFinderGoogleMap setTextResForSelection(int textResForSelection) {
		mTextResForSelection = textResForSelection;
		return this;
	}

	public BuilderLocationFinderGoogleMap setExtraBottomView(AbsExtraBottomView view) {
		mExtraBottomView = view;
		return this;
	}

	public BuilderLocationFinderGoogleMap setOnNoStoresFoundCallback(Runnable runnable) {
		mOnNoStoresFoundCallback = runnable;
		return this;
	}

	/**
	 * Locale, text resource and extra view are passed as arguments, but the filter flag and the
	 * no-stores callback are read from the builder's fields during container setup, so setter
	 * calls after create() do not reach the finder already made.
	 */
	public LocationFinder create() {
		return new ContainerLocationFinderGoogleMap(mContext, mLocale, mTextResForSelection, mExtraBottomView);
	}

	private class ContainerLocationFinderGoogleMap extends CoordinatorLayout implements LocationFinder {

		@Nullable
		private List<StoreLocation> mPseudoLocations;
		@Nullable
		private LocationFinderFactory.FinderOptions[] mOptions;
		@Nullable
		private Procedure<Optional<StoreLocation>> mStoreChosenCallback;
		@Nullable
		private LocationQuery mQuery;
		/**
		 * Starts out holding null, so forwarding calls made before setup find no child and do
		 * nothing. The child itself stays alive because addView puts it in this layout.
		 */
		private WeakReference<ViewLocationFinderGoogleMap> mFinder = new WeakReference<>(null);

		public ContainerLocationFinderGoogleMap(Context context, Locale locale, int resIdForAcceptBtn, AbsExtraBottomView absExtraBottomView) {
			super(context);
			onCreateView(locale, resIdForAcceptBtn, absExtraBottomView);
		}

		public void onCreateView(Locale locale, int resIdForAcceptBtn, AbsExtraBottomView absExtraBottomView) {
			// All setup and searching must run on the main thread because they create and change
			// views.
			Exec.assertMainThread();

			// A non-zero result is only logged, and setup carries on with the map regardless.
			final int res = MapsInitializer.initialize(getContext().getApplicationContext());
			if(res!=0){
				Log.e(getClass(),String.format("initialize returned %d, keenly going on...",res));
			}

			MapView mapView = new MapView(getContext());
			MapView viewPlacessearch = mapView;
			// A MapView draws only after its lifecycle methods are called. An empty Bundle means
			// no saved state, and resuming at once makes the map show right away.
			mapView.onCreate(new Bundle());
			mapView.onResume();

			setId(Compat.generateViewId());


			// The lambda reads mStoreChosenCallback only when a store is chosen, so a callback set
			// after construction still takes effect, and a null callback is skipped.
			ViewLocationFinderGoogleMap foundShopItemV2 = new ViewLocationFinderGoogleMap(getContext(), mapView, viewPlacessearch, locale, optionalStoreLocation -> {
				final Procedure<Optional<StoreLocation>> cb = mStoreChosenCallback;
				if (cb != null) {
					cb.apply(optionalStoreLocation);
				}
			}, resIdForAcceptBtn, absExtraBottomView, mFilterLocale, mOnNoStoresFoundCallback);
			mFinder = new WeakReference<>(foundShopItemV2);

			// When called from the constructor these fields are still null, so the stored values
			// are replayed only if onCreateView runs again later.
			if (mQuery != null) {
				foundShopItemV2.search(mQuery);
			}
			if (mPseudoLocations != null) {
				foundShopItemV2.setCustomStoreLocations(mPseudoLocations);
			}
			if (mOptions != null) {
				foundShopItemV2.setOptions(mOptions);
			}

			addView(foundShopItemV2);

		}

		@Override
		public void search(LocationQuery query) {
			Exec.assertMainThread();
			// The query is kept even without a child, so the next onCreateView can run it again.
			mQuery = query;
			final ViewLocationFinderGoogleMap finder = mFinder.get();
			if (finder != null) {
				finder.search(query);
			}
		}

		@Override
		public View getView() {
			return this;
		}

		@Override
		public Optional<StoreLocation> getSelectedStore() {
			final ViewLocationFinderGoogleMap finder = mFinder.get();
			if (finder != null) {
				return finder.getSelectedStore();
			} else {
				return Optional.none();
			}
		}

		@Override
		public void setOnStoreChosenCallback(@Nullable Procedure<Optional<StoreLocation>> storeChosenCallback) {
			mStoreChosenCallback = storeChosenCallback;
		}


		@Override
		public void setOptions(LocationFinderFactory.FinderOptions... options) {
			mOptions = options;
			final ViewLocationFinderGoogleMap finder = mFinder.get();
			if (finder != null) {
				finder.setOptions(options);
			}
		}

		@Override
		public void hideWait() {
			final ViewLocationFinderGoogleMap finder = mFinder.get();
			if (finder != null) {
				finder.hideWait();
			}
		}

		@Override
		public void destroy() {
			final ViewLocationFinderGoogleMap finder = mFinder.get();
			if (finder != null) {
				finder.destroy();
			}

		}

		@Override
		public LatLng getLastSelectedPlaceId() {
			ViewLocationFinderGoogleMap finderGoogleMap = mFinder.get();
			try {
				// If the weak reference is empty, the call throws a NullPointerException, which is
				// caught here, so the method returns null.
				return finderGoogleMap.getCustomPickedCoordinates();
			}catch (Exception e){
				e.printStackTrace();
				return null;
			}

		}

		@Override
		public void setCustomStoreLocations(List<StoreLocation> pseudoLocations) {
			final ViewLocationFinderGoogleMap finder = mFinder.get();
			// The list is stored before forwarding, so it is replayed on the next onCreateView
			// even when no child exists yet.
			mPseudoLocations = pseudoLocations;
			if (finder != null) {
				finder.setCustomStoreLocations(pseudoLocations);
			}
		}

		@Override
		public boolean closeExtraView() {
			return mFinder.get().closeExtraView();
		}

		@Override
		public void selectLocation(LatLng locationLatLng) {
			final ViewLocationFinderGoogleMap finder = mFinder.get();
			if (finder != null) {
				finder.selectLocation(locationLatLng);
			}
		}
	}

}
