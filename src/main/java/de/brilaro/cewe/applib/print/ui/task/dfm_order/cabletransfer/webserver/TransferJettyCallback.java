/*
 * Progress events from the order servlet: transfer started, order file received, running image
 * count, transfer ended.
 */
package de.brilaro.cewe.applib.print.ui.task.dfm_order.cabletransfer.webserver;

import de.brilaro.cewe.applib.print.ui.task.dfm_order.model.DfmOrder;

public interface TransferJettyCallback {

    void onOrderReceived(DfmOrder order);

    void transferStarted();

    void imageTransferred(int numImagesTransferred);

    void transferEnded();
}
