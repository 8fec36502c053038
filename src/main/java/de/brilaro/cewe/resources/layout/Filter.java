/*
 * Holds a layout's filter values as one list per filter kind, each read from repeated elements by
 * the XML serializer. join unions another filter's values into this one, and the copy constructor
 * uses it on an empty filter. values lets LayoutMeta pick the list for a FilterEnum. Lists absent
 * from the XML stay null, and the getters differ in whether they pass that null on.
 */
package de.brilaro.cewe.resources.layout;

import de.brilaro.cewe.xtci.model.InnerElementString;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The filter values of a layout template (one element per value, named by the filter: theme,
 * type, orientation, pagetype, subcategory, product, intendetAlignment, articleCategory, style,
 * ratio).
 */
@Root(name = "filter")
public class Filter implements Serializable {
    /**
     * Each list stays null when no such element was read, and join keeps it null when both sides
     * lack it.
     */
    @ElementList(entry = "theme")
    List<InnerElementString> themes;
    @ElementList(entry = "type")
    List<InnerElementString> types;
    @ElementList(entry = "orientation")
    List<InnerElementString> orientations;
    @ElementList(entry = "pagetype")
    List<InnerElementString> pageTypes;
    @ElementList(entry = "subcategory")
    List<InnerElementString> subCategories;
    @ElementList(entry = "product")
    List<InnerElementString> products;
    @ElementList(entry = "intendetAlignment")
    List<InnerElementString> intendedAlignments;
    @ElementList(entry = "articleCategory")
    List<InnerElementString> articleCategories;
    @ElementList(entry = "style")
    List<InnerElementString> styles;
    @ElementList(entry = "ratio")
    List<InnerElementString> ratios;

    public Filter() {
    }

    /**
     * A copy with its own lists.
     */
    public Filter(Filter other) {
        // Every list of the new filter starts null, so union copies each non-empty list of other
        // into a new list; an empty or null list of other stays null here.
        join(other);
    }

    private static List<InnerElementString> union(List<InnerElementString> a, List<InnerElementString> b) {
        // When b adds nothing, a is returned as it is, null included.
        if (b == null || b.isEmpty()) {
            return a;
        }
        // Copies a before adding so the given list is not changed. Entries of b are added as fresh
        // InnerElementString objects, while entries of a stay the same objects.
        List<InnerElementString> ret = a == null ? new ArrayList<InnerElementString>() : new ArrayList<>(a);
        for (InnerElementString s : b) {
            // Duplicates are judged by InnerElementString's equals, so whether equal values are
            // skipped depends on that class.
            if (!ret.contains(s)) {
                ret.add(new InnerElementString(s.getValue()));
            }
        }
        return ret;
    }

    /**
     * Adds the other filter's values.
     */
    public void join(Filter other) {
        // For example, themes [a] joined with [a, b] become [a, b] when equals compares values;
        // kinds that other lacks are left as they were.
        themes = union(themes, other.themes);
        types = union(types, other.types);
        orientations = union(orientations, other.orientations);
        pageTypes = union(pageTypes, other.pageTypes);
        subCategories = union(subCategories, other.subCategories);
        products = union(products, other.products);
        intendedAlignments = union(intendedAlignments, other.intendedAlignments);
        articleCategories = union(articleCategories, other.articleCategories);
        styles = union(styles, other.styles);
        ratios = union(ratios, other.ratios);
    }

    /**
     * @return the intended alignments (e.g. "BOTTOM", "RIGHT"), or null when the filter has none
     */
    public List<InnerElementString> getIntendedAlignments() {
        return intendedAlignments;
    }

    public List<InnerElementString> getSubCategories() {
        // Unlike the other getters, this never returns null: a missing list gives a new empty one,
        // which is not stored.
        return subCategories == null ? new ArrayList<InnerElementString>() : subCategories;
    }

    public void setPageTypes(List<InnerElementString> pageTypes) {
        // Stores the given list itself, so later changes to it show in this filter.
        this.pageTypes = pageTypes;
    }

    /**
     * The values of the filter kind; the area counts are no filter values.
     */
    List<InnerElementString> values(FilterEnum type) {
        switch (type) {
            case Theme:
                return themes;
            case Type:
                return types;
            case Orientation:
                return orientations;
            case PageType:
                return pageTypes;
            case Subcategory:
                return subCategories;
            case Product:
                return products;
            case IntendedAlignment:
                return intendedAlignments;
            case ArticleCategory:
                return articleCategories;
            case Style:
                return styles;
            case Ratio:
                return ratios;
            // Reached for the area-count kinds, which LayoutMeta fills from the layout itself.
            default:
                return null;
        }
    }
}
