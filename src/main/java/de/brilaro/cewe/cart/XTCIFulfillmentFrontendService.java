/*
 * Declares the callbacks through which an order run talks to the user interface. The run reports
 * progress overall, per producer, per area and as order ids. It reports its end either as a
 * completed purchase or as a cancellation. Along the way it hands over the form-based payment step
 * and asks yes/no questions after errors.
 */
package de.brilaro.cewe.cart;

import de.brilaro.core.mbus.meta.BufferedInvocation;
import de.brilaro.core.mbus.meta.SignalInvocation;
import de.brilaro.cewe.project.DTOrderInformation;
import de.brilaro.cewe.xtci.enums.SessionEndReason;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The user interface side of an order run: it is told the progress and the outcome, runs the
 * payment page and answers the questions of the run (retry, duplicate order, end reason). Looked
 * up on the message bus by {@link XTCIFulfillmentProcessor}: the notices are signals, the outcome
 * and the questions wait for the user interface.
 */
public interface XTCIFulfillmentFrontendService {
    @SignalInvocation
    void onProgress(XTCIFulfillmentProcessor.FulfillmentProgress progress);

    @SignalInvocation
    void notifyProduced(XTCIFulfillmentProcessor.ProducerProgress progress);

    @SignalInvocation
    void notifyProducedArea(XTCIFulfillmentProcessor.AreaProducerProgress progress);

    @SignalInvocation
    void notifyOrders(List<String> orderIds);

    /**
     * Completed outcome: the ordered project ids arrive grouped by their order information,
     * together with the id of the order.
     */
    @BufferedInvocation
    void onPurchaseComplete(XTCIFulfillmentProcessor.PurchaseResult result,
                            Map<DTOrderInformation.CWOrderInfomation, Set<String>> orderedProjectIds, String orderId);

    /**
     * Outcome of a run that did not complete; orderFailed and the throwable describe how it ended.
     */
    @BufferedInvocation
    void onPurchaseCanceled(String orderId, boolean orderFailed, Throwable t);

    /**
     * The returned provider response goes back to the processor, so the run cannot go on before
     * the payment page has answered.
     */
    @BufferedInvocation
    ProviderResponse executeFormbasedPayment(XTCIFulfillmentProcessor.PurchaseFormPaymentContext context);

    @SignalInvocation
    void signalCancellationNoLongerPossible();

    /**
     * Whether the order should be sent again without the duplicate check after the server
     * reported a duplicate.
     */
    @BufferedInvocation
    boolean disableDuplicateCheck(Throwable throwable);

    /**
     * Asked with the error of a failed step; the boolean answer tells the run whether to try that
     * step again.
     */
    @BufferedInvocation
    boolean retryAgain(Throwable throwable);

    @BufferedInvocation
    SessionEndReason getSessionEndReason();
}
