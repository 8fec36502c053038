/*
 * Contract for buses named by id, where calling a method on a published proxy fans the call out to
 * every subscriber. Subscriptions hold instances weakly and return an id for later removal.
 */
package de.brilaro.core.mbus;

/**
 * Buses by id: calls on the published proxy of the contract reach every subscriber.
 */
public interface BroadcastingMessageBus {

    <E> E publish(String busId, Class<E> contract);

    /**
     * Subscribes the instance (referenced weakly).
     *
     * @return the id for {@link #unsubscribe(long)}
     */
    <E> long subscribeWeakly(String busId, Class<E> contract, E instance);

    /**
     * Takes the id returned when subscribing.
     */
    boolean unsubscribe(long subscriptionId);
}
