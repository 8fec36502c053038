/*
 * Gathers shared string identifiers for special areas and properties, covering artwork, stamp,
 * spine and postcard areas and a signature prefix. The class only serves as a namespace for its
 * static fields.
 */
package de.brilaro.cewe.wdyppm.v1;

/**
 * Identifier strings for special areas and properties. The fields are not final, so they can be
 * reassigned at runtime.
 */
public final class UID {
    public static String ARTWORK_ADDRESS = "ARTWORK_ADDRESS";
    public static String ARTWORK_IMAGE_BARCODE = "ARTWORK_IMAGE_BARCODE";

    public static String STAMP_USERAREA = "stamp_user_area";
    public static String STAMP_BACKGROUND = "stamp_background";

    public static String SPINE_LOGO = "spinelogo";
    public static String SPINE_TEXT = "spinetext";

    public static String ARTWORK_POSTCARD_ADDRESSSIDE_BACKGROUND = "ARTWORK_POSTCARD_ADDRESSSIDE_BACKGROUND";

    /**
     * Prefix, not a full id; callers are expected to append to it.
     */
    public static String SIGNATURE_TEXT = "signature_";

    /**
     * Private, so UID is never instantiated.
     */
    private UID() {

    }

}
