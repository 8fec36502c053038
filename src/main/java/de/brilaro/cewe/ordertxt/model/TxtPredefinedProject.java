/*
 * Holds the style id together with the fixed property name it is sent under.
 */
package de.brilaro.cewe.ordertxt.model;

/**
 * The predefined project (style) a product was made from; sent as a property of the position.
 */
public class TxtPredefinedProject {
    public static final String PROPERTY_NAME = "predefined_project";

    private String styleId;

    /**
     * The name of the property the style id is sent under.
     */
    public String getName() {
        // Always the constant, whatever styleId holds.
        return PROPERTY_NAME;
    }

    public String getStyleId() {
        return styleId;
    }

    public void setStyleId(String styleId) {
        this.styleId = styleId;
    }
}
