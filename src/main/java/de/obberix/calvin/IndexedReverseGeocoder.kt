/*
 * Answers nearest-place lookups from an in-memory k-d tree built over every place row in the
 * database that DefaultReverseGeocoder uses. The first search builds the lazy tree, which calls
 * init to load all rows into points and then indexes their latitude/longitude pairs. Each lookup
 * maps the tree's nearest point back to its Geolocation by comparing the arrays exactly.
 */
package de.obberix.calvin

import android.content.Context
import de.obberix.calvin.clustering.ReverseGeocoder
import de.obberix.calvin.clustering.data.Coordinate
import de.obberix.calvin.clustering.data.Geolocation
import de.obberix.calvin.clustering.data.toPoint

class IndexedReverseGeocoder(context: Context) : ReverseGeocoder {

    private val sqliteHelper = SQLiteAssetHelper(context, DefaultReverseGeocoder.DATABASE_NAME, DefaultReverseGeocoder.DATABASE_VERSION)

    /**
     * Only init assigns this, and init runs inside the kdTree initializer, so kdTree must be
     * touched before points is read.
     */
    private lateinit var points: Array<Geolocation>

    private val kdTree by lazy {
        init()
        KdTree(pts = points.map { doubleArrayOf(it.lat, it.lon) }, bounds = DEFAULT_BOUNDING_BOX)
    }

    override fun search(vararg coordinates: Coordinate): List<Geolocation> {
        return coordinates.map { coordinate ->
            val (nearest, _, _) = kdTree.nearest(coordinate.toPoint())
            points.firstOrNull { doubleArrayOf(it.lat, it.lon).contentEquals(nearest!!) }
                    ?:throw IllegalStateException("Something went wrong")
        }
    }

    private fun init() {
        val queryStmt = """
            SELECT latitude, longitude, domiciles.name,name_admin_2, name_admin_4,
            islands.name as islands_name, regions.name as regions_name
            FROM domiciles
            LEFT JOIN admin_levels ON admin_levels.id = domiciles.id_admin
            LEFT JOIN islands ON islands.id = domiciles.id_island
            LEFT JOIN regions ON regions.id = domiciles.id_region
        """.trimIndent()
        sqliteHelper.readableDatabase.use { db ->
            db.rawQuery(queryStmt, null).use { c ->
                points = c.toList().map { it.toLocation() }.toTypedArray()
            }
        }
    }

    companion object {
        private val DEFAULT_BOUNDING_BOX = HyperRect(min = doubleArrayOf(-90.0, -180.0), max = doubleArrayOf(90.0, 180.0))
    }
}
