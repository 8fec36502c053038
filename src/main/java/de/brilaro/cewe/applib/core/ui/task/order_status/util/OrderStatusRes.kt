/*
 * Maps each order status name to the icon and label shown for it. Lookups go through valueOf, so
 * constant names must match the status strings exactly.
 */
package de.brilaro.cewe.applib.core.ui.task.order_status.util

import de.brilaro.cewe.applib.core.R

internal enum class OrderStatusRes(val drawableRes: Int, val textRes: Int) {
    SUBMITTED(R.drawable.ic_orderstatus_uploaded, R.string.order_status_uploaded),
    TRANSFERRED(R.drawable.ic_orderstatus_inprogress, R.string.order_status_processing),
    CANCELLED(R.drawable.ic_orderstatus_query, R.string.order_status_dropped),
    SHIPPED(R.drawable.ic_orderstatus_shipped, R.string.order_status_shipped),
    DELIVERED(R.drawable.ic_orderstatus_store, R.string.order_status_store),
    PICKED_UP(R.drawable.ic_orderstatus_ok, R.string.order_status_ok);
}
