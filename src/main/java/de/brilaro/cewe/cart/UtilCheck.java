/*
 * Static helpers for pre-order checks. unwrap turns a std Result into its value or an IOException,
 * and checkEmptyAreas counts a group's image areas into a ResultCheckEmptyAreas that answers empty
 * and full queries.
 */
package de.brilaro.cewe.cart;

import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.Group;

import java.io.IOException;

import std.Err;
import std.Result;

/**
 * Checks on projects before they are ordered, and unwrapping of results for the production code.
 */
public class UtilCheck {
    /**
     * How many checks run side by side (the developer console may change it).
     */
    public static int NUM_CHECK_THREADS = Math.max(1, Runtime.getRuntime().availableProcessors());

    private UtilCheck() {
    }

    /**
     * The value of an ok result; a failed result is thrown as IOException carrying the error.
     */
    public static <T, E extends Err<?>> T unwrap(Result<T, E> result) throws IOException {
        if (result.isOk()) {
            return result.get();
        }
        E err = result.getErr();
        // The error's string form becomes the message and its asException the cause, so callers
        // can catch one checked type for every failure.
        throw new IOException(String.valueOf(err), err.asException());
    }

    /**
     * How many of the group's image areas are filled.
     */
    public static ResultCheckEmptyAreas checkEmptyAreas(Group group) {
        int images = 0;
        int empty = 0;
        for (Area area : group.getSortedAreas()) {
            // Only areas with an AreaImage abstraction are counted; other areas affect neither
            // count.
            if (area.hasAbstraction(AreaImage.class)) {
                images++;
                if (area.getAbstraction(AreaImage.class).getImage() == null) {
                    empty++;
                }
            }
        }
        return new ResultCheckEmptyAreas(images, empty);
    }

    /**
     * Example: 3 image areas with 3 empty is empty and not full; 3 with 0 empty is full; a group
     * without image areas is full but not empty.
     */
    public static class ResultCheckEmptyAreas {
        private final int imageAreas;
        private final int emptyImageAreas;

        public ResultCheckEmptyAreas(int imageAreas, int emptyImageAreas) {
            this.imageAreas = imageAreas;
            this.emptyImageAreas = emptyImageAreas;
        }

        /**
         * True when the group has image areas and none of them holds an image.
         */
        public boolean isGroupEmpty() {
            return imageAreas > 0 && emptyImageAreas == imageAreas;
        }

        /**
         * True when every image area holds an image.
         */
        public boolean isGroupFull() {
            return emptyImageAreas == 0;
        }
    }
}
