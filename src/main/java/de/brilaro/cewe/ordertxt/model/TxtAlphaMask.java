/*
 * Alpha-mask image whose part conversion is written out in full instead of calling the inherited
 * one.
 */
package de.brilaro.cewe.ordertxt.model;

import de.brilaro.cewe.xtci.model.OrderPositionPart;
import de.brilaro.cewe.xtci.model.Split;

public class TxtAlphaMask extends TxTImage {

	/**
	 * Writes only z, the file size (split sum or file length), the fixed type "alphamask", the
	 * absolute file path, optional id links and splits. Position, size, rotation, text and
	 * properties are not written, and the file must be set.
	 */
	@Override
	public OrderPositionPart asOrderPositionPart() {
		OrderPositionPart part = new OrderPositionPart();
		part.setPositionZ(this.getZ());
		if (this.getSplits() != null) {
			long size = 0;
			for (Split split : this.getSplits().getSplits()) {
				size += split.getFilesize();
			}
			part.setFilesize((int) size);
		} else {
			part.setFilesize((int) this.getFile().length());
		}
		part.setType("alphamask");
		part.setFilename(this.getFile().getAbsolutePath());
		part.setPositionZ(this.getZ());
		if (this.getUniqueId() != null) {
			part.setUniqueIdTag(this.getUniqueId());
		}
		if (this.getRefObject() != null) {
			part.setReferenceOrderPartId(this.getRefObject());
		}

		if (this.getSplits() != null) {
			part.setSplits(this.getSplits());
		}
		return part;
	}
}
