/*
 * Holds one raw ListenableFuture reference that can be replaced after creation. The no-argument
 * constructor leaves it null until set is called.
 */
package de.brilaro.cewe.applib.core;

import de.brilaro.core.concurrent.ListenableFuture;

/**
 * Mutable holder for a ListenableFuture.
 */
public class RefListenableFuture {
    private ListenableFuture value;

    public RefListenableFuture() {
    }

    public RefListenableFuture(ListenableFuture value) {
        this.value = value;
    }

    public void set(ListenableFuture value) {
        this.value = value;
    }

    public ListenableFuture get() {
        return value;
    }
}
