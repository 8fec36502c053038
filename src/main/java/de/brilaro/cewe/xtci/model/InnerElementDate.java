/*
 * Wraps one Date as element text in the XTCIDates.PATTERN format; it has a getter but no setter,
 * and the getter returns the held Date object itself.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;
import java.util.Date;

@Root(name = "inner_element_date")
public class InnerElementDate implements java.io.Serializable {

    @Text(datePattern = XTCIDates.PATTERN)
    protected Date value;

    public InnerElementDate() {
    }

    public InnerElementDate(Date value) {
        this.value = value;
    }

    public Date getValue() {
        return value;
    }

}
