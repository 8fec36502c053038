/*
 * Turns a photoscreen project into an order TxT document holding one page built from the cover
 * group, then adds area supplements and project metadata. The public convert scans the document
 * returned by createCopy and hands the cover group, with its bleed and cut insets, to the
 * inherited generic page conversion.
 */
package de.brilaro.cewe.photoscreen;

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

public class PhotoscreenWDYPPM2TxT extends WDYPPM2OrderTxT {
	public TxTDocument convert(ProducerContext context, int quantity) throws Exception {

		ProjectDocumentPhotoscreen doc = ProjectDocumentPhotoscreen.createCopy((ProjectDocumentPhotoscreen) context.getProject().getModel().get());
		doc.scanDocument();

		RefInt globalPageCount = new RefInt();

		final float areaCount = doc.getAreaCount();

		TxTDocument res = new TxTDocument();

		res.setQuantity(quantity);
		res.setArticleId(doc.getArticleIdAsInt());

		List<TxTPage> pages = new ArrayList<>();
		// Only the cover group becomes a page; its id is 1-based, which is why the page count
		// below is fixed at 1.
		pages.add( convert(context, doc.getGroup(GroupId.Cover), 1 /* => 1-based */, globalPageCount , areaCount));
		res.setPages(pages);
		res.setPageCount(1);

		// Supplements may still be null at this point, so the area supplements are either set as
		// the list or appended to the existing one.
		if(res.getSupplements() == null) {
			res.setSupplements(produceAreaSupplements(doc));
		} else {
			res.getSupplements().addAll(produceAreaSupplements(doc));
		}

		setProjectMetaFile(res, context);
		
		return res;
	}

	private TxTPage convert(ProducerContext context, Group g, int pageId, RefInt globalPageCount, float areaCount) throws Exception {
		return convertGenericPage(context, null, g, pageId, g.getPlane(PlaneType.SinglePageBleed).getInset().asRectF(), g.getPlane(PlaneType.SinglePageCut).getInset().asRectF(), g.getPlane(PlaneType.SinglePageCut).getInset().asRectF(), globalPageCount, areaCount);
	}
}
