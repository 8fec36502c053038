package de.brilaro.android.core.ui.mvw.model;

/**
 * Holds the on-screen items of an arrangement where only some logical items are instantiated.
 */
public class PartiallyInstantiatedArrangement<ItemType>
{
    /**
     * This is the internal representation of an instantiated item on screen.
     */
    private static class AssignedItem<ItemType>
    {
        int width;
        int height;
        ItemType item;
        float appliedScaleFactor;
        /**
         * Index of the item in the full data set, a long so it is not limited to int range.
         */
        long logicalIndex;
    }

    /**
     * The internal representation of one line.
     */
    private static class InstantiatedRow
    {
    }
}
