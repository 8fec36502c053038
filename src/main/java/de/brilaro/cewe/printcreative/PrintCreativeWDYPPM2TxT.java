/*
 * Renders one print of a print-creative project as an order-text document of a single page. The
 * project's model is copied and rescanned. Only the group named by the print's meta is then
 * converted as page 1, using that group's single-page bleed and cut insets.
 */
package de.brilaro.cewe.printcreative;

import de.brilaro.cewe.cart.ProducerContext;
import de.brilaro.cewe.ordertxt.model.TxTDocument;
import de.brilaro.cewe.ordertxt.model.TxTPage;
import de.brilaro.cewe.ppm.WDYPPM2OrderTxT;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.core.lang.RefInt;

import java.util.ArrayList;
import java.util.List;

/**
 * Converter to transform a PrintCreative WDYPPM Document into a TxTDocument.
 */
public class PrintCreativeWDYPPM2TxT extends WDYPPM2OrderTxT {


    public TxTDocument convert(ProducerContext context,PrintCreativeMeta meta) throws Exception {
        // The conversion works on a copy, so the project's own model is not changed by it.
        ProjectDocumentCreativePrint wdyppm2 = ProjectDocumentCreativePrint.createCopy((ProjectDocumentCreativePrint) context.getProject().getModel().get());
        wdyppm2.scanDocument();

        RefInt minPaper = new RefInt();

        // The area count covers the whole copied document, not just this group.
        float areaCount = wdyppm2.getAreaCount();

        TxTDocument doc = new TxTDocument();

        List<TxTPage> pages = new ArrayList<>();

        pages.add(convert(context, wdyppm2.getGroup(meta.getGroupId()), 1, minPaper, areaCount));

        doc.setPages(pages);
        doc.setPageCount(1);

        return doc;
    }



    private TxTPage convert(ProducerContext context, Group group, int pageIndex, RefInt minPaper, float areaCount) throws Exception {
        // The cut inset fills two inset parameters of convertGenericPage, and the second argument
        // is null.
        return convertGenericPage(context, null, group, pageIndex,
                group.getPlane(PlaneType.SinglePageBleed).getInset().asRectF(),
                group.getPlane(PlaneType.SinglePageCut).getInset().asRectF(),
                group.getPlane(PlaneType.SinglePageCut).getInset().asRectF(),
                minPaper, areaCount);
    }

}
