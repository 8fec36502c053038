/*
 * Lets order code ask a postcard only for its shipping address.
 */
package de.brilaro.cewe.postcard;

import de.brilaro.cewe.xtci.model.Address;

/**
 * What the order of a postcard needs from the card: the address it is sent to.
 */
public interface PostcardOrderModel {
	Address getShippingAddress();
}
