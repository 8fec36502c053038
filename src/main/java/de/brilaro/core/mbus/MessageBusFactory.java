/*
 * Holds one message bus and one broadcasting bus per loaded class. Both are created eagerly when
 * the class is initialized.
 */
package de.brilaro.core.mbus;

import de.brilaro.core.mbus.impl.BMBusImpl;
import de.brilaro.core.mbus.impl.MBusImpl;

/**
 * The process-wide standard buses.
 */
public final class MessageBusFactory {

    /**
     * Every caller gets this same instance, so services registered through it are seen
     * process-wide.
     */
    private static final MessageBus sStandardBus = new MBusImpl();
    private static final BroadcastingMessageBus sStandardBroadcastingBus = new BMBusImpl();

    private MessageBusFactory() {
    }

    public static MessageBus getStandardBus() {
        return sStandardBus;
    }

    public static BroadcastingMessageBus getStandardBroadcastingBus() {
        return sStandardBroadcastingBus;
    }
}
