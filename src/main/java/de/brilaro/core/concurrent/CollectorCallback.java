/*
 * Callback that receives, on each delivery, every item collected so far and just the newly added
 * ones.
 */
package de.brilaro.core.concurrent;

import java.util.List;

/**
 * Receives the items collected so far and the ones just added, as they are found.
 */
public interface CollectorCallback<T> {

    void onSupplied(List<T> all, List<T> delta);
}
