/*
 * Supplies the photobook layout filter dialog with two options. The first is a fitting option for
 * the current page group, and the second is a show-all option for the whole book. Both are cached
 * and rebuilt when the project's article id or the current group changes. The provider preselects
 * the option whose design style matches the book, builds the base orientation filter, and formats
 * the dialog's info text with the style name.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.dndbars.photobook;

import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter.FilterOption;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter.LayoutFilterLayoutFilterDataProviderBase;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.resources.LayoutProvider;
import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.resources.layout.FilterEnum;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Photobook-specific implementation of LayoutFilterDataProvider
 * <p/>
 */
class LayoutFilterDataProviderPhotobook extends LayoutFilterLayoutFilterDataProviderBase
{
    /**
     * The fitting option for mOptionsGroupId. It is rebuilt when the article or the group changes.
     */
    FilterOptionPhotobook mShowFitting;

    /**
     * The book-wide option. It is rebuilt only when the article changes, because it already covers
     * all groups.
     */
    FilterOptionPhotobook_ShowAll mShowAllOption;

    GroupId mOptionsGroupId;

    /**
     * The article id the caches were built for. It starts at -1, before any build has happened.
     */
    int mOptionsArtId = -1;
    private BarControllerPhotobook barControllerPhotobook;

    public LayoutFilterDataProviderPhotobook(BarControllerPhotobook barControllerPhotobook)
    {
        super(barControllerPhotobook);
        this.barControllerPhotobook = barControllerPhotobook;
    }

    @Override
    public List<FilterOption> getOptions() throws InterruptedException
    {
        // Its return value is not used. If it throws InterruptedException, the caches are left
        // untouched, because the lock has not been taken yet.
        barControllerPhotobook.isConstructed();

        // The cache checks and rebuilds run under this provider's lock, so concurrent callers
        // never see the two options updated only halfway.
        synchronized (this)
        {
            //correctly manage invalidation
            int artId = ((ProjectDocument) barControllerPhotobook.getProject().getModel().get()).getArticleIdAsInt();
            GroupId groupId = barControllerPhotobook.getPrjGrpId();

            // For example, with the same article but a switch from the cover to another group,
            // only this option is rebuilt and the show-all option is kept.
            if (mShowFitting == null || artId != mOptionsArtId || groupId != mOptionsGroupId)
            {
                // A temporary option with the book's design style and no collections. Redefining
                // it fills in that style's collections for the current group.
                FilterOptionPhotobook invisibleOption = new FilterOptionPhotobook(barControllerPhotobook, "invisible", barControllerPhotobook.getBookEditor().getDesignStyle().getDesignElementId(), null);
                FilterOptionPhotobook redefinedInvisibleOption = invisibleOption.redefineAfterGroupChange();
                mShowFitting = redefinedInvisibleOption;

            }
            if (mShowAllOption == null || artId != mOptionsArtId)
            {
                mShowAllOption = new FilterOptionPhotobook_ShowAll(barControllerPhotobook);
                mOptionsArtId = ((ProjectDocument) barControllerPhotobook.getProject().getModel().get()).getArticleIdAsInt();
            }

            // The markers are written only after both rebuilds have succeeded. If the show-all
            // construction throws, the next call rebuilds both options again.
            mOptionsArtId = artId;
            mOptionsGroupId = groupId;
            // The order is always the fitting option first, then show-all.
            return Arrays.asList(mShowFitting, mShowAllOption);
        }
    }

    @Override
    public FilterOptionPhotobook getPreSelectedOption(List<FilterOption> options) throws InterruptedException
    {
        // Returns the first option whose design style equals the book's style. With the list from
        // getOptions, that is the fitting option, because it comes first.
        DesignStyleV2 designStyle = barControllerPhotobook.getBookEditor().getDesignStyle();
        for (FilterOption filterOption : options)
        {
            if (filterOption == null) continue;
            // This cast assumes that every non-null option is a FilterOptionPhotobook.
            FilterOptionPhotobook filterOptionPhotobook = (FilterOptionPhotobook) filterOption;
            if(designStyle.getDesignElementId().equals(filterOptionPhotobook.getDesignStyle()))
                return filterOptionPhotobook;
        }
        // Returned when no option carries the book's design style.
        return null;
    }

    @Override
    public List<LayoutProvider.Filter> createBaseFilter()
    {

        LayoutProvider.Filter orientation_filter;
        // Maps the book orientation to the filter value. Any other orientation throws
        // IllegalStateException.
        switch (barControllerPhotobook.getBookEditor().getOrientation())
        {
            case LANDSCAPE:
                orientation_filter = new LayoutProvider.Filter(FilterEnum.Orientation, "landscape");
                break;
            case PORTRAIT:
                orientation_filter = new LayoutProvider.Filter(FilterEnum.Orientation, "portrait");
                break;
            case SQUARE:
                orientation_filter = new LayoutProvider.Filter(FilterEnum.Orientation, "quadratic");
                break;
            default:
                throw new IllegalStateException();
        }

        ArrayList<LayoutProvider.Filter> result = new ArrayList<>();
        result.add(orientation_filter);
        return result;
    }

    @Override
    public String getDialogInfoString()
    {
        try
        {
            BarControllerPhotobook barControllerPhotobook = (BarControllerPhotobook) absBarController;
            barControllerPhotobook.isConstructed();
            String styleName = barControllerPhotobook.getBookEditor().getDesignStyle().getDisplayName();
            // The design style's display name is inserted into the localized info text.
            return String.format(barControllerPhotobook.getRString(R.string.layout_filter_infotext_photobook), styleName);
        }
        catch (InterruptedException e)
        {
            // If interrupted, the base class text is shown instead.
            return super.getDialogInfoString();
        }
    }
}
