package de.obberix.calvin.clustering.data

/**
 * A named place found by reverse geocoding: its position, its name (city) and the names of the
 * areas it lies in. The country and state come from the administrative levels 2 and 4 of the
 * world data.
 */
data class Geolocation(
    val lat: Double,
    val lon: Double,
    val city: String,
    val country: String?,
    val state: String?,
    val region: String?,
    val island: String?
)
