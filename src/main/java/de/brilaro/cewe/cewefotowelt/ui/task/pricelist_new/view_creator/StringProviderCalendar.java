/*
 * Wraps another price-list string provider, forwarding the six interface methods to it, and adds
 * three lookups that turn calendar enums into display strings. Each lookup picks a string resource
 * ID in a switch and resolves it with getStringResource, which goes to the delegate.
 * getStringForArticleCategory covers calendar kinds, sizes and paper finishes given as
 * ArticleCategory. The other two lookups take the CalendarType and CalendarSize enums declared by
 * ViewCreatorCalendar.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.pricelist_new.view_creator;

import de.brilaro.cewe.applib.core.ui.task.pricelist_new.AbsUIS_PriceList;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.resources.ArticleCategory;

public class StringProviderCalendar implements AbsUIS_PriceList.IStringProviderPriceList {

    /**
     * Target of all forwarded calls and of every resource lookup below, since the lookups call
     * getStringResource, which forwards here.
     */
    private AbsUIS_PriceList.IStringProviderPriceList mDelegate;

    public StringProviderCalendar(AbsUIS_PriceList.IStringProviderPriceList delegate) {
        mDelegate = delegate;
    }

    @Override
    public String getStringForProductCEWE(PriceListCategories category) {
        return mDelegate.getStringForProductCEWE(category);
    }

    @Override
    public String getStringForProductCEWE(ArticleCategory category) {
        return mDelegate.getStringForProductCEWE(category);
    }

    @Override
    public String getPriceString(int maximumNumberOfOffers, boolean bPlusMinus) {
        return mDelegate.getPriceString(maximumNumberOfOffers, bPlusMinus);
    }

    @Override
    public String getPriceString(ArticleCategory... categories) {
        return mDelegate.getPriceString(categories);
    }

    @Override
    public String getStringResource(int resourceID) {
        return mDelegate.getStringResource(resourceID);
    }

    @Override
    public String getStringForArticle(int articleID) {
        return mDelegate.getStringForArticle(articleID);
    }

    public String getStringForArticleCategory(ArticleCategory articleCategory) {
        String categoryName;

        int resourceId;
        switch (articleCategory) {
            case WallCalendar:
                resourceId = R.string.pl_product_wall_calendars;
                break;
            case TableCalendar:
                resourceId = R.string.pl_product_table_calendars;
                break;
            case AdventCalendar:
                resourceId = R.string.pl_product_adventcalendar;
                break;

            case Size14x14:
                resourceId = R.string.pl_product_calendar_table_planer_quad;
                break;
            case Size21x21:
                resourceId = R.string.pl_product_calendar_table_planer_big;
                break;
            case Size30x30:
                resourceId = R.string.st_tile_cal_wall_30x30_title;
                break;
            case Size45x45:
                resourceId = R.string.st_tile_cal_wall_45x45_title;
                break;
            case SizeA4:
                resourceId = R.string.pl_product_calendar_a4;
                break;
            case SizeA3:
                resourceId = R.string.pl_product_calendar_a3;
                break;

            // Paper finishes go through the same lookup as kinds and sizes: NormalPrint,
            // GlossyPrint and FotoPaperPrint select the paper-print resources.
            case NormalPrint:
                resourceId = R.string.as_paper_print;
                break;
            case GlossyPrint:
                resourceId = R.string.as_paper_print_glossy;
                break;
            case FotoPaperPrint:
                resourceId = R.string.as_paper_photopaper_glossy;
                break;

            default:
                resourceId = R.string.todo_placeholder;
                break;
        }
        categoryName = getStringResource(resourceId);
        return categoryName;
    }

    /**
     * Resolves a string for a CalendarType. WallCalendar and TableCalendar share one branch, and
     * AdventCalendar uses the same resource that getStringForArticleCategory uses for the
     * AdventCalendar article category. Values without a case return an empty string and skip the
     * delegate.
     */
    public String getStringForCalendarType(ViewCreatorCalendar.CalendarType calendarType) {
        String typeString;

        int stringRes = R.string.todo_placeholder;
        switch (calendarType) {
            case WallCalendar:
            case TableCalendar:
                stringRes = R.string.todo_placeholder;
                break;
            case AdventCalendar:
                stringRes = R.string.pl_product_adventcalendar;
                break;
            default:
                return "";
        }

        typeString = getStringResource(stringRes);

        return typeString;
    }

    /**
     * Resolves a string for a CalendarSize through the delegate, and sizes without a case return
     * an empty string. The initial resource ID is replaced in every case that reaches the lookup,
     * so it never decides the result on its own.
     */
    public String getStringForCalendarSize(ViewCreatorCalendar.CalendarSize calendarSize) {
        String tmpResult;

        int tmpRessourceId = R.string.todo_placeholder;

        switch (calendarSize) {
            case Size14x14:
                tmpRessourceId = R.string.todo_placeholder;
                break;
            case Size21x21:
                tmpRessourceId = R.string.todo_placeholder;
                break;
            case Size30x30:
                tmpRessourceId = R.string.todo_placeholder;
                break;
            case Size45x45:
                tmpRessourceId = R.string.todo_placeholder;
                break;
            case SizeA4:
                tmpRessourceId = R.string.todo_placeholder;
                break;
            case SizeA3:
                tmpRessourceId = R.string.todo_placeholder;
                break;
            default:
                return "";
        }

        tmpResult = getStringResource(tmpRessourceId);

        return tmpResult;
    }
}
