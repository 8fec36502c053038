/*
 * Helpers that turn order data from the remote order service into display values: a date, a status
 * icon and label, a combined id and position text. getXtciOrder connects the service if needed and
 * fetches one order by id.
 */
package de.brilaro.cewe.applib.core.ui.task.order_status.util

import android.content.Context

import de.brilaro.cewe.applib.core.AbsApplicationCewe
import de.brilaro.cewe.applib.core.R
import de.brilaro.cewe.xtci.CodeException
import de.brilaro.cewe.xtci.EntityNotFoundException
import de.brilaro.cewe.xtci.model.order_info.OrderInfoList
import de.brilaro.core.concurrent.Interrupt
import de.brilaro.dsError.UtilDSError

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

import kotlin.text.Regex

import std.annotations.NotInMain

/**
 * Matches six digits, a hyphen, then six digits, such as 123456-654321, capturing each half as a
 * group.
 */
val ORDER_ID_PATTERN = Regex("^([0-9]{6})-([0-9]{6})$")

fun OrderInfoList.Order.getFormattedDate(): String {
    // The timestamp has no zone, so it is read in the device's default zone. It is then shown in
    // the device locale's short date form. Text in another form makes parse throw ParseException.
    val date = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(this.timestamp)
    return DateFormat.getDateInstance(DateFormat.SHORT).format(date)
}

/**
 * valueOf throws IllegalArgumentException for any status with no OrderStatusRes constant.
 */
fun OrderInfoList.Order.getStatusImageRes() = OrderStatusRes.valueOf(status).drawableRes

fun OrderInfoList.Order.getStatusTextRes() = OrderStatusRes.valueOf(status).textRes

val OrderInfoList.Order.combinedOrderId: String
    get() {
        return "$customer_id-$lab_order_id"
    }

fun OrderInfoList.Position.getDescription(context: Context): String {
    // Falls back to the unknown-article text plus art_id when the title is null, empty or
    // whitespace.
    return title?.takeUnless { it.isBlank() }
            ?: "${context.getString(R.string.order_status_error_unknown_article_number)}: $art_id"
}

@NotInMain
@Throws(CodeException::class, InterruptedException::class, EntityNotFoundException::class)
fun getXtciOrder(context: Context, orderId: String): OrderInfoList.Order {
    val orderList = UtilDSError.handleErrors(context, Interrupt.ExceptionalCallable {
        val xtciService = AbsApplicationCewe.getMXtciService(context).xtci
        // Connects only on demand, so repeated calls reuse an open connection.
        if (!xtciService.isConnected) {
            xtciService.connect()
        }
        val orderList = xtciService.getOrderInfo(orderId)
        orderList
    }) as OrderInfoList
    // Only the first order is used; an empty result throws EntityNotFoundException.
    return orderList.orders.firstOrNull() ?: throw EntityNotFoundException("missing order")
}
