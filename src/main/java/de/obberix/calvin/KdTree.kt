package de.obberix.calvin

import kotlin.math.min

class KdTree(pts: List<DoubleArray>, val bounds: HyperRect) {

    /**
     * Builds from a copy of the list, so the caller's list is never reordered.
     */
    val n = build(pts.toMutableList(), 0)

    fun nearest(p: DoubleArray) = nearestInNode(
            kd = n,
            target = p,
            hr = bounds,
            maxDistSqd = Double.POSITIVE_INFINITY)

    private fun build(exset: MutableList<DoubleArray>, i: Int): KdNode? {
        if (exset.size == 0) return null
        // Sort point set by axis and choose median as pivot element
        val c = exset.sortedBy { it[i] }
        for (j in exset.indices)
            // Writes the sorted order back so that the subList views below partition this same
            // list.
            exset[j] = c[j]

        var m = exset.size / 2
        val d = exset[m]
        // Moves the pivot to the last of equal values so all ties go left. For example, axis
        // values [1,2,2,2,5] give m=2→3, left [1,2,2] and right [5].
        while (m + 1 < exset.size && exset[m + 1][i] == d[i])
            m++

        // Create next cutting plane, cycling over axes
        val n = if (i + 1 == d.size) 0 else i + 1
        // Partition elements into two sets and create child nodes
        return KdNode(d, i,
                left = build(exset.subList(0, m), n),
                right = build(exset.subList(m + 1, exset.size), n))
    }

    private fun nearestInNode(kd: KdNode?, target: DoubleArray, hr: HyperRect, maxDistSqd: Double): NearestNeighbor {
        // An empty subtree reports infinite distance so any real point beats it.
        if (kd == null) return NearestNeighbor(nearest = null, distSqd = Double.POSITIVE_INFINITY, nodesVisited = 0)

        // Decide whether to go left or right in the tree
        val s = kd.split
        val pivotDim = kd.domElt
        // Ties take the left side, matching how build placed them.
        val leftNearer = target[s] <= pivotDim[s]
        // we need to copy the bounding box for the child nodes
        val maxLeftBounds = hr.copy()
        val maxRightBounds = hr.copy()
        maxLeftBounds.max[s] = pivotDim[s]
        maxRightBounds.min[s] = pivotDim[s]
        val nearerNode = if (leftNearer) kd.left else kd.right
        val nearerMaxBounds = if (leftNearer) maxLeftBounds else maxRightBounds
        val furtherNode = if (leftNearer) kd.right else kd.left
        val furtherMaxBounds = if (leftNearer) maxRightBounds else maxLeftBounds

        // recursively search through half the tree
        val (nearer, distSqd, nearerNodesVisited) = nearestInNode(nearerNode, target,
                hr = nearerMaxBounds,
                maxDistSqd = maxDistSqd
        )
        var nodesVisited = nearerNodesVisited + 1
        var best = nearer
        var bestDistSqd = distSqd

        var maxDistSqd = min(maxDistSqd, bestDistSqd)
        val diff = pivotDim[s] - target[s]
        // If the splitting plane is farther than the best match, neither this node nor the far
        // side can be closer.
        if (diff * diff > maxDistSqd)
            return NearestNeighbor(
                    nearest = best,
                    distSqd = bestDistSqd,
                    nodesVisited = nodesVisited
            )

        // check the current node, to see if it's closer
        val currentNodeDistSqd = pivotDim.sqd(target)
        var currentNodeFound = pivotDim
        if (currentNodeDistSqd < bestDistSqd) {
            maxDistSqd = currentNodeDistSqd
            bestDistSqd = currentNodeDistSqd
            best = currentNodeFound
        }

        // try the opposite node if it's possible that it contains a closer point
        val result = nearestInNode(furtherNode, target,
                hr = furtherMaxBounds,
                maxDistSqd = maxDistSqd
        )
        nodesVisited += result.nodesVisited
        // Strict less-than keeps the earlier match on equal distance.
        return if (result.distSqd < bestDistSqd) NearestNeighbor(
                nearest = result.nearest,
                distSqd = result.distSqd,
                nodesVisited = nodesVisited
        ) else NearestNeighbor(
                nearest = best,
                distSqd = bestDistSqd,
                nodesVisited = nodesVisited
        )
    }

}

/**
 * Squared Euclidean distance over the shorter length, for example (0,0) and (3,4) give 25.
 */
fun DoubleArray.sqd(p: DoubleArray) = zip(p) { x, y -> (x - y) * (x - y) }.sum()
