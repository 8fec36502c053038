/*
 * Registers the print module's settings at start-up: the product names for photo prints and
 * creative prints, the sort order for print article summaries, and a migrator for print projects.
 */
package de.brilaro.cewe.applib.print;

import android.content.Context;

import de.brilaro.cewe.applib.core.ProductData;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UtilArticleSummaries;
import de.brilaro.cewe.applib.core.utils.googlePhotosMigration.MigratorRegistry;
import de.brilaro.cewe.applib.print.util.GooglePhotosPrintsMigration;
import de.brilaro.cewe.applib.print.util.printutils.UtilCreativePrintArticles;
import de.brilaro.cewe.applib.print.util.printutils.UtilXtciPrintArticles;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;

public class applib_print
{
    /**
     * Initializes all requirements for the applib_print.
     */
    public static void setup(Context ctx)
    {


        ProductData.setPhotoprintProductName(UtilXtciPrintArticles.getPhotoprintProductName(ctx));
        ProductData.setCreativePrintProductName(UtilCreativePrintArticles.getPhotoprintProductName(ctx));

        // The sort order comes from an integer array resource, so reordering print article
        // summaries needs only a resource change.
        int[] printSortOrder = ctx.getResources().getIntArray(R.array.xtci_print_articles_sort_order);
        UtilArticleSummaries.addArticleSummariesSortOrder(printSortOrder);

        // The migrator is registered under the abstract print project class.
        MigratorRegistry.migratorRegistry().addMigrator(CWProjectAbstractPrints.class, new GooglePhotosPrintsMigration());

    }
}
