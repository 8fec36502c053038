/*
 * Mutable cluster of media; every field has a default, and duration defaults to 1.
 */
package de.obberix.calvin.clustering.data

data class Cluster(
    var name: String = "",
    var medias : List<ClusterableMedia> = emptyList(),
    var centroid: Coordinate? = null,
    var meanTime: Long? = null,
    var duration: Long = 1,
    var distanceFromHome: Double? = null)
