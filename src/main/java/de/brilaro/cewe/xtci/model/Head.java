/*
 * Carries the error code and error text of a response head, as elements 1 and 2 in that order.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "head")
public class Head implements java.io.Serializable {

    /**
     * Both fields stay null until they are set, so callers check them before reading the code or
     * the text.
     */
    @Element(name = "errorcode", order = 1)
    protected ErrorCode errorcode;

    @Element(name = "errortext", order = 2)
    protected InnerElementString errortext;


    public ErrorCode getErrorcode() {
        return errorcode;
    }

    public void setErrorcode(ErrorCode errorcode) {
        this.errorcode = errorcode;
    }

    public InnerElementString getErrortext() {
        return errortext;
    }

    public void setErrortext(InnerElementString errortext) {
        this.errortext = errortext;
    }

}
