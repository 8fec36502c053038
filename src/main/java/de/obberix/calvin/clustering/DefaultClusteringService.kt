/*
 * Groups media into events in stages. Items are sorted and split per day into bursts at unusually
 * long gaps. The bursts are chained into larger groups by a windowed time-and-distance score, a
 * 40-unit spatial check and a two-day gap. Groups that sit at the same place within about two days
 * are merged, then scored against a home point, and only those scoring above 0.5 are kept and
 * named. The homePoint property is shared, may be filled in during the call, and is read by
 * calculateStatistics, so statistics are recomputed after each step that changes it or the cluster
 * contents.
 */
package de.obberix.calvin.clustering

import de.obberix.calvin.clustering.data.Cluster
import de.obberix.calvin.clustering.data.ClusterOfClusters
import de.obberix.calvin.clustering.data.ClusterableMedia
import de.obberix.calvin.clustering.data.Coordinate
import de.obberix.calvin.clustering.data.hasGeoreference
import kotlin.math.ln
import kotlin.math.max

internal class DefaultClusteringService(
    private var homePoint: Coordinate? = null,
    private val reverseGeocoder: ReverseGeocoder? = null,
) : ClusteringService {
    override fun cluster(medias: List<ClusterableMedia>): List<ClusterOfClusters> {
        if (medias.isEmpty()) {
            return emptyList()
        }

        // Statistics must be computed before clusteringWeighted, which dereferences each cluster's
        // meanTime with !!.
        var clusters = medias.groupByDay().groupByTime()
        clusters.forEach { it.calculateStatistics() }
        val clusterOfclusters = clusteringWeighted(clusters)
        clusters.forEach { it.calculateStatistics() }
        if (homePoint == null) {
            // With no home point given, it is taken from the groups' mostlyVisited values, and
            // statistics are rerun so that distanceFromHome uses it.
            homePoint = clusterOfclusters.mapNotNull { it.mostlyVisited }.centroidOfMostlyVisitedPlace()
            clusters.forEach { it.calculateStatistics() }
        }
        val mergedClusters =
            clusterOfclusters.mergeClusterWithSameLocation().onEach {
                it.values.forEach { cluster ->
                    cluster.calculateStatistics()
                }
            }

        val namingService = DefaultNamingService(reverseGeocoder)
        val scoringService = DefaultScoringService(homePoint)

        // Scores need the merged group and the unmerged list. The score is set just before the
        // filter, so the !! there cannot fail, and names are built only for groups that pass.
        return mergedClusters.map {
            it.copy(score = scoringService.score(it, clusterOfclusters))
        }.filter {
            it.score!! > 0.5
        }.map {
            it.copy(name = namingService.createName(it))
        }
    }
    
    private fun clusteringWeighted(clusters: List<Cluster>, d: Int = 10, k: Double = ln(12.0)): List<ClusterOfClusters> {
        // There is one value per adjacent pair, so n clusters give n-1 entries. Each value is ln
        // of the converted time gap plus 0.01, plus twice ln of the centroid distance plus 0.01
        // when both centroids exist. Large values mean a pair is far apart in time or space.
        val simTimes = clusters.zipWithNext { current, last -> ln((last.meanTime!! - current.meanTime!!).convert(1000L) / 60 + 0.01) + 2 * (if (current.centroid!= null && last.centroid != null) ln( current.centroid!!.haversine(last.centroid!!) +0.01 ) else 0.0) }
        val clusterDiffTimestamp = clusters.zipWithNext { current, last -> last.meanTime!! - current.meanTime!! }
        
        var clusterOfClusters = ClusterOfClusters()
        var clusterOfclusters = listOf<ClusterOfClusters>()
        var smoothCountsum = 0.0
        var smoothLatsum: Double? = null
        var smoothLonsum: Double? = null
        var smoothcount = 0
        // Each iteration adds clusters[i] to the open group and then may close it. A break decided
        // at i therefore falls between clusters i and i+1, while the distance check below closes
        // the group before clusters[i] is added.
        simTimes.forEachIndexed { i, value ->
            val c = clusters[i]
            var distance = 0.0
            if (smoothLatsum != null && smoothLonsum != null && c.centroid != null) {
                distance =
                    Coordinate(smoothLatsum!!, smoothLonsum!!).haversine(c.centroid!!)
                //  Add cluster to current cluster
                if (distance <= 40) {
                    // This moves the running position toward the new centroid.
                    smoothLatsum = smoothLatsum!! + (c.centroid!!.lat - smoothLatsum!!) / smoothcount
                    smoothLonsum = smoothLonsum!! + (c.centroid!!.lon - smoothLonsum!!) / smoothcount
                    smoothcount++
                }
            } else if (smoothcount == 0 && c.centroid != null) {
                // Add first cluster
                smoothLatsum = c.centroid!!.lat
                smoothLonsum = c.centroid!!.lon
                smoothcount++
            }
            // The distance stays 0.0 unless a running position and a centroid both exist, so
            // clusters without coordinates never trigger this split.
            if (distance > 40) {
                // Start new cluster distance to far
                clusterOfclusters = clusterOfclusters + clusterOfClusters
                clusterOfClusters = ClusterOfClusters()
                smoothLatsum = null
                smoothLonsum = null
                smoothcount = 0
            }
            clusterOfClusters = clusterOfClusters.copy(values = clusterOfClusters.values + clusters[i])
            // Average of the neighbouring similarity values within the window
            smoothCountsum = 0.0
            var mean = 0
            // For example, with d = 10 and i = 0, the ten positions below zero are skipped. If
            // simTimes has at least 11 entries, the sum is divided by 21 - 10 = 11.
            for (k in (i - d)..(i + d)) {
                // Positions outside the array are counted and left out of the average
                if (k < 0 || k >= simTimes.size) {
                    mean++
                } else {
                    smoothCountsum+=simTimes[k]
                }
            }
            smoothCountsum *= 1.0/(d*2+1-mean)
            // Start new cluster if the time gap is longer than two days
            if (clusterDiffTimestamp[i].convert(1000L) > 2*24*60*60) {
                clusterOfclusters = clusterOfclusters + clusterOfClusters
                clusterOfClusters = ClusterOfClusters()
                smoothLonsum = null
                smoothLatsum = null
                smoothcount = 0
            } else if (value >= k + smoothCountsum ) {
                // Start new cluster
                clusterOfclusters = clusterOfclusters + clusterOfClusters
                clusterOfClusters = ClusterOfClusters()
                smoothLatsum = null
                smoothLonsum = null
                smoothcount = 0
            }
        }
        // simTimes has one entry fewer than clusters, so the last cluster is appended here. For a
        // single cluster the loop is skipped and this is the only step.
        clusterOfClusters = clusterOfClusters.copy(values = clusterOfClusters.values + clusters[simTimes.size])
        clusterOfclusters = clusterOfclusters + clusterOfClusters
        return clusterOfclusters
    }

    private fun List<ClusterableMedia>.groupByDay(): Map<String, List<ClusterableMedia>> {
        // Sorting first keeps both the day groups and the items inside each group in time order,
        // because groupBy preserves encounter order.
        return this.sortedBy { it.timestamp }.groupBy { it.timestamp.toDate() }
    }

    private fun Map<String, List<ClusterableMedia>>.groupByTime(): List<Cluster> {
        val clusters = mutableListOf<Cluster>()
        this.entries.forEach { grouped ->
            val (min, max, mean) = grouped.value.calculateTimeGaps()

            // For example, gaps of 10, 20 and 90 give 0.5*40 + 0.5*(90-10) = 60. Only the 90 gap
            // splits the day.
            val timeInterval = 0.5 * mean + 0.5 * (max - min)

            var cluster = Cluster(medias = listOf(grouped.value.first()))
            var lastTimestamp = cluster.medias.first().timestamp

            for (mediaIndex in 1..grouped.value.lastIndex) {
                val item = grouped.value[mediaIndex]
                val diff = item.timestamp - lastTimestamp
                lastTimestamp = item.timestamp

                if (diff > timeInterval) {
                    clusters.add(cluster)
                    // The new cluster receives the current item on the next line, so no empty
                    // cluster is ever added.
                    cluster = Cluster()
                }
                cluster.medias += item
            }
            if (cluster.medias.isNotEmpty()) {
                clusters.add(cluster)
            }
        }
        return clusters
    }

    private fun List<ClusterableMedia>.calculateTimeGaps(): Triple<Long, Long, Double> {
        val gaps = this.zipWithNext { current, next ->
            next.timestamp - current.timestamp
        }

        // A single item has no gaps, and average() of an empty list is NaN, so the mean falls back
        // to 0.0. The interval then becomes 0.
        val meanReal = gaps.average().let {
            if (it.isNaN()) {
                0.0
            } else {
                it
            }
        }

        return Triple(
            gaps.minOrNull() ?: 0L,
            gaps.maxOrNull() ?: 0L,
            meanReal,
        )
    }

    private fun Cluster.calculateStatistics() {
        val timestamps = this.medias.map { it.timestamp }
        this.centroid = this.medias.mapNotNull {
            it.coordinate
        }.centroid()
        this.meanTime = timestamps.median()
        if (this.centroid != null && homePoint != null) {
            this.distanceFromHome = this.centroid!!.haversine(homePoint!!)
        }
        this.duration = timestamps.let {
            // The medias arrive in time order, so these indexes pick roughly the 5th and 95th
            // percentiles. For 20 items they are 18 and 0. For one item both round toward zero to
            // index 0, giving a duration of 0.
            val timeMax = it[(it.size * 0.95 - 1).toInt()]
            val timeMin = it[(it.size * 0.05 - 1).toInt()]
            timeMax - timeMin
        }
    }

    private fun ClusterOfClusters.calculateStatistics() {
        this.values.forEach {
            it.calculateStatistics()
        }
    }

    private fun isSameTimePeriod(current: ClusterOfClusters, last: ClusterOfClusters): Boolean {
        // Two days
        return current.medias.first().timestamp - last.medias.last().timestamp < 1000L * 60 * 60 * 24 * 2
    }

    // Decides from the gap in days and the distances to the home point whether two clusters belong together
    private fun checkMerge(
        current: ClusterOfClusters,
        last: ClusterOfClusters,
    ): Boolean {
        val homePoint = homePoint
        val c2c = last.centroid
        val c1c = current.centroid
        val hour = current.medias.first().timestamp - last.medias.last().timestamp

        // Gaps above 12 in this converted unit never merge.
        val hours = hour.convert(1000L * 60 * 60 * 24)

        if (hours > 12) {
            return false
        }

        return if (c2c != null && c1c != null && homePoint != null) {
            // For example, with a factor of 1 and a larger home distance of 20, the limit is
            // 0.4041463*20 - 3.895091, about 4.19, so the centroids must be closer than that. With
            // a home distance of 10, the limit is negative and no merge happens.
            val hoursTemp = max(1, hours)
            val maxDistance =
                max(c1c.haversine(homePoint), c2c.haversine(homePoint))

            val averageTime = if (maxDistance < 15) {
                BASEVALUE / 2
            } else {
                BASEVALUE
            }
            c2c.haversine(c1c) < averageTime * (maxDistance / hoursTemp) - WERTEKORREKTUR
        } else {
            // Without both centroids and a home point, only gaps below 0.5 in the converted unit
            // merge.
            hours < 0.5
        }
    }

    private fun List<ClusterOfClusters>.mergeClusterWithSameLocation(): List<ClusterOfClusters> {
        if (this.isEmpty()) {
            return this
        }

        val newClusters = mutableListOf<ClusterOfClusters>()
        var lastCluster = this.first()

        var lastClusterWithGeoointe = this.first()

        this.drop(1).forEach { currentCluster ->
            if (checkMerge(currentCluster, lastClusterWithGeoointe)) {
                lastCluster.let {  // merged cluster
                    it.values = it.values + currentCluster.values
                }
            } else {
                var merged = false
                val reversedClusterList = newClusters.asReversed()
                // This searches backwards through groups already emitted, stopping at the first
                // one more than two days away. Each candidate's statistics are recomputed because
                // earlier merges may have changed its contents.
                for(cluster2 in reversedClusterList) {
                    cluster2.calculateStatistics()
                    if (!isSameTimePeriod(currentCluster, cluster2)) {
                        break
                    }
                    if (checkMerge(currentCluster, cluster2)) {
                        // The group being built is flushed before switching to the matched older
                        // group, which then keeps collecting later matches.
                        if (!newClusters.contains(lastCluster)) newClusters += lastCluster
                        lastCluster = cluster2.apply {
                            values += currentCluster.values
                        }
                        merged = true
                        break
                    }
                }
                if (!merged) {
                    if (!newClusters.contains(lastCluster)) newClusters += lastCluster
                    lastCluster = currentCluster
                }
            }
            if (currentCluster.hasGeoreference()) {
                lastClusterWithGeoointe = currentCluster
            }
            
        }
        // The group still being built is appended at the end unless it is already in the output.
        if (lastClusterWithGeoointe.values.isNotEmpty() && !newClusters.contains(lastCluster)) {
            newClusters += lastCluster
        }

        return newClusters
    }

    companion object {
        /**
         * Both constants feed only the distance limit in checkMerge.
         */
        private const val BASEVALUE = 0.4041463
        private const val WERTEKORREKTUR = 3.895091
    }
}
