package de.obberix.calvin.clustering.data

import de.obberix.calvin.clustering.centroid
import de.obberix.calvin.clustering.centroidOfMostlyVisitedPlace
import de.obberix.calvin.clustering.median

data class ClusterOfClusters(val name : String = "", var values : List<Cluster> = emptyList(), val score: Double? = null) {
    val medias: List<ClusterableMedia>
        get() {
            // Rebuilt from the current clusters on every access, so reassigning values is
            // reflected here.
            return values.flatMap { it.medias }
        }

    val meanTime: Long
        get() {
            // Clusters without a mean time are skipped; 0 is returned when the median yields null.
            return values.mapNotNull { it.meanTime }.median() ?: 0
        }

    /**
     * Returns the sum of the durations of all clusters in this cluster of clusters.
     * <strong>This is not the duration of the whole cluster of clusters</strong>, but the sum of the cluster durations.
     */
    val duration: Long
        get() {
            return values.sumOf { it.duration }
        }

    val centroid: Coordinate?
        get() {
            // Only media with a coordinate count, so untagged photos do not pull the centroid.
            return medias.mapNotNull { it.coordinate }.centroid()
        }

    val mostlyVisited: Coordinate?
        get() {
            return medias.mapNotNull { it.coordinate }.centroidOfMostlyVisitedPlace()
        }

    /**
     * Computed once at construction, unlike the getters, so a later reassignment of values does
     * not update it.
     */
    val cameraModels: List<String> = medias.mapNotNull { it.cameraModel }
}
