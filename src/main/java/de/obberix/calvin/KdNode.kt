/*
 * Tree node holding a point, its splitting axis and children.
 */
package de.obberix.calvin

class KdNode(
        val domElt: DoubleArray,
        val split: Int,
        var left: KdNode?,
        var right: KdNode?
)
