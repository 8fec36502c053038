/*
 * Carries one default-layout entry of a construction manual as three read-only attributes with no
 * setters. Manuals such as the direct-postcard one hold a list of these entries.
 */
package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * A default layout of a group of the product: group, layout and how many photos it holds.
 */
@Root(name = "layout")
public class Layout {
    @Attribute
    private String groupId;
    @Attribute
    private String layoutId;
    @Attribute
    private int photos;

    public String getGroupId() {
        return groupId;
    }

    public String getLayoutId() {
        return layoutId;
    }

    public int getPhotos() {
        return photos;
    }
}
