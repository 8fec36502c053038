/*
 * Begins creating an entry by name, returning a transaction, or null when impossible.
 */
package de.brilaro.vfs;

/**
 * Creation of an entry whose content is supplied later.
 */
public interface OperationDeferredCreation {
    /**
     * null when the container cannot create the entry.
     */
    CreateTransaction prepareCreation(String name);

    interface CreateTransaction {
    }
}
