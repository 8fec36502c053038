/*
 * Geographic and time helpers for clustering: distances on a sphere of radius R, spherical
 * centroids, medians and millisecond conversions. centroidOfMostlyVisitedPlace joins them,
 * clustering coordinates with DBSCAN under the haversine distance and returning the centroid of
 * the largest cluster.
 */
package de.obberix.calvin.clustering

import de.obberix.calvin.clustering.data.Coordinate
import de.obberix.calvin.clustering.data.toPoint
import org.apache.commons.math3.ml.clustering.Clusterable
import org.apache.commons.math3.ml.clustering.DBSCANClusterer
import java.lang.Math.asin
import java.lang.Math.atan2
import java.lang.Math.cos
import java.lang.Math.pow
import java.lang.Math.sin
import java.lang.Math.sqrt
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

public const val R: Double = 6371.0088
public const val MILLIS_TO_SECONDS_DENOMINATOR: Long = 1000
public const val MILLIS_TO_DAYS_DENOMINATOR: Long = 86400000

/**
 * Averages the points as 3D vectors and projects the mean back to latitude and longitude, so
 * longitudes on either side of 180 do not cancel out. For example, (0,0) and (0,90) average to
 * (R/2, R/2, 0), which gives (0, 45). An empty list returns null.
 */
public fun centroid(points: List<Coordinate>): Coordinate? {
    val xSum = points.fold(0.0) { acc, coordinate ->
        val lat = Math.toRadians(coordinate.lat)
        val lon = Math.toRadians(coordinate.lon)
        acc + R * cos(lat) * cos(lon)
    }
    val ySum = points.fold(0.0) { acc, coordinate ->
        val lat = Math.toRadians(coordinate.lat)
        val lon = Math.toRadians(coordinate.lon)
        acc + R * cos(lat) * sin(lon)
    }
    val zSum = points.fold(0.0) { acc, coordinate ->
        val lat = Math.toRadians(coordinate.lat)
        acc + R * sin(lat)
    }

    if (points.isEmpty()) {
        return null
    }

    val xAvg = xSum / points.size
    val yAvg = ySum / points.size
    val zAvg = zSum / points.size

    val lat = Math.toDegrees(asin(zAvg / R))
    val lon = Math.toDegrees(atan2(yAvg, xAvg))

    return Coordinate(lat = lat, lon = lon)
}

public fun haversine(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val lat1Radians = Math.toRadians(lat1)
    val lat2Radians = Math.toRadians(lat2)

    val dlat = Math.toRadians(lat2 - lat1)
    val dlon = Math.toRadians(lon2 - lon1)

    // Example: (0,0) to (0,1) gives a ≈ 7.6e-5 and c ≈ 0.0087, about 111.2 in R's units.
    val a = pow(sin(dlat / 2), 2.0) + cos(lat1Radians) * cos(lat2Radians) * pow(sin(dlon / 2), 2.0)

    val c = asin(sqrt(a))

    return 2 * R * c
}

public fun haversine(p1: Coordinate, p2: Coordinate): Double = haversine(p1.lat, p1.lon, p2.lat, p2.lon)
public fun haversine(p1: DoubleArray, p2: DoubleArray): Double = haversine(p1[0], p1[1], p2[0], p2[1])

public fun median(values: List<Double>): Double? {
    if (values.isEmpty()) {
        return null
    }
    val sortedValues = values.sorted()
    // For odd sizes both indices land on the middle element; for sorted [1,2,3,4] they are 2 and
    // 1, giving 2.5.
    return ((sortedValues[sortedValues.size / 2] + sortedValues[(sortedValues.size - 1) / 2]) / 2)
}

public fun Iterable<Long>.median(): Long? {
    val doubles = this.map(Long::toDouble)
    return median(doubles)?.toLong()
}

public fun centroidOfMostlyVisitedPlace(coordinates: List<Coordinate>): Coordinate? {
    // find the most visited place
    val clusterables = coordinates.map { coordinate ->
        object : Clusterable {
            override fun getPoint() = coordinate.toPoint()
        }
    }

    if (coordinates.isEmpty()) {
        return null
    }

    // Points within 20 of R's units count as neighbours, and the minimum point count is 2. Noise
    // points belong to no cluster, so if every point is noise, the result is null.
    val clusterer = DBSCANClusterer<Clusterable>(
        20.0, 2
    ) { p1, p2 -> haversine(p1, p2) }

    val clusters = clusterer.cluster(clusterables)
    val cluster = clusters.maxByOrNull { it.points.size } ?: return null

    // point[0] is read as latitude and point[1] as longitude, the same order
    // haversine(DoubleArray) uses.
    return centroid(cluster.points.map { Coordinate(it.point[0], it.point[1]) })
}

public fun toDate(timestamp: Long, locale: Locale = Locale.getDefault(), format: String = "yyyy-MM-dd"): String {
    // Uses SimpleDateFormat's default time zone.
    return SimpleDateFormat(format, locale).format(Date(timestamp))
}

/**
 * Integer division truncates, so 90061000.days is 1.
 */
internal fun convert(timestamp: Long, denominator: Long) = if (timestamp != 0L) timestamp / denominator else timestamp

public val Long.seconds get() = convert(this, MILLIS_TO_SECONDS_DENOMINATOR)
public val Long.days get() = convert(this, MILLIS_TO_DAYS_DENOMINATOR)

// Receiver forms of the functions above, as the clustering services call them.
@JvmName("convertBy") internal fun Long.convert(denominator: Long) = convert(this, denominator)
public fun Long.toDate(): String = toDate(this)
@JvmName("centroidOfList") public fun List<Coordinate>.centroid(): Coordinate? = centroid(this)
@JvmName("centroidOfMostlyVisitedPlaceOfList") public fun List<Coordinate>.centroidOfMostlyVisitedPlace(): Coordinate? = centroidOfMostlyVisitedPlace(this)
