package de.brilaro.cewe.ppm;

/**
 * Sub types of an area, stored as markers in the namespace
 * {@link de.brilaro.cewe.wdyppm.v1.Markers.Namespace#AREA_SUBTYPE} (by constant name).
 */
public enum AreaSubType {
    /** An image area holding the QR code that links to the project's videos in the online storage. */
    QR_CODE_FOR_VIDEO_STORAGE
}
