/*
 * Wraps the online_transfer_method entries as a list of OnlineTransferMethod, in the same shape as
 * CreditCards and LoyaltyPartners; the list is null until set and is returned without copying.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;
import java.util.ArrayList;
import java.util.List;

@Root(name = "online_transfer_methods")
public class OnlineTransferMethods implements java.io.Serializable {

    @ElementList(entry = "online_transfer_method", order = 1)
    protected List<OnlineTransferMethod> onlineTransferMethods;


    public List<OnlineTransferMethod> getOnlineTransferMethods() {
        return onlineTransferMethods;
    }

    public void setOnlineTransferMethods(List<OnlineTransferMethod> onlineTransferMethods) {
        this.onlineTransferMethods = onlineTransferMethods;
    }

}
