/*
 * Static helpers for virtual file systems. flatten walks a data object tree depth-first,
 * collecting each object before its children, so a whole subtree can be handled as one list.
 */
package de.brilaro.vfs;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for virtual file systems.
 */
public final class UtilVFS {
    /**
     * The private constructor keeps the class from being instantiated.
     */
    private UtilVFS() {
    }

    /**
     * A transaction that writes data somewhere; sub-interfaces name the write method.
     */
    public interface WriteTransaction {
    }

    /**
     * The object and all objects below it, parents before their children.
     */
    public static List<VirtualDataObject> flatten(VirtualDataObject root) throws FileSystemException {
        List<VirtualDataObject> result = new ArrayList<>();
        flatten(root, result);
        return result;
    }

    /**
     * Pre-order: root, first child, that child's whole subtree, then the next child. Recursion
     * depth equals tree depth, and every container's children are fetched through getChildren.
     */
    private static void flatten(VirtualDataObject vdo, List<VirtualDataObject> result) {
        result.add(vdo);
        if (vdo.isContainer()) {
            for (VirtualDataObject child : vdo.getChildren()) {
                flatten(child, result);
            }
        }
    }
}
