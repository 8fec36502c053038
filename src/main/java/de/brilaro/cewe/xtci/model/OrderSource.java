/*
 * Describes one order source, keyed by an input source and a delivery type, with its permitted pay
 * methods stored as a comma-separated string. The string is parsed again on every call, first into
 * ints and then into new PayMethod objects, so the setter takes text while the getter returns a
 * list.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "order_source")
public class OrderSource implements java.io.Serializable {

    @Attribute(name = "input_source")
    protected int inputSource;

    @Attribute(name = "delivery_type")
    protected int deliveryType;

    @Attribute(name = "permitted_pay_methods")
    protected String permittedPayMethods;

    /**
     * The permitted pay method ids, given as a comma separated list; none gives an empty array.
     */
    public int[] getPermittedPayMethodsAsArray() {
        if (permittedPayMethods == null || permittedPayMethods.trim().isEmpty()) {
            return new int[0];
        }
        // For example, " 3, 7" splits into " 3" and " 7", which are trimmed and parsed to [3, 7].
        // String.split drops a trailing empty entry, but an inner empty entry such as "3,,7", or
        // any non-numeric entry, makes Integer.parseInt throw NumberFormatException.
        String[] parts = permittedPayMethods.split(",");
        int[] ret = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            ret[i] = Integer.parseInt(parts[i].trim());
        }
        return ret;
    }

    public int getInputSource() {
        return inputSource;
    }

    public void setInputSource(int inputSource) {
        this.inputSource = inputSource;
    }

    public int getDeliveryType() {
        return deliveryType;
    }

    public void setDeliveryType(int deliveryType) {
        this.deliveryType = deliveryType;
    }

    public java.util.List<PayMethod> getPermittedPayMethods() {
        java.util.List<PayMethod> ret = new java.util.ArrayList<>();
        for (int id : getPermittedPayMethodsAsArray()) {
            // Each PayMethod carries only the id, so its name stays null and blockable false;
            // every call builds new objects.
            ret.add(new PayMethod(id));
        }
        return ret;
    }

    public void setPermittedPayMethods(String permittedPayMethods) {
        this.permittedPayMethods = permittedPayMethods;
    }

}
