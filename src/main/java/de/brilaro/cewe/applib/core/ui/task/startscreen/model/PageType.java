package de.brilaro.cewe.applib.core.ui.task.startscreen.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The {@link PageType} provides small convenient mapping functions from constant names and uri names
 * to the page types. Lookups of unknown values return null.
 */
public enum PageType {
    WELCOME("welcome"),
    BOOK("photobook"),
    CALENDAR("calendar"),
    WALL_ART("wall_picture"),
    GREETING_CARDS("greeting_cards"),
    CASES("cases"),
    FOTO("photo"),
    POSTCARD("postcard"),
    INSTANTPRINT("dfm"),
    GIFT("more"),
    MORE_APPS("more_apps");

    private static final Map<String, PageType> stringToEnum = new HashMap<>();

    static { // Initialize map from constant name to enum constant
        // Keys are the constant names, e.g. "BOOK", as toString is not overridden.
        for (PageType op : values())
            stringToEnum.put(op.toString(), op);
    }

    private static final Map<String, PageType> uriNameToEnum = new HashMap<>();

    static { // Initialize map from label-uri name to enum constant
        // Uri names must be unique across constants; a duplicate would make the later constant
        // replace the earlier one in this map.
        for (PageType op : values())
            uriNameToEnum.put(op.getUriName(), op);
    }
    private String uriName;

    private PageType(String uriName) {
        this.uriName = uriName;
    }

    public String getUriName() {
        return uriName;
    }

    /**
     * Returns null for an unknown or null uri name.
     */
    public static PageType fromUriName(String uriName) {
        return uriNameToEnum.get(uriName);
    }
    public static PageType fromString(String val) {
        return stringToEnum.get(val);
    }
}
