/*
 * Holds fragmentation statistics for a store and derives scores from 0 (optimal) towards 1. One
 * score comes from the pack count and one from the share of unreachable nodes. Only the node score
 * drives the defragmentation recommendation.
 */
package com.brilaro.wiz;

import javax.annotation.Nullable;

public final class Fragmentation {
    private final long packs;
    private final @Nullable Throwable throwable;
    private final long totalNodes;
    private final long usedNodes;
    private final long unreachableNodes;

    public Fragmentation(long packs, Throwable throwable, long totalNodes, long usedNodes, long unreachableNodes) {
        this.packs = packs;
        this.throwable = throwable;
        this.totalNodes = totalNodes;
        this.usedNodes = usedNodes;
        this.unreachableNodes = unreachableNodes;
    }

    public long getPacks() {
        return packs;
    }

    /**
     * @return 0 is the optimum, one means high fragmentation.
     */
    @Deprecated
    public float getScore() {
        // Linear in the pack count and capped at 1; for example 250 packs give 0.5, and 500 or
        // more give 1.
        return Math.min(packs / 500.f, 1);
    }

    /**
     * @return 0 is the optimum, one means high fragmentation.
     */
    public float getPackScore() {
        return getScore();
    }

    /**
     * @return 0 is the optimum, one means high fragmentation.
     */
    public float getNodeScore() {
        // For example 30 unreachable of 40 total give 0.75. With zero total nodes the float
        // division yields NaN or infinity instead of throwing.
        return (float) unreachableNodes / (float) getTotalNodes();
    }

    public long getTotalNodes() {
        return totalNodes;
    }

    public long getUnreachableNodes() {
        return unreachableNodes;
    }

    public long getUsedNodes() {
        return usedNodes;
    }

    public @Nullable Throwable getThrowable() {
        return throwable;
    }

    /**
     * @return true, if the node score is high
     */
    public boolean isDefragmentationRecommended() {
        // Ignores the pack score; 20 unreachable of 40 give exactly 0.5 and already count as
        // recommended, while a NaN score compares false.
        return getNodeScore() >= 0.5f;
    }

    @Override
    public String toString() {
        return "Fragmentation{" +
                "packs=" + packs +
                ", totalNodes=" + totalNodes +
                ", usedNodes=" + usedNodes +
                ", unreachableNodes=" + unreachableNodes +
                ", throwable=" + throwable +
                '}';
    }
}
