/*
 * Groups a list of clusterable media into a list of ClusterOfClusters.
 */
package de.obberix.calvin.clustering

import de.obberix.calvin.clustering.data.ClusterOfClusters
import de.obberix.calvin.clustering.data.ClusterableMedia

public interface ClusteringService {
    fun cluster(medias: List<ClusterableMedia>): List<ClusterOfClusters>
}
