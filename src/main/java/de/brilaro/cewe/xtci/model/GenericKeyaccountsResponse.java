/*
 * Extends XTCIResponse with one content element of order 2, whose
 * GenericKeyaccountsResponseContent holds the keyaccount list; content stays null until set.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "keyaccounts_response")
public class GenericKeyaccountsResponse extends XTCIResponse implements java.io.Serializable {

    @Element(name = "content", order = 2)
    protected GenericKeyaccountsResponseContent content;


    public GenericKeyaccountsResponseContent getContent() {
        return content;
    }

    public void setContent(GenericKeyaccountsResponseContent content) {
        this.content = content;
    }

}
