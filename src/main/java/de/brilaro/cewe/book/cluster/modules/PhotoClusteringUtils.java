package de.brilaro.cewe.book.cluster.modules;

import de.brilaro.cewe.book.cluster.model.ClusterInfo;
import de.brilaro.cewe.book.cluster.model.WizardImageItem;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Utility class with various static methods and algorithm components.
 */
public final class PhotoClusteringUtils {

    private PhotoClusteringUtils() {
    }

    /**
     * Sorts a given list of image items by their capture date.
     *
     * @param itemsToSort List of image items for sorting.
     */
    public static void sortingByCaptureDate(final List<WizardImageItem> itemsToSort) {
        Collections.sort(itemsToSort, DATE_COMPARATOR);
    }

    /**
     * Sorts a given list of image items by their folders.
     *
     * @param itemsToSort List of image items for sorting.
     */
    public static void sortingByFolder(final List<WizardImageItem> itemsToSort) {
        Collections.sort(itemsToSort, FOLDER_COMPARATOR);
    }

    /**
     * Sorts a given list of image items by their filenames.
     *
     * @param itemsToSort List of image items for sorting.
     */
    public static void sortingByName(final List<WizardImageItem> itemsToSort) {
        Collections.sort(itemsToSort, FILENAME_COMPARATOR);
    }

    /**
     * Splits a single cluster by a time threshold into multiple clusters.
     *
     * @param clusterInfo          The ClusterInfo instance to split.
     *
     * @param timeGapMilliseconds  Time gap threshold in milliseconds between two subsequent image items as the
     *                             delimiter between them.
     *
     * @param incomingItemsSorted  Flag that indicates that the incoming image items of the cluster are already
     *                             time-sorted.
     *
     * @return List of new cluster-objects by splitting a single cluster by the determine time gap between the images.
     */
    public static List<ClusterInfo> splitClusterByCaptureDateTimeGap(final ClusterInfo clusterInfo,
                                                                     final long timeGapMilliseconds,
                                                                     final boolean incomingItemsSorted) {
        // Prepare a list for new cluster objects.
        List<ClusterInfo> newClusterList = new ArrayList<ClusterInfo>();

        // Items of the current cluster shall be sorted by the capture date?
        if (!incomingItemsSorted) {
            // The sort only works on the cluster's own list as long as the cluster has not been
            // split into pages yet; after the split, getImages() returns an unmodifiable copy and
            // the sort fails.
            sortingByCaptureDate(clusterInfo.getImages());
        }

        // Hold items for a cluster and reset it as soon as a new cluster is detected.
        LinkedList<WizardImageItem> currentWizardImageItemCluster = new LinkedList<WizardImageItem>();

        // We split the image item collection by a given time gap between the (time-) subsequent images. If we detect a
        // border between two neighbouring items in regard to the given time gap, a new cluster will be created.
        for (WizardImageItem wizardImageItem : clusterInfo.getImages()) {
            // A new cluster starts when the gap from the previous item reaches the threshold, and
            // gaps are measured only between neighbours. With a 60000 ms threshold, times 0, 30000
            // and 100000 give the clusters [0, 30000] and [100000].
            if (!currentWizardImageItemCluster.isEmpty()) {
                WizardImageItem wizardImageItemLast = currentWizardImageItemCluster.peekLast();

                // Current image item: Is the time gap at least as big as the given time gap?
                if (Math.abs(wizardImageItem.getTimestamp() - wizardImageItemLast.getTimestamp()) >= timeGapMilliseconds) {

                    // Create a new cluster.
                    ClusterInfo newClusterInfo = new ClusterInfo();

                    // Assign the current collection of image items.
                    newClusterInfo.setImages(new ArrayList<WizardImageItem>(currentWizardImageItemCluster));

                    // Store this new cluster object.
                    newClusterList.add(newClusterInfo);

                    // Create a new cluster collection of image items.
                    currentWizardImageItemCluster.clear();
                }

            }

            // A final cluster is always added after the loop, so an empty input yields one empty
            // cluster and never an empty result.
            currentWizardImageItemCluster.add(wizardImageItem);
        }

        // Create a new cluster.
        ClusterInfo newClusterInfo = new ClusterInfo();

        // Assign the current collection of image items.
        newClusterInfo.setImages(new ArrayList<WizardImageItem>(currentWizardImageItemCluster));

        // Store this new cluster object.
        newClusterList.add(newClusterInfo);

        // Return all new created cluster.
        return newClusterList;
    }

    /**
     * Adjusts the number of pages per cluster, so that the cluster pages can match with the available page claims for
     * the current order.
     *
     * @param clusterList The collection of all clusters that may be found in the wizard-image-items collection.
     *
     * @param pagesClaim The available page claims for the current order.
     */
    public static void reducePagesClaimForClusters(List<ClusterInfo> clusterList, int pagesClaim) {

        // The clusters are sorted by a copy of the list, so the caller's order is kept, and the
        // clusters with the most pages are reduced first.
        List<ClusterInfo> clusterListToIterate = new ArrayList<ClusterInfo>(clusterList);
        Collections.sort(clusterListToIterate, CLUSTERSIZE_COMPARATOR);
        Collections.reverse(clusterListToIterate);

        // Round limiter.
        int roundCountDown = 50;

        // In each round at most one front page per cluster is removed, and only if it holds no
        // head item. The cap of 50 rounds ends the loop if no removable page is left, so the
        // requested reduction may not be fully met.
        while (pagesClaim > 0) {
            for (ClusterInfo clusterInfo : clusterListToIterate) {

                // No more reduction necessary?
                if (pagesClaim <= 0) {
                    break;
                }

                // Any need to reduce something in the current cluster?
                if (clusterInfo.getItemsPerPageLists().peek() == null) {
                    continue;
                }

                boolean headItemExists = false;

                for (WizardImageItem wizardImageItem : clusterInfo.getItemsPerPageLists().peek()) {
                    if (wizardImageItem.isHeadItem()) {
                        headItemExists = true;

                        break;
                    }
                }

                if (!headItemExists) {
                    // Pages are removed from the front of each cluster, and the items on them
                    // leave the book.
                    final int removedImageItemCount = clusterInfo.getItemsPerPageLists().pop().size();
                    Log.d(PhotoClusteringUtils.class, "Removed page item list with " + removedImageItemCount + " image items.");
                    pagesClaim--;
                    Log.d(PhotoClusteringUtils.class, "Page claim reduced by 1. Remaining page claims: " + pagesClaim);
                }

                // Eventually quit immediately.
                if (pagesClaim <= 0) {
                    Log.d(PhotoClusteringUtils.class, "Done. No more page claims need to be reduced.");

                    break;
                }
            }

            // Count our loop.
            --roundCountDown;

            // Enough loops driven - break out of it hard.
            if (roundCountDown == 0) {
                return;
            }
        }
    }

    private static final DateComparator DATE_COMPARATOR = new DateComparator();

    /**
     * Compares image items by their capturing date.
     */
    private static final class DateComparator implements Comparator<WizardImageItem> {

        @Override
        public int compare(final WizardImageItem wizardImageItem1, final WizardImageItem wizardImageItem2) {
            // The result is turned into a sign and not returned as a cast int, because narrowing
            // the long difference to an int could flip its sign.
            long differenceCreationTimes = wizardImageItem1.getTimestamp() - wizardImageItem2.getTimestamp();

            if (differenceCreationTimes == 0) {
                return 0;
            }

            return differenceCreationTimes > 0 ? 1 : -1;
        }
    }

    private static final FolderComparator FOLDER_COMPARATOR = new FolderComparator();

    /**
     * Compares image items by their folders.
     */
    private static final class FolderComparator implements Comparator<WizardImageItem> {

        @Override
        public int compare(final WizardImageItem wizardImageItem1, final WizardImageItem wizardImageItem2) {
            // No null check is made, so an item without an album name or file name makes the sort
            // throw.
            return wizardImageItem1.getImageAlbumName().compareTo(wizardImageItem2.getImageAlbumName());
        }
    }

    /**
     * Compares cluster by their page size.
     */
    private static final ClusterSizeComparator CLUSTERSIZE_COMPARATOR = new ClusterSizeComparator();

    private static final class ClusterSizeComparator implements Comparator<ClusterInfo> {

        @Override
        public int compare(final ClusterInfo clusterInfo1, final ClusterInfo clusterInfo2) {
            return Integer.valueOf(clusterInfo1.getItemsPerPageLists().size()).compareTo(Integer.valueOf(clusterInfo2.getItemsPerPageLists().size()));
        }
    }

    private static final FileNameComparator FILENAME_COMPARATOR = new FileNameComparator();

    /**
     * Compares image items by their filenames.
     */
    private static final class FileNameComparator implements Comparator<WizardImageItem> {

        @Override
        public int compare(final WizardImageItem wizardImageItem1, final WizardImageItem wizardImageItem2) {
            return wizardImageItem1.getImageName().compareTo(wizardImageItem2.getImageName());
        }
    }
}
