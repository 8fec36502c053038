package de.brilaro.cewe.printcreative;

/**
 * Marker interface for the abstraction object to create an OrderTxT out of a Printcreative WDYPPM project.
 */
public interface PrintCreativeOrderModel {
}
