/*
 * Immutable value for the store row of the checkout overview. It holds the location, a one-line
 * address built by the caller, and the modifiable and valid flags exactly as passed. No field is
 * checked or derived; ModelPickupPoint is built the same way.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview;

import de.brilaro.cewe.xtci.model.StoreLocation;

/**
 * The store the order is picked up at, as a one-line address for the checkout overview.
 */
public class ModelStore {
	private final StoreLocation location;
	private final String flatAddress;
	private final boolean modifiable;
	private final boolean valid;

	public ModelStore(StoreLocation location, String flatAddress, boolean modifiable, boolean valid) {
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
