/*
 * Outgoing path for framed mux packages from connections.
 */
package de.brilaro.cewe.applib.print.ui.task.dfm_order.cabletransfer.aoa;

interface UsbMuxMessageSender {
    void send(byte[] data);
}
