/*
 * Common contract for the map-based and list-based store finders: callers get the view to embed,
 * start searches, and receive the chosen store through a callback or by polling.
 */
package de.brilaro.cewe.applib.core.ui.task.locfinder;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import de.brilaro.cewe.xtci.model.StoreLocation;

import java.util.List;

import javax.annotation.Nullable;

import std.Optional;
import std.Procedure;

public interface LocationFinder {
	void search(LocationQuery query);

	View getView();

	/**
	 * Returns an empty Optional when no store is selected.
	 */
	Optional<StoreLocation> getSelectedStore();

	void setOnStoreChosenCallback(@Nullable Procedure<Optional<StoreLocation>> storeChosenCallback);

	void setOptions(LocationFinderFactory.FinderOptions... options);

	void hideWait();

	void selectLocation(LatLng locationLatLng);


	void destroy();

	LatLng getLastSelectedPlaceId();

	void setCustomStoreLocations(List<StoreLocation> pseudoLocations);

	boolean closeExtraView();
}
