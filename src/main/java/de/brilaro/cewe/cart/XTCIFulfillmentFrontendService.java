package de.brilaro.cewe.cart;

import de.brilaro.cewe.project.DTOrderInformation;
import de.brilaro.cewe.xtci.enums.SessionEndReason;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The user interface side of an order run: it is told the progress and the outcome, runs the
 * payment page and answers the questions of the run (retry, duplicate order, end reason). Looked
 * up on the message bus by {@link XTCIFulfillmentProcessor}.
 */
public interface XTCIFulfillmentFrontendService {
    void onProgress(XTCIFulfillmentProcessor.FulfillmentProgress progress);

    void notifyProduced(XTCIFulfillmentProcessor.ProducerProgress progress);

    void notifyProducedArea(XTCIFulfillmentProcessor.AreaProducerProgress progress);

    void notifyOrders(List<String> orderIds);

    void onPurchaseComplete(XTCIFulfillmentProcessor.PurchaseResult result,
                            Map<DTOrderInformation.CWOrderInfomation, Set<String>> orderedProjectIds, String orderId);

    void onPurchaseCanceled(String orderId, boolean orderFailed, Throwable t);

    ProviderResponse executeFormbasedPayment(XTCIFulfillmentProcessor.PurchaseFormPaymentContext context);

    void signalCancellationNoLongerPossible();

    /**
     * Whether the order should be sent again without the duplicate check after the server
     * reported a duplicate.
     */
    boolean disableDuplicateCheck(Throwable throwable);

    boolean retryAgain(Throwable throwable);

    SessionEndReason getSessionEndReason();
}
