/*
 * Turns query rows into maps keyed by column name, turns such a map into a Geolocation, and copies
 * a stream into a file. toList reads every row through toMap, and toLocation then reads one
 * resulting map.
 */
package de.obberix.calvin

import android.database.Cursor
import android.database.Cursor.FIELD_TYPE_BLOB
import android.database.Cursor.FIELD_TYPE_FLOAT
import android.database.Cursor.FIELD_TYPE_INTEGER
import android.database.Cursor.FIELD_TYPE_NULL
import android.database.Cursor.FIELD_TYPE_STRING
import de.obberix.calvin.clustering.data.Geolocation
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

/**
 * Latitude, longitude and name use hard casts, so a missing key or a different type throws; the
 * four other names become null instead.
 */
internal fun Map<String, Any?>.toLocation(): Geolocation {
    return Geolocation(
        this["latitude"] as Double,
        this["longitude"] as Double,
        this["name"] as String,
        this["name_admin_2"] as? String,
        this["name_admin_4"] as? String,
        this["regions_name"] as? String,
        this["islands_name"] as? String
    )
}

internal fun InputStream.copyTo(file: File) = use { FileOutputStream(file).use { out -> copyTo(out) } }

/**
 * Closes the cursor when done; an empty cursor yields an empty list.
 */
internal fun Cursor.toList(): List<Map<String, Any?>> = use {
    val list = ArrayList<Map<String, Any?>>(this.count)
    moveToFirst()
    while (!isAfterLast) {
        list.add(toMap())
        moveToNext()
    }
    list
}

/**
 * Floats come back as Double and integers as Long, which is what toLocation's casts expect.
 */
private fun Cursor.getColumnValue(index: Int) = when (this.getType(index)) {
    FIELD_TYPE_FLOAT -> getDouble(index)
    FIELD_TYPE_INTEGER -> getLong(index)
    FIELD_TYPE_NULL -> null
    FIELD_TYPE_BLOB -> getBlob(index)
    FIELD_TYPE_STRING -> getString(index)
    else -> null
}

internal fun Cursor.toMap(): Map<String, Any?> =
    (0 until this.columnCount).associateTo(HashMap(this.columnCount)) {
        this.getColumnName(it) to getColumnValue(it)
    }
