/*
 * Holds one page background's id plus optional alignment, hue, fading and rotation, and turns it
 * into a background order part. asOrderPositionPart requires an alignment and an id of at least
 * 100, because the part's background id is built by writing the alignment id's decimal digits in
 * front of the background id's digits. The plain id is always sent as a background property. Hue
 * and fading become text properties only when set, while rotation is placed on the part itself.
 */
package de.brilaro.cewe.ordertxt.model;

import de.brilaro.cewe.xtci.enums.OrderPartBackgroundAlignment;
import de.brilaro.cewe.xtci.enums.OrderPartBackgroundFading;
import de.brilaro.cewe.xtci.enums.OrderPartBackgroundHue;
import de.brilaro.cewe.xtci.enums.OrderPartBackgroundRotation;
import de.brilaro.cewe.xtci.enums.OrderPartType;
import de.brilaro.cewe.xtci.model.OrderPositionPart;
import de.brilaro.cewe.xtci.model.OrderPositionProperties;
import de.brilaro.cewe.xtci.model.OrderPositionProperty;

import java.util.ArrayList;

/**
 * Stores information of background elements.
 */
public class TxTBackground {
    /**
     * Plain id; it must be 100 or more for getCompoundBackgroundId and therefore for
     * asOrderPositionPart.
     */
    private int backgroundId;
    private OrderPartBackgroundAlignment alignment;
    private OrderPartBackgroundFading fading;
    private OrderPartBackgroundHue hue;
    private OrderPartBackgroundRotation rotation;

    public int getBackgroundId() {
        return backgroundId;
    }

    public void setBackgroundId(int backgroundId) {
        this.backgroundId = backgroundId;
    }

    public OrderPartBackgroundHue getHue() {
        return hue;
    }

    public void setHue(OrderPartBackgroundHue hue) {
        this.hue = hue;
    }

    public OrderPartBackgroundFading getFading() {
        return fading;
    }

    public void setFading(OrderPartBackgroundFading fading) {
        this.fading = fading;
    }

    public OrderPartBackgroundRotation getRotation() {
        return rotation;
    }

    public void setRotation(OrderPartBackgroundRotation rotation) {
        this.rotation = rotation;
    }

    /**
     * Joins the decimal digits instead of adding the numbers: alignment id 2 with background id
     * 345 gives the text "2345" and so 2345. A null alignment throws NullPointerException, and a
     * result too long for int makes parseInt throw NumberFormatException.
     */
    public int getCompoundBackgroundId() {
        if (getBackgroundId() < 100) {
            throw new RuntimeException("ask somebody how to order 2digit backgrounds, only used in special cases in france for strange covers");
        }
        return Integer.parseInt("" + getAlignment().getId() + getBackgroundId());
    }

    public OrderPartBackgroundAlignment getAlignment() {
        return alignment;
    }

    public void setAlignment(OrderPartBackgroundAlignment alignment) {
        this.alignment = alignment;
    }

    /**
     * @return a new OrderPositionPart from an internal txt representation.
     */
    public OrderPositionPart asOrderPositionPart() {

        // Checked before the compound id is built, so that step never meets a null alignment.
        if (getAlignment() == null) {
            throw new RuntimeException("alignment must be given");
        }

        OrderPositionPart res = new OrderPositionPart();
        res.setType(OrderPartType.Background.getId());
        res.setBackgroundId(getCompoundBackgroundId());
        res.setProperties(new OrderPositionProperties());
        res.getProperties().setProperties(new ArrayList<OrderPositionProperty>(4));

        // Sends the plain id, not the compound id set on the part above; background always comes
        // first, then hue and fading when present, so the list holds one to three entries.
        OrderPositionProperty background = new OrderPositionProperty(0x01, "background", "" + getBackgroundId());
        res.getProperties().getProperties().add(background);
        if (getHue() != null) {
            // Hue is sent as its degree, while fading below is sent as its id.
            OrderPositionProperty hue = new OrderPositionProperty(0x01, "hue", "" + getHue().getDegree());
            res.getProperties().getProperties().add(hue);
        }
        if (getFading() != null) {
            OrderPositionProperty fading = new OrderPositionProperty(0x01, "fading", "" + getFading().getId());
            res.getProperties().getProperties().add(fading);
        }

        if (getRotation() != null) {
            // Rotation is stored on the part as degrees, not as a property.
            res.setRotation(getRotation().getDegree());
        }

        return res;
    }
}
