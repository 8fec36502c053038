/*
 * Contract for a service lookup keyed by id. Instances are registered weakly, and callers reach
 * them through a proxy of the contract type.
 */
package de.brilaro.core.mbus;

/**
 * Services looked up by id: callers get a proxy of the contract which forwards to the registered instance.
 */
public interface MessageBus {

    /**
     * Registers the instance for the id; it is referenced weakly.
     */
    <E> void registerServiceWeakly(String serviceId, Class<E> contract, E instance);

    /**
     * Removes the registration for this id.
     */
    void unregisterService(String serviceId);

    <E> E getService(String serviceId, Class<E> contract);
}
