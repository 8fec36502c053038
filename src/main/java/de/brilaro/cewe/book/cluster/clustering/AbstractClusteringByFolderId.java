/*
 * Groups images into one cluster per album id, then sorts each cluster by file name for FILENAME
 * order and by capture date for every other order type. The list of these folder clusters is then
 * handed to the subclass's doSpecialClustering, which can split them further. Because the buckets
 * live in a HashMap, the order of clusters passed on does not follow the input order.
 */
package de.brilaro.cewe.book.cluster.clustering;

import de.brilaro.cewe.book.cluster.model.ClusterInfo;
import de.brilaro.cewe.book.cluster.model.WizardData;
import de.brilaro.cewe.book.cluster.model.WizardImageItem;
import de.brilaro.cewe.book.cluster.modules.PhotoClusteringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractClusteringByFolderId implements ClusteringAlgorithm {

    @Override
    public List<ClusterInfo> calculateClusters(WizardData.OrderType orderType, List<WizardImageItem> allImages) {
        Map<Long, ClusterInfo> folderID2Cluster = new HashMap<>();

        for (WizardImageItem image : allImages) {
            ClusterInfo clusterInfo = folderID2Cluster.get(image.getImageAlbumId());
            // A cluster is created only when its first image arrives, so every folder cluster
            // holds at least one image.
            if (clusterInfo == null) {
                clusterInfo = new ClusterInfo();
                folderID2Cluster.put(image.getImageAlbumId(), clusterInfo);
            }
            clusterInfo.addImage(image);
        }

        for (Map.Entry<Long, ClusterInfo> entries : folderID2Cluster.entrySet()) {
            switch (orderType) {
                case FILENAME:
                    PhotoClusteringUtils.sortingByName(entries.getValue().getImages());
                    break;
                default:
                    PhotoClusteringUtils.sortingByCaptureDate(entries.getValue().getImages());
                    break;
            }
        }

        // Folder id based clustering done, do special clustering on every found cluster.
        return doSpecialClustering(new ArrayList<>(folderID2Cluster.values()));
    }

    @Override
    public abstract String getAlgorithmName();

    /**
     * Receives sorted, non-empty folder clusters and returns the final cluster list.
     */
    protected abstract List<ClusterInfo> doSpecialClustering(final List<ClusterInfo> initialClusters);
}
