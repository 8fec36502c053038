/*
 * Feeds DefaultClusteringService two bursts of 30 photos at different coordinates, taken one
 * minute apart within a burst and 180 days apart between bursts. It expects exactly two clusters
 * whose medias all share one URI prefix.
 */
package de.obberix.calvin;

import static org.junit.Assert.assertEquals;

import de.obberix.calvin.clustering.DefaultClusteringService;
import de.obberix.calvin.clustering.data.ClusterOfClusters;
import de.obberix.calvin.clustering.data.ClusterableMedia;
import de.obberix.calvin.clustering.data.Coordinate;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ClusteringServiceTest {
    private static final long MINUTE = 60_000L;
    private static final long DAY = 24 * 60 * MINUTE;

    private static void addTrip(List<ClusterableMedia> medias, String prefix, long start, Coordinate where) {
        for (int i = 0; i < 30; i++) {
            // Each URI is the prefix plus the index, and each timestamp is the start plus i
            // minutes, so a burst covers 29 minutes.
            medias.add(new ClusterableMedia(prefix + i, start + i * MINUTE, 4000, 3000, where));
        }
    }

    @Test
    public void photosFarApartInTimeGoToDifferentClusters() {
        List<ClusterableMedia> medias = new ArrayList<>();
        long march = 1583020800000L; // 2020-03-01 UTC
        addTrip(medias, "paris-", march, new Coordinate(48.85, 2.35));
        addTrip(medias, "rome-", march + 180 * DAY, new Coordinate(41.9, 12.5));

        List<ClusterOfClusters> clusters = new DefaultClusteringService(null, null).cluster(medias);

        assertEquals(2, clusters.size());
        for (ClusterOfClusters c : clusters) {
            assertEquals(30, c.getMedias().size());
            // "paris-" and "rome-" differ within their first five characters, so substring(0, 5)
            // tells the bursts apart.
            String prefix = c.getMedias().get(0).getUri().substring(0, 5);
            for (ClusterableMedia m : c.getMedias()) {
                assertEquals(prefix, m.getUri().substring(0, 5));
            }
        }
    }
}
