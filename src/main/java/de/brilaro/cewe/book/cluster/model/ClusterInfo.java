package de.brilaro.cewe.book.cluster.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * Holds all involved image items for calculating a cluster to a photobook.
 * Contains additional data and methods to dispatch the assigned image items to the various page-related image stacks.
 */
public class ClusterInfo {

    /**
     * Contained image items.
     *
     * @see #getImages()
     */
    private List<WizardImageItem> wizardImageItems = new ArrayList<WizardImageItem>();

    /**
     * List of all image item lists for each created page. Each created page has its own list of image items.
     *
     * @see #getItemsPerPageLists()
     */
    private LinkedList<List<WizardImageItem>> wizardItemsPerPageLists = new LinkedList<List<WizardImageItem>>();

    /**
     * Helper object to hold information about the content distribution of the image items in regard to the estimated
     * page claim.
     */
    private ItemsDistributionInfoHelper itemsDistributionInfoHelper;

    /**
     * Calculates the page content distribution according to the estimated page claim.
     *
     * @param placeableItemsOnPage      The page carrying factor. Describes how many image items can be placed on a
     *                                  single page of a cluster.
     *
     * @param minimumRequiredItemsCount Minimum required filled up items per page.
     */
    public void calculateItemDistribution(final float placeableItemsOnPage, final int minimumRequiredItemsCount) {

        // Holds the average items per page.
        float itemsPerPage = 0.0f;

        // Check for negative values.
        if (placeableItemsOnPage < 0) {
            // Zero is let through, which makes the division by placeableItemsOnPage in the helper
            // yield infinity or NaN, and Math.round then clamps that to a huge claim or to 0.
            throw new IllegalArgumentException("You can't place a negative amount of picture on a photobook page.");
        }

        // Create a distribution helper instance and tell it how many image items has to be put on the pages per cluster.
        itemsDistributionInfoHelper = new ItemsDistributionInfoHelper(placeableItemsOnPage, wizardImageItems.size());

        // Get the item count per page for the floored "rest" items.
        int itemCountPerPageForFlooredRestItems = getItemDistributionInfo().getItemsCountPerPageForFloorItems();

        // Get the item count per page for the ceiled "rest" items.
        int itemCountPerPageForCeiledRestItems = getItemDistributionInfo().getItemsCountPerPageForCeilItems();

        // Create a collection of items with respect to the page claim.
        int pagesClaim = getItemDistributionInfo().getPagesClaim();

        // Keeps the sum of the assigned items.
        int itemsAssigned = 0;

        // Fill up collections until all image items are assigned to the item collections.
        while (wizardImageItems.size() > 0 && pagesClaim > 0) {
            // Each page takes the floor size while the running average is at or above the target
            // and the ceil size while it is below, so page sizes alternate to keep the average
            // near placeableItemsOnPage. For 2.5 the sizes run 3, 2, 3, 2.
            int itemsPerPageCount;

            // Keep track of the average items count per page.
            if (itemsPerPage >= placeableItemsOnPage) {
                // This branch is also taken on later pages whenever the running average has
                // reached the target.
                itemsPerPageCount = itemCountPerPageForFlooredRestItems;
            }
            else {
                // The first page always lands here because itemsPerPage starts at 0.0 and only a
                // non-negative target can reach this point.
                itemsPerPageCount = itemCountPerPageForCeiledRestItems;
            }

            // Not enough items for the next page?
            if (itemsPerPageCount > wizardImageItems.size() || pagesClaim == 1) {
                // The last claimed page takes every remaining item, so no item is left unassigned
                // once the claim runs out. With 10 items and a claim of 3 at 2.5 per page, the
                // pages hold 3, 2 and 5.
                itemsPerPageCount = wizardImageItems.size();
            }

            // Keep placeable items per page at minimum 1.
            if (itemsPerPageCount < 1) {
                // Only reached when no items remain to pick from, since the helper never returns a
                // size below 1.
                itemsPerPageCount = 1;
            }

            // Add descending from top of the collection a sublist of item with the signed treshold.
            List<WizardImageItem> wizardImageItemsForCurrentPage = new ArrayList<WizardImageItem>();
            // The items are copied out of the subList view before removeAll changes the backing
            // list, because a view of a changed list must not be used.
            wizardImageItemsForCurrentPage.addAll(wizardImageItems.subList(0, itemsPerPageCount));

            // Add the sublist as an item list for one page.
            wizardItemsPerPageLists.add(wizardImageItemsForCurrentPage);

            // Remove the assigned image items from the collection.
            wizardImageItems.removeAll(wizardImageItemsForCurrentPage);

            // Decrease page claim.
            pagesClaim--;

            // Count sliced and removed image items.
            itemsAssigned += itemsPerPageCount;

            // Calculate the average items per page.
            itemsPerPage = (float) itemsAssigned / wizardItemsPerPageLists.size();
        }

        // Tidy up. Avoid for a cluster an uniform distribution of image items across all of its pages.
        avoidUniformDistributionHelper(wizardItemsPerPageLists, minimumRequiredItemsCount);
    }

    /**
     * Scans the preliminary distributed images items for all pages of a photobook and shuffles some items between
     * two subsequent pages.
     *
     * @param wizardItemsPerPageLists     All image items for the created photobook grouped as a collection of pages.
     *
     * @param minimumRequiredItemsOnPages Minimum required items on a page.
     */
    private void avoidUniformDistributionHelper(final List<List<WizardImageItem>> wizardItemsPerPageLists,
                                                final int minimumRequiredItemsOnPages) {

        // Pages are taken in disjoint pairs (0,1), (2,3) and so on, and with an odd page count the
        // last page is never compared. Random is unseeded, so the result differs from run to run.
        Iterator<List<WizardImageItem>> itemListIterator = wizardItemsPerPageLists.iterator();
        Random r = new Random();

        // Walk through the list and check if two image lists has to be shuffled?
        while (itemListIterator.hasNext()) {
            List<WizardImageItem> firstItemListToCompare = itemListIterator.next();

            if (itemListIterator.hasNext()) {
                // The two flags below are combined into an OR, because the AND term adds nothing.
                List<WizardImageItem> secondItemListToCompare = itemListIterator.next();

                // The first list of image items has less than the minimum required items?
                boolean firstListToCompareTooSparse = firstItemListToCompare.size() < minimumRequiredItemsOnPages;

                // The second list of image items has less than the minimum required items?
                boolean secondListToCompareTooSparse = secondItemListToCompare.size() < minimumRequiredItemsOnPages;

                // Either of the compared image item lists consists of less than the minimum required items?
                boolean itemListsShoudBeShuffled = (firstListToCompareTooSparse && secondListToCompareTooSparse) ||
                        (firstListToCompareTooSparse || secondListToCompareTooSparse);

                // Only item lists with a sparse page are candidates for shuffling.
                if (itemListsShoudBeShuffled) {

                    // Roulette test.
                    if (r.nextFloat() < 0.4f) {
                        // Only a single item moves per pair, and only if both pages keep at least
                        // one item afterwards, so no page is ever emptied.
                        int firstListImageItemsCount = firstItemListToCompare.size();
                        int secondListImageItemsCount = secondItemListToCompare.size();

                        // If the first page is sparse and the second is not, or the coin toss
                        // fails, one item moves from the second page to the first, and the item
                        // order across pages is kept.
                        if (firstListImageItemsCount > 1 && secondListImageItemsCount > 1) {
                            // Move an item to the second list if it is sparse (by chance) or if the first one is not sparse.
                            if ((secondListToCompareTooSparse && r.nextBoolean()) || !firstListToCompareTooSparse) {
                                // Write last image item of the first list into the slice list.
                                secondItemListToCompare.add(0, firstItemListToCompare.get(firstListImageItemsCount - 1));

                                // Remove the last image item from the assignment list.
                                firstItemListToCompare.remove(firstListImageItemsCount - 1);
                            }
                            else {
                                // Write first image item of the second list into the assignment list.
                                firstItemListToCompare.add(secondItemListToCompare.get(0));

                                // Remove the first image item from the slice list.
                                secondItemListToCompare.remove(0);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds a single image item.
     *
     * @param wizardImageItem Image item.
     */
    public void addImage(WizardImageItem wizardImageItem) {
        // Items may only be added before the page split, since calculateItemDistribution takes
        // items from this list and a later add would mix unassigned items with split ones.
        if (!wizardItemsPerPageLists.isEmpty()) {
            throw new IllegalStateException("You are not allowed to call the method at this point.");
        }
        wizardImageItems.add(wizardImageItem);
    }

    /**
     * Sets the list of images of this cluster.
     *
     * @param wizardImageItems List of image items.
     */
    public void setImages(List<WizardImageItem> wizardImageItems) {
        // The given list is stored without a copy, and calculateItemDistribution later removes
        // items from it, so it must be mutable and is changed for the caller too.
        this.wizardImageItems = wizardImageItems;
    }

    /**
     * Gets all image items in a flat list structure.
     *
     * @return Flat list of all image items for this cluster.
     */
    public List<WizardImageItem> getImages() {
        // Before the split the live list is returned so callers, such as the date sort, can
        // reorder it in place. After the split the items are in the page lists.
        if (wizardItemsPerPageLists.isEmpty()) {
            // Just return the unprocessed image items.
            return wizardImageItems;
        }
        else {
            // Return an unmodifiable copy of all image items, page by page, followed by any not assigned to a page.
            // Callers may have set the images to the pages' items again, or share a page list, so none is added twice.
            List<WizardImageItem> allImageItems = new ArrayList<WizardImageItem>();
            for (List<WizardImageItem> pageItems : wizardItemsPerPageLists) {
                allImageItems.addAll(pageItems);
            }
            for (WizardImageItem item : wizardImageItems) {
                if (!allImageItems.contains(item)) {
                    allImageItems.add(item);
                }
            }
            return Collections.unmodifiableList(allImageItems);
        }
    }

    /**
     * Gets a deque structure of photobook pages and their related image item lists.
     *
     * @return Collection of image item lists, grouped per photobook page to be calculated for the current order.
     */
    public LinkedList<List<WizardImageItem>> getItemsPerPageLists() {
        return wizardItemsPerPageLists;
    }

    /**
     * Gets the distribution info for all items and the expected page claim for a cluster.
     *
     * @return Distribution information for the current order.
     */
    private ItemsDistributionInfoHelper getItemDistributionInfo() {
        return itemsDistributionInfoHelper;
    }

    /**
     * Internal helper class for calculating the page claim for a cluster and carrying this information.
     */
    public static final class ItemsDistributionInfoHelper {

        private int pagesClaim;
        private int itemsPerPageFloor;
        private int itemsPerPageCeil;

        private ItemsDistributionInfoHelper(final float placeableItemsOnPage, final int itemsCount) {
            calculateDistribution(placeableItemsOnPage, itemsCount);
        }

        private void calculateDistribution(final float placeableItemsOnPage, final int itemsCount) {
            // The page count is rounded to the nearest whole number, so 10 items at 2.5 per page
            // give 4, and 7 items at 3.0 give round(2.33) = 2.
            pagesClaim = Math.round((float) itemsCount / placeableItemsOnPage);
            // Both sizes are at least 1, so a target below 1 still puts one item on each page. A
            // target of 2.5 gives floor 2 and ceil 3, and a whole number gives the same value for
            // both.
            itemsPerPageFloor = Math.max(1, (int) Math.floor(placeableItemsOnPage));
            itemsPerPageCeil = Math.max(1, (int) Math.ceil(placeableItemsOnPage));
        }

        public int getItemsCountPerPageForFloorItems() {
            return itemsPerPageFloor;
        }

        public int getItemsCountPerPageForCeilItems() {
            return itemsPerPageCeil;
        }

        public int getPagesClaim() {
            return pagesClaim;
        }
    }
}
