/*
 * Splits each sorted album cluster using the log of the time gaps between consecutive images.
 * Image i closes the current sub-cluster when the gap after it is large compared with the average
 * log gap over up to 200 gaps on each side.
 */
package de.brilaro.cewe.book.cluster.clustering;

import de.brilaro.cewe.book.cluster.model.ClusterInfo;
import de.brilaro.cewe.book.cluster.model.WizardImageItem;

import java.util.ArrayList;
import java.util.List;

// splits a cluster where the log time gap exceeds the windowed mean of the log gaps by K
public class ClusteringByPlattAlgorithm extends AbstractClusteringByFolderId {
    private static final int D = 200;
    /**
     * Since diff >= K + mean(log gaps), a split needs a gap at least 17 times the geometric mean
     * of the surrounding gaps.
     */
    private static final double K = Math.log(17);

    @Override
    public String getAlgorithmName() {
        return this.getClass().getName();
    }

    private double[] generateLogDiffs(List<WizardImageItem> images) {
        // One entry per consecutive pair; a single-image cluster gives an empty array and ends up
        // as one sub-cluster. An empty image list would fail at get(0).
        double[] result = new double[images.size() - 1];
        long lastTimestamp = images.get(0).getTimestamp() / 1000;
        for (int i = 1; i < images.size(); ++i) {
            long nextTimestampInSec = images.get(i).getTimestamp() / 1000;
            if (nextTimestampInSec <= lastTimestamp) {
                // Forcing strictly increasing seconds keeps every log argument at least 1; times
                // 10 s, 10 s, 12 s become 10, 11, 12, so both diffs are ln 1 = 0.
                nextTimestampInSec = lastTimestamp + 1; // don't allow equal time stamps
            }
            result[i - 1] = Math.log(nextTimestampInSec - lastTimestamp);
            lastTimestamp = nextTimestampInSec;
        }
        return result;
    }

    @Override
    protected List<ClusterInfo> doSpecialClustering(final List<ClusterInfo> initialClusters) {
        List<ClusterInfo> finalClusters = new ArrayList<>();
        // run Platt's algorithm on each cluster
        for (ClusterInfo cluster : initialClusters) {
            List<WizardImageItem> images = cluster.getImages();
            double[] diffs = generateLogDiffs(images);
            ClusterInfo subCluster = new ClusterInfo();
            List<WizardImageItem> subClusterImages = new ArrayList<>();
            for (int i = 0; i < diffs.length; ++i) {
                subClusterImages.add(images.get(i));
                double sumOverWindow = 0;
                int zeroCounter = 0;
                // The window runs from i-D to i+D; positions outside the array are counted so they
                // can be removed from the divisor.
                for (int windowSize = -D; windowSize < D + 1; ++windowSize) {
                    if (i + windowSize < 0 || i + windowSize > diffs.length - 1) {
                        zeroCounter++;
                    } else {
                        sumOverWindow += diffs[i + windowSize];
                    }
                }
                // Averages over the in-range gaps only, since 200*2+1 equals the full window size
                // 2D+1.
                sumOverWindow = 1 / (double) (200 * 2 + 1 - zeroCounter) * sumOverWindow;
                double compareValue = K + sumOverWindow;
                if (diffs[i] >= compareValue) {
                    // subcluster condition found, add to final cluster and create new sub cluster
                    subCluster.setImages(new ArrayList<>(subClusterImages));
                    subClusterImages.clear();
                    finalClusters.add(subCluster);
                    subCluster = new ClusterInfo();
                }
            }
            // add last image to sub cluster
            subClusterImages.add(images.get(diffs.length));
            subCluster.setImages(new ArrayList<>(subClusterImages));
            finalClusters.add(subCluster);
        }
        return finalClusters;
    }
}
