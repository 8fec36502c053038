/*
 * Holds the shared date pattern and formats a Date with it; the constructor is private because the
 * class only has static members.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;
import java.util.Date;

@Root(name = "x_t_c_i_dates")
public class XTCIDates implements java.io.Serializable {

    /**
     * The one date format of the order server's messages (dates and timestamps alike).
     */
    public static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ssZ";

    private XTCIDates() {
    }

    public static String format(Date date) {
        // A new formatter is made on each call, so concurrent callers share no formatter state.
        // Locale.ROOT keeps the digits and the Z offset, such as +0100, independent of the default
        // locale; the time zone is the default one.
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(PATTERN, java.util.Locale.ROOT);
        return f.format(date);
    }

}
