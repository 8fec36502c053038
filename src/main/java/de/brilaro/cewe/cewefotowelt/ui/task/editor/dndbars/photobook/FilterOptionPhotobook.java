/*
 * Defines a photobook layout filter option made of a display name, a design style id and the
 * layout collection ids to show. redefineAfterGroupChange recomputes the collections for the
 * current page group. It uses only the option's own design style when one is set, and otherwise
 * joins the collections of every locally present design style. getLayoutCollectionsPage merges the
 * collections of the left and right page orientations and appends the user-defined layouts id.
 * addAdditionalFilters restricts layouts to cover or normal page types, depending on the current
 * group.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.dndbars.photobook;

import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter.FilterOption;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter.UserDefinedLayouts;
import de.brilaro.cewe.book.DesignStyleV2.PageProperties;
import de.brilaro.cewe.book.DesignStyleV2.exceptions.ApplicationException;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.LayoutProvider;
import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.resources.designstyle.V2.model.Orientation;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.layout.FilterEnum;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.core.collections.Arrays;
import de.brilaro.core.log.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Display Filter for Photobook
 * <p/>
 */
class FilterOptionPhotobook implements FilterOption
{
    /**
     * Collection ids used for filtering. The placeholder constructor sets {null}, which is also
     * the fallback that getLayoutCollectionsPage returns on failure.
     */
    protected String[] layoutCollections;
    protected String displayName;

    public static String USER_DEFINED_STYLE = "user_defined_style";
    protected BarControllerPhotobook barControllerPhotobook;
    protected String designStyle;

    public FilterOptionPhotobook(BarControllerPhotobook barControllerPhotobook, String displayName, String designStyle, String[] layoutCollections)
    {
        this.barControllerPhotobook = barControllerPhotobook;
        this.displayName = displayName;
        this.designStyle = designStyle;
        this.layoutCollections = layoutCollections;
    }

    /**
     * Creates a placeholder option with the display name "none", no design style and a single null
     * collection.
     */
    public FilterOptionPhotobook(BarControllerPhotobook barControllerPhotobook)
    {
        this.barControllerPhotobook = barControllerPhotobook;
        displayName = "none";
        designStyle = null;
        layoutCollections = new String[] { null };
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }


    public String getDesignStyle()
    {
        return designStyle;
    }

    public void setDesignStyle(String designStyle)
    {
        this.designStyle = designStyle;
    }

    @Override
    public String getDisplayName()
    {
        return displayName;
    }


    @Override
    public String[] getLayoutCollections()
    {
        return layoutCollections;
    }

    public void setLayoutCollections(String[] layoutCollections)
    {
        this.layoutCollections = layoutCollections;
    }

    @Override
    public boolean needsRedefineAfterGroupChange()
    {
        // Always true, so callers rebuild this option after every group change.
        return true;
    }

    @Override
    public FilterOptionPhotobook redefineAfterGroupChange() throws InterruptedException
    {
        // With a design style set, a new option holding that style's collections for the current
        // group is returned, and this instance stays unchanged.
        if (designStyle != null)
            return new FilterOptionPhotobook(barControllerPhotobook, displayName, designStyle, getLayoutCollectionsForCurrentPage(designStyle));

        try
        {//if no designStyle is set on this, the collections of all locally present design styles for the current group/page are gathered
            List<String> foundLayoutCollections = new ArrayList<>();

            CWResources cwResources = barControllerPhotobook.getBookEditor().getResources();
            // All locally present design styles are visited, whether or not the book uses them.
            DLCManager.DesignStyleMeta[] locallyPresentDesignStyles = cwResources.getDlcManager().getAllLocallyPresentDesignStyles();
            for (DLCManager.DesignStyleMeta ds : locallyPresentDesignStyles)
            {
                foundLayoutCollections.addAll(Arrays.toList(getLayoutCollectionsForCurrentPage(ds.getDesignElementId())));
            }

            return new FilterOptionPhotobook(barControllerPhotobook, displayName, designStyle, foundLayoutCollections.toArray(new String[foundLayoutCollections.size()]));
        }
        catch (IOException e)
        {
            Log.e(getClass(), e);
            // An IOException is logged and this option is returned unchanged, so the previously
            // computed collections stay in use.
            return this;
        }
    }

    String[] getLayoutCollectionsForCurrentPage(String designStyleId) throws InterruptedException
    {
        // The group is always the bar controller's current group.
        return getLayoutCollectionsPage(barControllerPhotobook, this.barControllerPhotobook.getPrjGrpId(), designStyleId);
    }

    /**
     * get available layout_collections: combines layout_collection for all LT provided by design_style
     *
     * @return list of design_element_id's
     */
    static String[] getLayoutCollectionsPage(BarControllerPhotobook barControllerPhotobook, GroupId groupId, String designStyleId) throws InterruptedException
    {
        try
        {
            // The design style definition is loaded through the resources module's DLC manager.
            CWMResources resourcesModule = barControllerPhotobook.getEditor().getCEWE().getModule(CWMResources.class);
            CWResources cwResources = resourcesModule.getFactory();

            DesignStyleV2 designStyle = cwResources.getDlcManager().getDesignStyle(designStyleId);

            // Orientations are matched separately for the left and the right bleed plane of the
            // group, because the two sides can provide different collections.
            Orientation leftMatchingOrientation = PageProperties.findMatchingOrientation(designStyle, barControllerPhotobook.getBookEditor().getDocument(), cwResources, groupId, PlaneType.LeftPageBleed);
            Orientation rightMatchingOrientation = PageProperties.findMatchingOrientation(designStyle, barControllerPhotobook.getBookEditor().getDocument(), cwResources, groupId, PlaneType.RightPageBleed);

            String[] layoutCollectionDesignElementIds = leftMatchingOrientation.getLayoutCollectionsDesignElementIds();
            List<String> collectionIds = Arrays.toList(layoutCollectionDesignElementIds);

            String[] layoutCollectionDesignElementIds1 = rightMatchingOrientation.getLayoutCollectionsDesignElementIds();

            // Left-side ids come first, and right-side ids are appended only if they are missing.
            // For example, left [a, b] and right [b, c] give [a, b, c] before the user-defined id
            // is added.
            for (String layoutCollectionId : layoutCollectionDesignElementIds1)
            {
                if (!collectionIds.contains(layoutCollectionId))
                {
                    collectionIds.add(layoutCollectionId);
                }
            }

            //always add user defined layouts
            collectionIds.add(UserDefinedLayouts.USER_DEFINED_LAYOUTS_COLLECTION_ID);
            return collectionIds.toArray(new String[collectionIds.size()]);
        }
        catch (ApplicationException e)
        {
            Log.e(FilterOptionPhotobook.class, e);
        }
        catch (DLCManager.DLCManagerException e)
        {
            Log.e(FilterOptionPhotobook.class, e);
        }

        // Reached only when one of the two caught exceptions was thrown. It gives the same {null}
        // array as the placeholder constructor.
        return new String[] { null };
    }

    /**
     * This overloads equals with a FilterOption parameter and does not override Object.equals. It
     * reports no option as equal, this option included.
     */
    @Override
    public boolean equals(FilterOption filterOption)
    {
        return false;
    }

    @Override
    public void addAdditionalFilters(List<LayoutProvider.Filter> filters)
    {
        // The group is compared by identity with GroupId.Cover. The cover gets the "fullcover"
        // page type and every other group gets "normalpage".
        if (barControllerPhotobook.getPrjGrpId() == GroupId.Cover)
        {
            filters.add(new LayoutProvider.Filter(FilterEnum.PageType, "fullcover"));
        }
        else
        {
            filters.add(new LayoutProvider.Filter(FilterEnum.PageType, "normalpage"));
        }
    }
}
