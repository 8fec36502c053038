/*
 * Builds a store-locator view that shows stores as a simple list. The builder collects settings,
 * and create() hands them to a private CoordinatorLayout container that implements LocationFinder
 * by wrapping one ViewLocationFinderSimpleList child. Only search, getSelectedStore, the
 * chosen-store callback and closeExtraView reach the child. Options, waiting, destroy, custom
 * locations and location selection do nothing here.
 */
package de.brilaro.cewe.applib.core.ui.task.locfinder;

import android.content.Context;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.gms.maps.model.LatLng;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.xtci.model.StoreLocation;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import std.Optional;
import std.Procedure;
import std.concurrent.Exec;

public class BuilderLocationFinderSimpleList {

	private Context mContext;
	private int mTextResForSelection = R.string.locfinder_select_shop;
	@Nullable
	private Locale mLocale;
	private boolean mFilterLocale;
	@Nullable
	private AbsExtraBottomView mExtraBottomView;
	private Runnable mOnNoStoresFoundCallback;

	public BuilderLocationFinderSimpleList(Context context) {
		mContext = context;
	}

	public BuilderLocationFinderSimpleList setLocale(Locale locale) {
		mLocale = locale;
		return this;
	}

	public BuilderLocationFinderSimpleList setRestrictToPartnerCountry(boolean filterLocale) {
		mFilterLocale = filterLocale;
		return this;
	}

	public BuilderLocationFinderSimpleList setTextResForSelection(int textResForSelection) {
		mTextResForSelection = textResForSelection;
		return this;
	}

	public BuilderLocationFinderSimpleList setExtraBottomView(AbsExtraBottomView view) {
		mExtraBottomView = view;
		return this;
	}

	public BuilderLocationFinderSimpleList setOnNoStoresFoundCallback(Runnable runnable) {
		mOnNoStoresFoundCallback = runnable;
		return this;
	}

	/**
	 * The filter flag and the no-stores callback are read from the builder's fields while the
	 * container is being set up, so setter calls after create() have no effect on it.
	 */
	public LocationFinder create() {
		return new ContainerLocationFinderSimpleList(mContext, mLocale, mTextResForSelection, mExtraBottomView);
	}

	private class ContainerLocationFinderSimpleList extends CoordinatorLayout implements LocationFinder {

		@Nullable
		private Procedure<Optional<StoreLocation>> mStoreChosenCallback;
		@Nullable
		private LocationQuery mQuery;
		/**
		 * The list child stays alive through addView. This reference only lets calls reach it, and
		 * it holds null until onCreateView has run.
		 */
		private WeakReference<ViewLocationFinderSimpleList> mFinder = new WeakReference<>(null);

		public ContainerLocationFinderSimpleList(Context context, Locale locale, int resIdForAcceptBtn, AbsExtraBottomView absExtraBottomView) {
			super(context);
			onCreateView(locale, resIdForAcceptBtn, absExtraBottomView);
		}

		public void onCreateView(Locale locale, int resIdForAcceptBtn, AbsExtraBottomView absExtraBottomView) {
			Exec.assertMainThread();
			// Note the argument order: the no-stores callback comes before the filter flag here,
			// the reverse of the map variant. The lambda looks up the current callback each time a
			// store is chosen.
			ViewLocationFinderSimpleList foundShopItemV2 = new ViewLocationFinderSimpleList(getContext(), locale, optionalStoreLocation -> {
				final Procedure<Optional<StoreLocation>> cb = mStoreChosenCallback;
				if (cb != null) {
					cb.apply(optionalStoreLocation);
				}
			}, resIdForAcceptBtn, absExtraBottomView, mOnNoStoresFoundCallback,mFilterLocale);
			mFinder = new WeakReference<>(foundShopItemV2);

			// From the constructor mQuery is still null, so a search is replayed only if
			// onCreateView is called again.
			if (mQuery != null) {
				foundShopItemV2.search(mQuery);
			}

			addView(foundShopItemV2);

		}

		@Override
		public void search(LocationQuery query) {
			Exec.assertMainThread();
			// The query is saved first, so a child built later can run the last search again.
			mQuery = query;
			final ViewLocationFinderSimpleList finder = mFinder.get();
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
			final ViewLocationFinderSimpleList finder = mFinder.get();
			if (finder != null) {
				return finder.getSelectedStore();
			} else {
				// Before a child exists, the result is an empty Optional rather than null.
				return Optional.none();
			}
		}

		@Override
		public void setOnStoreChosenCallback(@Nullable Procedure<Optional<StoreLocation>> storeChosenCallback) {
			mStoreChosenCallback = storeChosenCallback;
		}


		@Override
		public void setOptions(LocationFinderFactory.FinderOptions... options) {
		}

		@Override
		public void hideWait() {
		}

		@Override
		public void destroy() {

		}

		@Override
		public LatLng getLastSelectedPlaceId() {
			// The list variant has no picked coordinates, so the result is always null.
			return null;
		}

		@Override
		public void setCustomStoreLocations(List<StoreLocation> pseudoLocations) {
		}

		@Override
		public boolean closeExtraView() {
			return mFinder.get().closeExtraView();
		}

		@Override
		public void selectLocation(LatLng locationLatLng) {
		}
	}

}
