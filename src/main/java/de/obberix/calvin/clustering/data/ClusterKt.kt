/*
 * Reports whether any media in a cluster has a coordinate; false when it has no media.
 */
@file:JvmName("ClusterKt")

package de.obberix.calvin.clustering.data

fun Cluster.hasGeoreference(): Boolean {
    return medias.any { it.coordinate != null }
}
