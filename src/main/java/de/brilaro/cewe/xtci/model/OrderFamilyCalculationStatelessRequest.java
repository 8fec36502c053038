/*
 * Request for an order family calculation that extends OrderFamilyCalculationRequest with one
 * client element at order 30, ranked among the inherited elements.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "orderfamilycalculationstateless_request")
public class OrderFamilyCalculationStatelessRequest extends OrderFamilyCalculationRequest implements java.io.Serializable {

    @Element(name = "client", order = 30)
    protected ClientRequest client;

    public OrderFamilyCalculationStatelessRequest() {
    }

    /**
     * Copies the base request through the superclass constructor; client is not taken from
     * anywhere and stays null until setClient is called.
     */
    public OrderFamilyCalculationStatelessRequest(OrderFamilyCalculationRequest request) {
        super(request);
    }

    public ClientRequest getClient() {
        return client;
    }

    public void setClient(ClientRequest client) {
        this.client = client;
    }

}
