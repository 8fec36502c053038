/*
 * Maps one photopack element with two integer attributes, an article id and a residual amount.
 * Photopacks groups these into one list.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "photopack")
public class Photopack implements java.io.Serializable {

    @Attribute(name = "art_id")
    protected int artId;

    /**
     * Plain int, so a new instance reads 0 until it is set or filled from the XML.
     */
    @Attribute(name = "residual_amount")
    protected int residualAmount;


    public int getArtId() {
        return artId;
    }

    public void setArtId(int artId) {
        this.artId = artId;
    }

    public int getResidualAmount() {
        return residualAmount;
    }

    public void setResidualAmount(int residualAmount) {
        this.residualAmount = residualAmount;
    }

}
