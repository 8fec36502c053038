// Stand-in for BubbleLayout (com.daasuu:BubbleLayout, not served by Maven Central): called members only.
package com.daasuu.bl;

/** Side of the bubble the arrow points out of. */
public enum ArrowDirection {
	LEFT, RIGHT, TOP, BOTTOM
}
