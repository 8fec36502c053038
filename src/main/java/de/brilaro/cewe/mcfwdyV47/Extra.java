/*
 * Groups two optional nested elements, an OnlineServices and a TextFormat2 stored as
 * lastTextFormat, each null until its plain setter is called.
 */
package de.brilaro.cewe.mcfwdyV47;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

@Root(name = "extra")
public class Extra implements Serializable {

    @Element
    private OnlineServices onlineservices;


    @Element
    private TextFormat2 lastTextFormat;

    public Extra() {
        // intentionally left empty
    }

    public OnlineServices getOnlineservices() {
        return onlineservices;
    }

    public void setOnlineservices(OnlineServices aOnlineservices) {
        onlineservices = aOnlineservices;
    }

    public TextFormat2 getLastTextFormat() {
        return lastTextFormat;
    }

    public void setLastTextFormat(TextFormat2 aTextFormat2) {
        lastTextFormat = aTextFormat2;
    }


}
