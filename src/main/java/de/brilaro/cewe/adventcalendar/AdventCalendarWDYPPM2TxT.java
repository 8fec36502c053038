/*
 * Converts an advent calendar model into a one-page order text document. It works on a copy made
 * by createCopy, on which scanDocument is run. The cover group is rendered as page 1 through the
 * inherited generic page conversion, using the bleed and cut planes, and then the project meta
 * file is attached.
 */
package de.brilaro.cewe.adventcalendar;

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

/**
 * AdventCalendarWDYPPM2TxT converts {@link ProjectDocumentAdventCalendar} instances to {@link TxTDocument} instances
 * for the XMLOrderTxT format.
 */
public class AdventCalendarWDYPPM2TxT extends WDYPPM2OrderTxT {


	public TxTDocument convert(ProducerContext producerContext, int quantity) throws Exception {
		// The producer context's project model must be a ProjectDocumentAdventCalendar, otherwise
		// the cast throws ClassCastException.
		ProjectDocumentAdventCalendar wdyppm = ProjectDocumentAdventCalendar.createCopy((ProjectDocumentAdventCalendar) producerContext.getProject().getModel().get());
		wdyppm.scanDocument();
		// A counter and the area count as a float total are handed into every page conversion.
		RefInt refInt = new RefInt();
		float total = wdyppm.getAreaCount();

		TxTDocument txTDocument = new TxTDocument();
		txTDocument.setQuantity(quantity);
		txTDocument.setArticleId(wdyppm.getArticleIdAsInt());
		List<TxTPage> pages = new ArrayList<>();

		// Die Coverseite
		Group cover = wdyppm.getGroup(GroupId.Cover);
		pages.add(convert(producerContext, cover, 1, refInt, total));


		txTDocument.setPages(pages);
		// The page count is taken from the list size, which is 1 here.
		txTDocument.setPageCount(pages.size());

		setProjectMetaFile(txTDocument, producerContext);

		return txTDocument;
	}

	private TxTPage convert(ProducerContext producerContext, Group group, int page, RefInt refInt, float total) throws Exception {
		// Passes the bleed rect first and then the cut rect twice, with null as the second
		// argument.
		TxTPage ret = convertGenericPage(producerContext, null, group, page, group.getPlane(PlaneType.SinglePageBleed).getInset().asRectF(), group.getPlane(PlaneType.SinglePageCut).getInset().asRectF(), group.getPlane(PlaneType.SinglePageCut).getInset().asRectF(), refInt, total);
		return ret;
	}

}
