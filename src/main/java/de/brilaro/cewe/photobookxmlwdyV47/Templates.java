/*
 * Holds a product's template list and derives the distinct subcategory and page type values found
 * across all template filters. Both queries read every template's filter, gather the values in a
 * set to drop duplicates, and copy them into a new list whose order follows the set, not the
 * templates.
 */
package de.brilaro.cewe.photobookxmlwdyV47;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * A list of templates defined within the template attribute of a product.
 */
@Root(name = "templates2")
public class Templates implements Serializable
{

    /**
     * Fixed identity for Java serialization, so stored instances keep loading while the fields
     * stay compatible.
     */
    private static final long serialVersionUID = -6898749704240752240L;

    @ElementList(entry = "template")
    private List<Template> templates;

    public List<Template> getTemplates()
    {
        return templates;
    }

    public void setTemplates(List<Template> templates)
    {
        this.templates = templates;
    }

    public List<String> getAvailableSubcategories()
    {
        // Templates, each filter and its subcategory list must be non-null. Example: subcategories
        // [a, b] and [b] yield a and b once each.
        HashSet<String> subnames = new HashSet<>();
        for (Template t : templates)
        {
            List<InnerElementString> subcat = t.getFilter().getSubCategories();
            for (InnerElementString s : subcat)
                if (!subnames.contains(s.getValue()))
                    subnames.add(s.getValue());
        }
        List<String> retList = new ArrayList<>(subnames);
        return retList;
    }

    public List<String> getAvailablePageTypes()
    {
        HashSet<String> subnames = new HashSet<>();
        for (Template t : templates)
        {
            List<InnerElementString> subcat = t.getFilter().getPageTypes();
            for (InnerElementString s : subcat)
                if (!subnames.contains(s.getValue()))
                    subnames.add(s.getValue());
        }
        List<String> retList = new ArrayList<>(subnames);
        return retList;
    }
}
