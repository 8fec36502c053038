/*
 * Joins two collections of joinable elements pairwise. Each left item is merged with the first
 * right item whose join returns non-null, and that right item is used up. Unmatched left items
 * pass through unchanged, and the remaining right items are appended at the end.
 */
package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.xml.serializer.reflection.CustomUnmarshalling;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class Utils {
    public static <Y extends JoinableElement<Y>> List<Y> joinCollections2(Collection<Y> left, Collection<Y> right) throws CustomUnmarshalling.UnmarshallingException {
        List<Y> result = new ArrayList<Y>();
        // The loops work on copies, so the caller's collections are not modified.
        List<Y> a = new ArrayList<Y>(left);
        List<Y> b = new ArrayList<Y>(right);
        for (Y itemA : a) {
            Y joined = null;
            for (Y itemB : b) {
                joined = itemA.join(itemB);
                if (joined != null) {
                    // Removing inside the for-each works only because the loop breaks right after
                    // it; the removal also stops one right item from matching two left items.
                    b.remove(itemB);
                    break;
                }
            }
            result.add((joined != null) ? joined : itemA);
        }
        result.addAll(b);
        return result;
    }
}
