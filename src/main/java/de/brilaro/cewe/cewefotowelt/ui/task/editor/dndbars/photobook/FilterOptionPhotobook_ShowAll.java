/*
 * Defines a photobook layout option that spans the whole book rather than the current page. The
 * constructor takes the book editor's design style and collects the layout collections of every
 * group, in the engine's group order. Because the result covers all groups, a group change neither
 * redefines it nor adds a page type filter. Equality compares the display name, the design style
 * and the collection ids by content.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.dndbars.photobook;

import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter.FilterOption;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter.UserDefinedLayouts;
import de.brilaro.cewe.resources.LayoutProvider;
import de.brilaro.cewe.wdyppm.v1.GroupId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilterOptionPhotobook_ShowAll extends FilterOptionPhotobook
{
    public FilterOptionPhotobook_ShowAll(BarControllerPhotobook barControllerPhotobook) throws InterruptedException
    {
        super(barControllerPhotobook);
        // Replaces the null design style that the placeholder super constructor set, so that
        // gatherLayoutCollections has a style to query.
        this.designStyle = barControllerPhotobook.getBookEditor().getDesignStyle().getDesignElementId();
        setLayoutCollections(gatherLayoutCollections()); //for each page, gather all layout collections
    }

    @Override
    public boolean equals(FilterOption filterOption)
    {
        if (!(filterOption instanceof FilterOptionPhotobook_ShowAll)) return false;
        // Only another show-all option can match. The collection arrays are compared element by
        // element, in order.
        return (displayName.equals(filterOption.getDisplayName()) && (designStyle.equals(((FilterOptionPhotobook) filterOption).getDesignStyle()) && Arrays.equals(layoutCollections, filterOption.getLayoutCollections())));
    }

    @Override
    public boolean needsRedefineAfterGroupChange()
    {
        // No rebuild is needed after a group change, because the collections already cover every
        // group.
        return false;
    }

    @Override
    public FilterOptionPhotobook_ShowAll redefineAfterGroupChange() throws InterruptedException
    {
        return this;
    }

    String[] gatherLayoutCollections() throws InterruptedException
    {
        // The capacity of 64 is only an initial size. The list grows as needed.
        List<String> layoutCollections = new ArrayList<>(64);
        List<GroupId> groupIdsOrdered = barControllerPhotobook.getEditor().getPrjEngineCtrl().getGroupIdsOrdered();
        for (GroupId groupId : groupIdsOrdered)
        {
            // A group whose lookup fails contributes {null}, so a null id may enter the list, but
            // only once because of the contains check.
            String[] collectionIds = getLayoutCollectionsPage(this.barControllerPhotobook, groupId, designStyle);
            for (String collectionId : collectionIds)
            {
                if (!layoutCollections.contains(collectionId))
                {
                    layoutCollections.add(collectionId);
                }
            }
        }

        //always add user defined layouts
        layoutCollections.add(UserDefinedLayouts.USER_DEFINED_LAYOUTS_COLLECTION_ID);

        return layoutCollections.toArray(new String[layoutCollections.size()]);
    }

    /**
     * Left empty, so there is no cover or normal-page restriction, unlike in the parent class.
     */
    @Override
    public void addAdditionalFilters(List<LayoutProvider.Filter> filters)
    {

    }
}
