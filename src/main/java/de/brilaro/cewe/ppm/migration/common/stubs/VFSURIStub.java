/*
 * Parses text with java.net.URI and keeps the scheme, the raw authority as file system id and the
 * decoded path; construction either yields all three or throws IllegalArgumentException.
 */
package de.brilaro.cewe.ppm.migration.common.stubs;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Minimal stand-in of the URI type of the former virtual file system (the library is no longer
 * part of the app): parses "scheme://vfs-id/path..." and rejects anything else, so migrations can
 * tell legacy VFS URIs from other attribute values.
 */
public final class VFSURIStub {
    private final String scheme;
    private final String vfsId;
    private final String path;

    /**
     * @throws IllegalArgumentException if the text is no VFS URI
     */
    public VFSURIStub(String text) {
        if (text == null) {
            throw new IllegalArgumentException("null");
        }
        final URI uri;
        try {
            uri = new URI(text);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("no VFS URI: " + text, e);
        }
        if (uri.getScheme() == null || uri.getRawAuthority() == null || uri.getRawAuthority().isEmpty()) {
            throw new IllegalArgumentException("no VFS URI: " + text);
        }
        scheme = uri.getScheme();
        vfsId = uri.getRawAuthority();
        path = uri.getPath() == null ? "" : uri.getPath();
    }

    public String getScheme() {
        return scheme;
    }

    /**
     * @return the id of the file system (the URI authority)
     */
    public String getVfsId() {
        return vfsId;
    }

    public String getPath() {
        return path;
    }
}
