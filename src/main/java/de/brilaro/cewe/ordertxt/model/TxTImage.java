/*
 * An image object whose only addition to the shared object conversion is an optimize flag, true
 * unless set otherwise.
 */
package de.brilaro.cewe.ordertxt.model;

import de.brilaro.cewe.xtci.model.OrderPositionPart;

/**
 * Stores information of an image.
 */
public class TxTImage extends TxTObject {
    private boolean optimize = true;

    public boolean isOptimize() {
        return optimize;
    }

    public void setOptimize(boolean optimize) {
        this.optimize = optimize;
    }

    @Override
    public OrderPositionPart asOrderPositionPart() {
        // The flag is applied after the base conversion, so it decides the part's optimize value.
        OrderPositionPart res = super.asOrderPositionPart();
        res.setOptimize(optimize);
        return res;
    }

    @Override
    public String toString() {
        return "TxTImage [optimize=" + optimize + ", getX()=" + getX() + ", getY()=" + getY() + ", getZ()=" + getZ() + ", getWidth()=" + getWidth() + ", getHeight()=" + getHeight() + ", getRotation()=" + getRotation() + ", getFile()=" + getFile() + "]";
    }
}
