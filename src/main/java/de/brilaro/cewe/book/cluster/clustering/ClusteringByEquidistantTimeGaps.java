/*
 * Splits each album cluster wherever consecutive capture times are farther apart than a fixed gap,
 * collecting all resulting pieces in album order.
 */
package de.brilaro.cewe.book.cluster.clustering;

import de.brilaro.cewe.book.cluster.model.ClusterInfo;
import de.brilaro.cewe.book.cluster.modules.PhotoClusteringUtils;

import java.util.ArrayList;
import java.util.List;

public class ClusteringByEquidistantTimeGaps extends AbstractClusteringByFolderId {
    /**
     * Gap threshold in milliseconds, as the algorithm name reports.
     */
    private long timeGap;

    public ClusteringByEquidistantTimeGaps(long timeGap) {
        this.timeGap = timeGap;
    }

    @Override
    public String getAlgorithmName() {
        return this.getClass().getName() + ", time gap (in milliseconds): " + timeGap;
    }

    @Override
    protected List<ClusterInfo> doSpecialClustering(List<ClusterInfo> initialClusters) {
        List<ClusterInfo> finalClusters = new ArrayList<>();
        for (ClusterInfo cluster : initialClusters) {
            // Each folder cluster is split on its own, so images from different albums never end
            // up in the same piece.
            finalClusters.addAll(PhotoClusteringUtils.splitClusterByCaptureDateTimeGap(cluster, timeGap, true));
        }
        return finalClusters;
    }
}
