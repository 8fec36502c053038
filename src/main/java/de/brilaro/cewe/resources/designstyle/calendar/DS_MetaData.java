/*
 * Describes one style, mapped to a Style element: its id, a design element id and the article ids
 * it belongs to. compareTo orders styles by id alone, which DS_MetaCatalog uses to sort entries
 * and detect duplicates.
 */
package de.brilaro.cewe.resources.designstyle.calendar;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.TextList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Metadata for one style. articleIds read from XML may be in any order; addArticleId sorts them
 * so that it can binary search.
 */
@Root(name = "Style")
public class DS_MetaData implements Comparable<DS_MetaData> {
    @Attribute
    protected String id;

    @Attribute
    protected String designElementId;

    @TextList(entry = "article")
    protected ArrayList<Integer> articleIds;

    public DS_MetaData() {
    }

    /**
     * Copies and sorts the given list, so later changes to the caller's list don't reach this
     * object; a null list leaves articleIds null.
     */
    public DS_MetaData(String _id, String _designElementId, List<Integer> _articleIds) {
        id = _id;
        designElementId = _designElementId;
        if (_articleIds != null) {
            articleIds = new ArrayList<>(_articleIds);
            Collections.sort(articleIds);
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String _id) {
        id = _id;
    }

    /**
     * Does not rely on articleIds being sorted, since a list unmarshalled from XML may be in any order.
     */
    public synchronized boolean hasArticleId(int _id) {
        if (articleIds == null) {
            return false;
        }

        return articleIds.contains(_id);
    }

    public synchronized void addArticleId(int _id) {
        if (articleIds == null) {
            articleIds = new ArrayList<>();
        }

        // Example: [3, 1] sorts to [1, 3]; adding 2 searches to -2, so it goes in at index 1,
        // giving [1, 2, 3]; adding 3 then finds it at index 2 and changes nothing.
        Collections.sort(articleIds);
        int idx = Collections.binarySearch(articleIds, _id);
        if (idx >= 0) {
            // article is already contained
            return;
        }

        articleIds.add(-(idx + 1), _id);
    }

    @Override
    public int compareTo(@NotNull DS_MetaData _s) {
        // Both ids must be non-null, else NullPointerException.
        return id.compareTo(_s.id);
    }

    @Override
    public int hashCode() {
        int result = (id == null) ? 0 : id.hashCode();
        result = result * 31 + ((articleIds == null) ? 0 : articleIds.hashCode());
        return result;
    }

    @Override
    public String toString() {
        if (id == null) {
            return super.toString();
        }
        return String.format("DS_MetaData '%s' c=%d", id, articleIds == null ? 0 : articleIds.size());
    }

    /**
     * Returns the field itself, not a copy, so a caller's changes alter this object without going
     * through the synchronized methods.
     */
    public ArrayList<Integer> getArticleIds() {
        return articleIds;
    }

    public String getDesignElementId() {
        return designElementId;
    }

    public void setDesignElementId(String designElementId) {
        this.designElementId = designElementId;
    }
}
