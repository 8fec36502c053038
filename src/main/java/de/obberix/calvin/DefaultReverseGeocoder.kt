/*
 * Maps each coordinate to the closest place stored in a bundled SQLite database. search opens one
 * readable database for the whole batch. For each coordinate it calls query with a square window
 * that grows on each pass until a row is found. Matching rows are turned into Geolocation through
 * toMap and toLocation. Null results are dropped, so the returned list can be shorter than the
 * input.
 */
package de.obberix.calvin

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import de.obberix.calvin.clustering.ReverseGeocoder
import de.obberix.calvin.clustering.data.Coordinate
import de.obberix.calvin.clustering.data.Geolocation

class DefaultReverseGeocoder(context: Context) : ReverseGeocoder {

    private val sqliteHelper = SQLiteAssetHelper(context, DATABASE_NAME, DATABASE_VERSION)

    private fun query(lat: Double, lon: Double, eps: Float, database: SQLiteDatabase): Map<String, Any?>? {
        // Distance here is the sum of the absolute latitude and longitude differences, not a
        // geographic distance, and the WHERE box keeps only candidates within eps degrees of the
        // point.
        val queryStmt = """
            SELECT latitude, longitude, domiciles.name,
            (abs(latitude - $lat)  + abs(longitude  - $lon)) AS distance,
            name_admin_2, name_admin_4, islands.name as islands_name, regions.name as regions_name
            FROM domiciles
            LEFT JOIN admin_levels ON admin_levels.id = domiciles.id_admin
            LEFT JOIN islands ON islands.id = domiciles.id_island
            LEFT JOIN regions ON regions.id = domiciles.id_region
            WHERE latitude >= ($lat - $eps) AND latitude <= ($lat + $eps)
            AND longitude >= ($lon - $eps) AND longitude <= ($lon + $eps)
            ORDER by distance
            LIMIT 1
        """.trimIndent()
        database.rawQuery(queryStmt, null).use {
            return if (it.count > 0) {
                it.moveToFirst()
                it.toMap()
            } else null
        }
    }

    override fun search(vararg coordinates: Coordinate): List<Geolocation> = sqliteHelper.readableDatabase.use { database ->
        val result = coordinates.map {
            var map: Map<String, Any?>? = null
            // The window half-width grows as 0.1, 0.2, up to 0.5 degrees. A place 0.15 degrees off
            // in latitude is found on the second pass.
            for (i in (1..5)) {
                if (map != null)
                    break
                map = query(it.lat, it.lon, 0.1f * i, database)
            }
            map?.toLocation()
        }
        result.filterNotNull()
    }

    companion object {
        const val DATABASE_VERSION = 1
        const val DATABASE_NAME = "world_data.sqlite3"
    }
}
