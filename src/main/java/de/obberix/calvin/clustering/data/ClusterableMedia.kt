/*
 * Media item to cluster; @JvmOverloads gives Java constructors that omit trailing defaulted
 * parameters, and the score fields stay mutable.
 */
package de.obberix.calvin.clustering.data

data class ClusterableMedia @JvmOverloads constructor(val uri: String, val timestamp: Long, val width: Int, val height: Int, val coordinate: Coordinate? = null, val cameraModel: String? = null, var score: Float? = null, var normalizedScore: Float? = null, var topKPosition: Int? = null)
