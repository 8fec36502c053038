/*
 * Keeps the id of the last successful order in one file in the app's private files directory, so
 * it survives restarts. The writer replaces the content with a single id, and the reader returns
 * the file's last line, or null before any write.
 */
package de.brilaro.cewe.applib.core.ui.task.order_status.util

import android.content.Context

import java.io.File
import java.io.IOException

class LastOrderFile {

    companion object {

        private var LAST_SUCCESSFULL_ORDER = "successfulorders"

        /**
         * if file exists -> provide last from list
         */
        @JvmStatic
        fun getLastOrderFromFile(context: Context): String? {
            val properties = File(context.filesDir, LAST_SUCCESSFULL_ORDER)
            val result = if (properties.exists()) properties.readLines().last() else null
            return result
        }

        /**
         * replaces the file content with the given order id
         */
        @JvmStatic
        @Throws(IOException::class)
        fun writeSuccessfulOrderToFile(context: Context, order_id: String) {
            val file = File(context.filesDir, LAST_SUCCESSFULL_ORDER)
            // Overwrites rather than appends, so the file holds one id and its last line is that
            // id.
            file.writeText(order_id)
        }
    }

}
