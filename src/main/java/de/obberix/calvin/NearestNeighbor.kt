/*
 * Search result: closest point found, squared distance, and nodes visited.
 */
package de.obberix.calvin

data class NearestNeighbor(
        val nearest: DoubleArray?,
        val distSqd: Double,
        val nodesVisited: Int
)
