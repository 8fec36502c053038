/*
 * Contract for turning a flat image list into clusters under a given ordering, plus a descriptive
 * name for the algorithm.
 */
package de.brilaro.cewe.book.cluster.clustering;

import de.brilaro.cewe.book.cluster.model.ClusterInfo;
import de.brilaro.cewe.book.cluster.model.WizardData;
import de.brilaro.cewe.book.cluster.model.WizardImageItem;

import java.util.List;

public interface ClusteringAlgorithm {

    List<ClusterInfo> calculateClusters(final WizardData.OrderType orderType, final List<WizardImageItem> allImages);

    String getAlgorithmName();
}
