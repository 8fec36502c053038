/*
 * Immutable value for the checkout overview: the location, its address already flattened into one
 * line by the caller, and two flags the caller decides. Nothing is derived or checked here.
 * ModelStore has the same shape for store pickup.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview;

import de.brilaro.cewe.xtci.model.StoreLocation;

/**
 * The pickup point a parcel service delivers to, as a one-line address for the checkout overview.
 */
public class ModelPickupPoint {
	private final StoreLocation location;
	private final String flatAddress;
	private final boolean modifiable;
	private final boolean valid;

	public ModelPickupPoint(StoreLocation location, String flatAddress, boolean modifiable, boolean valid) {
		this.location = location;
		this.flatAddress = flatAddress;
		this.modifiable = modifiable;
		this.valid = valid;
	}

	public StoreLocation getLocation() {
		return location;
	}

	public String getFlatAddress() {
		return flatAddress;
	}

	public boolean isModifiable() {
		return modifiable;
	}

	public boolean isValid() {
		return valid;
	}
}
