/*
 * Converts one card page group into an order-text page by reading its bleed and cut plane insets
 * and passing them to the inherited convertGenericPage. Each call creates a new id counter, so
 * object ids restart at 0 for every page.
 */
package de.brilaro.cewe.card.designs;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.cart.ProducerContext;
import de.brilaro.cewe.ordertxt.model.TxTPage;
import de.brilaro.cewe.ppm.WDYPPM2OrderTxT;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.core.lang.RefInt;

public class Card2OrderTxt extends WDYPPM2OrderTxT
{

	public TxTPage convertCardPage(ProducerContext ctx, Group group, int lpn) throws Exception
	{
		RefInt objIdCnt = new RefInt(0);
		
		RectF offSet = group.getPlane(PlaneType.SinglePageBleed).getInset().asRectF();
		// the cut inset is passed for the bleed as well
		RectF bleed = group.getPlane(PlaneType.SinglePageCut).getInset().asRectF();
		RectF cut = group.getPlane(PlaneType.SinglePageCut).getInset().asRectF();
		return convertGenericPage(ctx,null, group, lpn,offSet,bleed,cut, objIdCnt, group.getParentDocument().getAreaCount());
	}
}
