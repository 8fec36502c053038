/*
 * Reports whether a cart state's delivery type, read from its settings, is ON_SITE.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress;

import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CartState;
import de.brilaro.cewe.xtci.enums.DeliveryType;

public class UtilCheckout
{
    public static boolean isDfmCart(CartState cartState)
    {
        return cartState.getSettings().getDeliveryType() == DeliveryType.ON_SITE;
    }
}
