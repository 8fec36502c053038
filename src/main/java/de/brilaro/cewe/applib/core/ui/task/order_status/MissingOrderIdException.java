/*
 * Checked exception with a fixed message, raised when an order status is requested without any
 * order id.
 */
package de.brilaro.cewe.applib.core.ui.task.order_status;

/**
 * An order status was asked for without an order id.
 */
public class MissingOrderIdException extends Exception {

    public MissingOrderIdException() {
        super("no order id given");
    }
}
