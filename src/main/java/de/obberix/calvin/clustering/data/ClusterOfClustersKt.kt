/*
 * Reports whether any media across all member clusters has a coordinate; false when there are
 * none.
 */
@file:JvmName("ClusterOfClustersKt")

package de.obberix.calvin.clustering.data

fun ClusterOfClusters.hasGeoreference(): Boolean {
    return medias.any { it.coordinate != null }
}
