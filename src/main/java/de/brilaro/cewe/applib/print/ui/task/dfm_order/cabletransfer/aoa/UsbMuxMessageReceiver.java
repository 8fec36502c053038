/*
 * Callback that takes raw chunks from the accessory receive loop.
 */
package de.brilaro.cewe.applib.print.ui.task.dfm_order.cabletransfer.aoa;

interface UsbMuxMessageReceiver {
    /**
     * This method should return true if we want to continue listening (e.g. it was not the last message)
     */
    boolean receive(byte[] data);
}
