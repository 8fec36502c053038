package de.brilaro.cewe.ordertxt.model;

import de.brilaro.cewe.xtci.model.OrderPositionPart;

import java.io.File;

/**
 * The project file sent along with the order (for reproduction), as the last part of a position.
 */
public class TxTMetafile extends TxTObject {

    public TxTMetafile(File file) {
        setFile(file);
    }

    @Override
    public OrderPositionPart asOrderPositionPart() {
        OrderPositionPart part = super.asOrderPositionPart();
        part.setType("metafile");
        return part;
    }
}
