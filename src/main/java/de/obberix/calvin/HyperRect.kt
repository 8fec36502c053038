package de.obberix.calvin

class HyperRect(
        val min: DoubleArray, // the lower bounding point
        val max: DoubleArray  // the upper bounding point
) {
    /**
     * Copies the arrays so a child's bounds can be narrowed without altering the parent's.
     */
    fun copy() = HyperRect(min = min.copyOf(), max = max.copyOf())
}
