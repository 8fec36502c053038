/*
 * Immutable holder for one checkout address, its single-line text, and flags saying whether it may
 * be edited and whether it is valid. The flat text is always kept as a Task, so callers read it
 * the same way whether it is already known or computed later.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview;

import de.brilaro.cewe.xtci.model.Address;

import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;

public class ModelAddress {
    private final Address address;
    private final Task<String> flatAddress;
    private final boolean modifiable;
    private final boolean valid;

    public ModelAddress(Address address, String flatAddress, boolean modifiable, boolean valid) {
        this.address = address;
        // Wraps an already known string in a task, created with Exec.inMain(), that yields it as
        // Result.ok.
        this.flatAddress = Task.create(Exec.inMain(), () -> Result.ok(flatAddress));
        this.modifiable = modifiable;
        this.valid = valid;
    }

    public ModelAddress(Address address, Task<String> flatAddress, boolean modifiable, boolean valid) {
        this.address = address;
        this.flatAddress = flatAddress;
        this.modifiable = modifiable;
        this.valid = valid;
    }

    public Task<String> getFlatAddress() {
        return flatAddress;
    }

    public Address getAddress() {
        return address;
    }

    public boolean isModifiable() {
        return modifiable;
    }

    public boolean isValid() {
        return valid;
    }
}
