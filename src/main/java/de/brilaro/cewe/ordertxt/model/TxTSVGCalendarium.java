/*
 * Calendarium graphic that also records the id of the area it was produced for.
 */
package de.brilaro.cewe.ordertxt.model;

/**
 * The calendarium (grid of days) of a calendar page, produced as a vector graphic; tells the
 * area it stands for.
 */
public class TxTSVGCalendarium extends TxTSVG {
    private String areaId;

    public String getAreaId() {
        return areaId;
    }

    public void setAreaId(String areaId) {
        this.areaId = areaId;
    }
}
