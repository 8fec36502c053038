/*
 * Turns a poster project into a one-page order text document. The public `convert` copies and
 * scans the project model, then hands the Cover group to the inherited generic page conversion
 * through the private overload, and sets the quantity, article id and page count before attaching
 * the project meta file.
 */
package de.brilaro.cewe.poster;

import de.brilaro.cewe.cart.ProducerContext;
import de.brilaro.cewe.ordertxt.model.TxTDocument;
import de.brilaro.cewe.ordertxt.model.TxTPage;
import de.brilaro.cewe.ppm.WDYPPM2OrderTxT;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.core.lang.RefInt;

import java.util.ArrayList;
import java.util.List;

public class PosterWDYPPM2TxT extends WDYPPM2OrderTxT
{
    public TxTDocument convert(ProducerContext context, int productQuantityOverride)
        throws Exception
    {
        // Works on a copy, so `scanDocument` and the conversion leave the project's own model
        // untouched; the model is cast to the poster document type.
        ProjectDocumentPoster posterPPM = ProjectDocumentPoster.createCopy((ProjectDocumentPoster)context.getProject().getModel().get());
        posterPPM.scanDocument();
        
        RefInt logicalPageIndex = new RefInt();
        // The number of areas is passed to the generic converter as the estimated page count.
        float estimatedPageCount = posterPPM.getAreaCount();

        TxTDocument doc = new TxTDocument();
        // The quantity comes from the caller's override argument; the page count is fixed at 1
        // because only the Cover group is converted.
        doc.setQuantity(productQuantityOverride);
        doc.setArticleId(posterPPM.getArticleIdAsInt());
        
        List<TxTPage> pages = new ArrayList<TxTPage>();
        pages.add(convert(context, posterPPM.getGroup(GroupId.Cover), 1, logicalPageIndex, estimatedPageCount));
        doc.setPages(pages);
        
        doc.setPageCount(1);

        setProjectMetaFile(doc, context);
        
        return doc;
    }
    
    // converts the single cover page using its bleed and cut planes
    private TxTPage convert(ProducerContext context, Group group, int page, RefInt logicalPageIndex, float estimatedPageCount)
        throws Exception
    {
        // The bleed plane is passed first, and the cut plane fills both of the following bounds
        // arguments.
        return convertGenericPage(context, null, group, page
                , group.getPlane(PlaneType.SinglePageBleed).getInset().asRectF()
                , group.getPlane(PlaneType.SinglePageCut).getInset().asRectF()
                , group.getPlane(PlaneType.SinglePageCut).getInset().asRectF(), logicalPageIndex, estimatedPageCount);
    }

    
}
