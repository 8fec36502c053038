/*
 * Receiver for cart results grouped by delivery: updateDelivery is given a map holding one
 * ModelCart per DeliveryType.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import de.brilaro.cewe.xtci.enums.DeliveryType;

import java.util.Map;

public interface DeliveryUpdatedConsumer {

	void updateDelivery(Map<DeliveryType, ModelCart> deliveryTypeModelCartMap);

}
