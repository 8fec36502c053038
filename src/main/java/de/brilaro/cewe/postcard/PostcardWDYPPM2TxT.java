/*
 * Builds the two-page order text document of a postcard from a scanned copy of the project model,
 * with the image side as page 1 and the address side as page 2.
 */
package de.brilaro.cewe.postcard;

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

public class PostcardWDYPPM2TxT extends WDYPPM2OrderTxT {

    public TxTDocument convert(ProducerContext ctx, int quantity) throws Exception {
        ProjectDocumentPostcard document = ProjectDocumentPostcard.createCopy((ProjectDocumentPostcard) ctx.getProject().getModel().get());
        document.scanDocument();
        // One page counter and the total area count are shared by both page conversions.
        RefInt pageNumber = new RefInt();

        float w = document.getAreaCount();
        TxTDocument txTDocument = new TxTDocument();
        txTDocument.setQuantity(quantity);
        txTDocument.setArticleId(document.getArticleIdAsInt());
        List<TxTPage> txTPages = new ArrayList<>();

        // The image side is converted first, so the shared counter advances in that order.
        txTPages.add(convert(ctx, document.getGroup(GroupId.ImageSide), 1, pageNumber, w));
        txTPages.add(convert(ctx, document.getGroup(GroupId.AddressSide), 2, pageNumber, w));
        txTDocument.setPages(txTPages);

        txTDocument.setPageCount(2);


        setProjectMetaFile(txTDocument, ctx);

        return txTDocument;
    }


    /**
     * Passes the bleed plane inset, then the cut plane inset twice, as the page rectangles.
     */
    private TxTPage convert(ProducerContext ctx, Group group, int pAgeNumber, RefInt pageNumber, float areaCnt) throws Exception {
        return convertGenericPage(ctx, null, group, pAgeNumber, group.getPlane(PlaneType.SinglePageBleed).getInset().asRectF(), group.getPlane(PlaneType.SinglePageCut).getInset().asRectF(), group.getPlane(PlaneType.SinglePageCut).getInset().asRectF(), pageNumber, areaCnt);
    }
}
