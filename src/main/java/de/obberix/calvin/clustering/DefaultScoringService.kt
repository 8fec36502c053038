package de.obberix.calvin.clustering

import de.obberix.calvin.clustering.data.ClusterOfClusters
import de.obberix.calvin.clustering.data.Coordinate
import de.obberix.calvin.clustering.data.toPoint
import org.apache.commons.math3.ml.clustering.Clusterable
import org.apache.commons.math3.ml.clustering.DBSCANClusterer
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min

class DefaultScoringService(private val homePoint: Coordinate?) {

    fun score(cluster: ClusterOfClusters, clusters: List<ClusterOfClusters>): Double {
        // The base score averages the image count score and the time score and is scaled by
        // a "geometric distance" multiplier, so locations far away from home score higher.
        // On top of that, bonuses are added if the base score is high enough.
        val imageWeight = 0.5

        val score = (scoreImageCount(cluster.medias.size) * imageWeight +
                scoreTime(cluster, clusters) * (1 - imageWeight)) *
                multiplierGeometricDistance(
                    cluster.centroid,
                    homePoint
                )

        val FOVBoost = 0.05

        // Second we initialize an empty bonus, that we add if the score is high enough to tell it's not noise
        var fovBonus = 0.0
        if (score > 0.5) {
            // 2.1 we prefer places with photos from more than one camera
            val cameraModels = cluster.cameraModels.distinct()
            if (cameraModels.isNotEmpty()) {
                // The log term is negative for fewer than three models: one camera gives -0.05,
                // three give about +0.005.
                fovBonus += FOVBoost * (ln(cameraModels.size.toDouble()) - 1)
            }

            // 2.2 we prefer places that were not visited before
            val mostlyVisited = cluster.mostlyVisited
            if (mostlyVisited != null) {
                // The cluster's own mostlyVisited is among the visited locations, so it can meet
                // minPts by itself plus one neighbour.
                fovBonus += scoreBonusFirstVisit(mostlyVisited,
                    clusters.mapNotNull { it.mostlyVisited })
            }
        }

        val totalScore = score + fovBonus

        return totalScore
    }

    /**
     * Rates the amount of images. The score rises with the number of images and approaches 1.
     */
    private fun scoreImageCount(count: Int): Double {
        // Starts at 0.1 for zero images; 23 images give about 1 - 0.9 * 0.50 = 0.55.
        return 1 - 0.9 * exp(count * -0.03)
    }

    /**
     * Rates time depending on the time window and the amount of images taken in that specific
     * period in relation to other parts of the time line.
     *
     * @param windowSize size of the time window around the cluster's mean time
     */
    private fun scoreTime(
        cluster: ClusterOfClusters,
        clusters: List<ClusterOfClusters>,
        windowSize: Long = 3L * 30 * 24 * 60 * 60 * 1000
    ): Double {
        // Step 1a: collect all clusters whose mean time lies within the window around this cluster
        val bestCaseStart = cluster.meanTime - windowSize / 2
        val bestCaseEnd = cluster.meanTime + windowSize / 2
        // The window always contains the cluster itself when it is in the list, so
        // maxNeighbourCount covers its own size.
        val window: List<ClusterOfClusters> = clusters.filter { it.meanTime in bestCaseStart..bestCaseEnd }
        val maxNeighbourCount = window.map { it.medias.size }.max() ?: 0
        // Step 1b: the same goes for the time
        val maxNeighbourTime = max(1L, window.map { it.duration }.max() ?: 0L)
        // Step 2: calculate how many images and how much time this cluster has relative to the maximum in the window
        // Step 3: the average of both scores is the rating from 0 to 1
        val score: Double = min(1.0,cluster.medias.size.toDouble() / maxNeighbourCount) * 0.5 +
                min(1.0,cluster.duration.toDouble() / maxNeighbourTime) * 0.5

        return score
    }

    private fun scoreBonusFirstVisit(point: Coordinate, visitedLocations: List<Coordinate>,
                                     eps: Double = 20.0,
                                     minPts: Int = 2
    ): Double {
        // Fixed bonus granted only when the point is not in any dense group.
        val echtUrlaubStory = 0.15
        // DBSCAN clustering
        val clusterer = DBSCANClusterer<Clusterable>(
            eps,
            minPts
        ) { p1, p2 -> haversine(p1, p2) }

        val clusters = clusterer.cluster(visitedLocations.map {
            object : Clusterable {
                override fun getPoint(): DoubleArray {
                    return it.toPoint()
                }
            }
        })
        // is this a place in an already visited cluster?
        val cluster = clusters.flatMap { it.points }.find { it.point?.contentEquals(point.toPoint()) == true }
        return if (cluster == null) { // No, this place was not visited repeatedly
            echtUrlaubStory
        } else { 0.0 }
    }

    private fun multiplierGeometricDistance(centroid: Coordinate?, home: Coordinate?): Double {
        return if (centroid == null || home == null) {
            // Without a home or a centroid the score is left unscaled.
            return 1.0
        } else {
            val geometricWeight = 13.0
            // Floored at 1 so ln never goes negative; e.g. a distance of 1000 gives 1 + 6.91 / 13,
            // about 1.53.
            val distance = max(haversine(centroid, home), 1.0)  // in case we are at home
            1 + ln(distance) / geometricWeight
        }
    }

}
