package de.obberix.calvin.clustering.data

import de.obberix.calvin.clustering.haversine

/**
 * A place on earth in degrees (WGS84): latitude first, then longitude.
 */
data class Coordinate(val lat: Double, val lon: Double) {
    /**
     * Great-circle distance to the other coordinate, in the unit of the top-level haversine.
     */
    fun haversine(other: Coordinate): Double = haversine(this, other)
}

/**
 * The coordinate as a point of two axes, latitude then longitude (the order the k-d tree and the
 * DBSCAN clusterer use).
 */
fun Coordinate.toPoint(): DoubleArray = doubleArrayOf(lat, lon)
