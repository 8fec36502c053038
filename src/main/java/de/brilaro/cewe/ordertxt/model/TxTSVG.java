package de.brilaro.cewe.ordertxt.model;

/**
 * A vector graphic placed on a page.
 */
public class TxTSVG extends TxTObject {
}
