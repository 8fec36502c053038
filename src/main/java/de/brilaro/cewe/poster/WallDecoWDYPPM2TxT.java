/*
 * Converts a wall deco project into an order text document with one page built from the Cover
 * group. The project model is copied and scanned, then the base class's generic page conversion
 * turns the group into a page, and quantity, article id and the project meta file are set on the
 * document.
 */
package de.brilaro.cewe.poster;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.cart.ProducerContext;
import de.brilaro.cewe.ordertxt.model.TxTDocument;
import de.brilaro.cewe.ordertxt.model.TxTPage;
import de.brilaro.cewe.ppm.WDYPPM2OrderTxT;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.core.lang.RefInt;

import java.util.ArrayList;

public class WallDecoWDYPPM2TxT extends WDYPPM2OrderTxT {
	public WallDecoWDYPPM2TxT() {

	}

	public TxTDocument convert(ProducerContext context, int amount) throws Exception {
		// work on a copy of the project model
		ProjectDocumentWallDeco ppm = ProjectDocumentWallDeco.createCopy((ProjectDocumentWallDeco) context
				.getProject().getModel().get());
		ppm.scanDocument();

		RefInt unique = new RefInt();
		// The total area count and the shared unique counter are passed on to the generic page
		// conversion.
		float total = ppm.getAreaCount();

		TxTDocument document = new TxTDocument();
		document.setQuantity(amount);
		document.setArticleId(ppm.getArticleIdAsInt());

		ArrayList<TxTPage> pages = new ArrayList<>();
		pages.add(convert(context, ppm.getGroup(GroupId.Cover), 1, unique, total));
		document.setPages(pages);
		document.setPageCount(1);
		setProjectMetaFile(document, context);

		return document;
	}

	private TxTPage convert(ProducerContext context, Group group, int pageNumber, RefInt unique,
			float total) throws Exception {
		RectF full = group.getPlane(PlaneType.SinglePageBleed).getInset().asRectF();
		RectF cut = group.getPlane(PlaneType.SinglePageCut).getInset().asRectF();
		// The visible rect is the same as the cut rect, while the bleed rect is passed as the full
		// page.
		RectF visible = group.getPlane(PlaneType.SinglePageCut).getInset().asRectF();

		return convertGenericPage(context, null, group, pageNumber, full, cut, visible, unique,
				total);
	}
}
