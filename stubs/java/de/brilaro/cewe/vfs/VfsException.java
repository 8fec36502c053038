// Stand-in for the native (Go, gomobile-bound) vfs library: an error carrying the library's numeric code
// (248 end of data, 253 authentication denied, see Vfs).
package de.brilaro.cewe.vfs;

public class VfsException extends Exception {
    private final long code;

    public VfsException(long code, String message) {
        super(message + " (vfs error " + code + ")");
        this.code = code;
    }

    public VfsException(long code, String message, Throwable cause) {
        super(message + " (vfs error " + code + ")", cause);
        this.code = code;
    }

    public long getCode() {
        return code;
    }
}
