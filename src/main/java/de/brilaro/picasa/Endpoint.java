/*
 * Immutable holder of the service's content URL; it can only be built inside the package, and is
 * read through getContentUrl and printed by toString.
 */
package de.brilaro.picasa;

/**
 * The base URL of the photo service; feeds are read below it.
 */
public class Endpoint {
    private final String mContentUrl;

    Endpoint(String contentUrl) {
        mContentUrl = contentUrl;
    }

    public String getContentUrl() {
        return mContentUrl;
    }

    @Override
    public String toString() {
        return "Endpoint{" + mContentUrl + '}';
    }
}
