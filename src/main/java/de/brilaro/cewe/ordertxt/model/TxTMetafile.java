/*
 * Order-text object that wraps the project file and becomes a position part of type metafile.
 */
package de.brilaro.cewe.ordertxt.model;

import com.brilaro.wdg.Scalar;

import de.brilaro.cewe.xtci.model.OrderPositionPart;

import java.io.File;

/**
 * The project file sent along with the order (for reproduction), as the last part of a position.
 */
public class TxTMetafile extends TxTObject {

    public TxTMetafile(File file) {
        setFile(file);
        // no place on a page: the part's geometry is zero (asOrderPositionPart needs one)
        Scalar<Scalar.UnitLength> zero = Scalar.UnitLength.length(0, Scalar.UnitLength.TenthsOfAMillimeter);
        setX(zero);
        setY(zero);
        setWidth(zero);
        setHeight(zero);
    }

    @Override
    public OrderPositionPart asOrderPositionPart() {
        OrderPositionPart part = super.asOrderPositionPart();
        // Set after the super call, so it replaces any type the base part carries.
        part.setType("metafile");
        return part;
    }
}
