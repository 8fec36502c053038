package de.brilaro.cewe.ordertxt.model;

/**
 * A video of a video area (its QR code is on the page), uploaded in splits.
 */
public class TxTVideo extends TxTObject {
}
