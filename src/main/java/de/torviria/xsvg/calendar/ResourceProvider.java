package de.torviria.xsvg.calendar;

/**
 * Supplies localized strings. getString may return null for unknown keys.
 */
public interface ResourceProvider {

    /**
     * The id of the resource.
     *
     * @return id of resources
     */
    String getId();

    String getString(String key);

}
