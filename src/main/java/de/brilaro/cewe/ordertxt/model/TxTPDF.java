/*
 * PDF variant of the order object that also records which source page to use, starting at 1.
 */
package de.brilaro.cewe.ordertxt.model;

import de.brilaro.cewe.xtci.model.OrderPositionPart;
import de.brilaro.core.lang.NotYetImplementedException;

public class TxTPDF extends TxTObject {
	private int sourcePage = 1;


	public int getSourcePage() {
		return sourcePage;
	}

	public void setSourcePage(int sourcePage) {
		this.sourcePage = sourcePage;
	}

	/**
	 * Builds the part through the base conversion, then throws NotYetImplementedException when the
	 * source page is anything other than 1.
	 */
	@Override
	public OrderPositionPart asOrderPositionPart() {
		OrderPositionPart part = super.asOrderPositionPart();

		if (this.sourcePage != 1)
			throw new NotYetImplementedException("implements position_source_page attribute in OrderPositionPart");

		return part;
	}
}
