package de.obberix.calvin.clustering

import de.obberix.calvin.clustering.data.ClusterOfClusters
import de.obberix.calvin.clustering.data.Coordinate
import de.obberix.calvin.clustering.data.Geolocation
import de.obberix.calvin.clustering.data.hasGeoreference

class DefaultNamingService(
    private val reverseGeocoder: ReverseGeocoder?,
) {

    /**
     * Create a name for the given cluster from its reverse geocoded location.
     * Returns an empty string if there is no geocoder or the cluster has no georeference.
     */
    fun createName(cluster: ClusterOfClusters): String {
        // Both checks are needed because getLocation throws without a geocoder.
        val name: String = if (hasGeocoder() && cluster.hasGeoreference()) {
            val (_, location) = getLocation(cluster)
            location
        } else {
            ""
        }
        return name.trim()
    }

    /**
     * Picks the location component to name the cluster after.
     * The first value is the index of the chosen component
     * (0 city, 1 state, 2 country, 3 region, 4 island, -1 none).
     */
    private fun getLocation(cluster : ClusterOfClusters): Pair<Int, String> {
        val reverseGeocoder = reverseGeocoder ?: throw IllegalStateException("Requires reverse geocoder")

        val coordinates: List<Coordinate> = cluster.medias.mapNotNull { it.coordinate }
        val radiusApproximation: Double? = getRadius(coordinates)

        // Every coordinate is sent in one call, so the vote counts below are per geocoder result,
        // not per media.
        val results = reverseGeocoder.search(*coordinates.toTypedArray())
        // Media without a city are left out, so only known cities count as distinct values.
        val distinctCities = results.groupBy { it.city }.keys.filterNotNull()

        // Null values take no part in the vote; without any value the key is null and its count
        // is 0, so the key never outweighs anything below.
        val (city, cityCount) = getMostCommonValueByKey(results) { it.city }
        val (state, stateCount) = getMostCommonValueByKey(results) { it.state }
        val (country, countryCount) = getMostCommonValueByKey(results) { it.country }
        val (island, islandCount) = getMostCommonValueByKey(results) { it.island }
        val (region, regionCount) = getMostCommonValueByKey(results) { it.region }

        val naming = when {
            // very close with a known city or only one city: the city is enough, unless most photos are on an island
            (city != null && radiusApproximation != null && radiusApproximation < 15) || distinctCities.size == 1 -> {
                // With the city outvoting twice the island votes, e.g. 10 city and 4 island, the
                // city wins; otherwise the island.
                if (cityCount * 0.5 > islandCount) 0 else 4
            }
            // Islands are well defined areas -> more island than half the state votes means we assume island
            island != null && islandCount > stateCount * 0.5 -> 4
            region != null && regionCount > stateCount * 0.5 -> 3
            state != null && country != null -> {
                if (stateCount >= countryCount * 0.7) 1 else 2
            }
            else -> -1
        }

        val components = arrayOf(city, state, country, region, island)
        // For -1, getOrNull gives null and the name becomes empty; a null winning component also
        // yields an empty name.
        return Pair(naming, components.getOrNull(naming) ?: "")
    }

    // Tries to get the common value with the highest "vote"
    private fun getMostCommonValueByKey(
        locations: List<Geolocation>,
        keySelector: (Geolocation) -> String?
    ): Pair<String?, Int> {
        // On equal group sizes the stable sort plus reversal picks the group that appeared last.
        val commonValue = locations.groupBy(keySelector)
            .entries
            .filter { it.key != null }
            .sortedBy { it.value.size }
            .asReversed()
            .firstOrNull()

        val key = commonValue?.key
        return Pair(key, if (key != null) commonValue!!.value.size else 0)
    }

    private fun getRadius(coordinates: List<Coordinate>): Double? {
        val centroid: Coordinate = centroid(coordinates) ?: return null
        val distances = coordinates.map { haversine(centroid, it) }
        // Null on no centroid; an empty list presumably yields no centroid, so max is never
        // reached empty.
        return distances.max()
    }

    private fun hasGeocoder(): Boolean {
        return reverseGeocoder != null
    }
}
