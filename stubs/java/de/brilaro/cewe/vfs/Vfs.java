// Stand-in for the native (Go, gomobile-bound) vfs library, which is not in the tree: its static entry
// points. Local folders are served over java.nio (newLocal); a default mount table joins file systems
// under mount points; the Synology NAS client is not available and refuses to connect.
package de.brilaro.cewe.vfs;

public final class Vfs {
    /** End of data (listing pages, blob reads). */
    public static final long ERR_EOF = 248L;
    /** Authentication denied. */
    public static final long ERR_AUTH = 253L;
    /** The remaining codes follow POSIX errno. */
    public static final long ERR_NOT_FOUND = 2L;
    public static final long ERR_IO = 5L;
    public static final long ERR_EXISTS = 17L;
    public static final long ERR_NOT_CONNECTED = 107L;
    public static final long ERR_UNSUPPORTED = 95L;

    private static final MountTable DEFAULT = new MountTable();

    private Vfs() {
    }

    /** The process-wide mount table. */
    public static FileSystem getDefault() {
        return DEFAULT;
    }

    /** Mounts fs at the given point of the default mount table, replacing what was mounted there. */
    public static void mount(String point, FileSystem fs) throws Exception {
        DEFAULT.mount(point, fs);
    }

    /** A view of fs in which every path is resolved below prefix. */
    public static FileSystem newChroot(FileSystem fs, String prefix) {
        return new ChrootFileSystem(fs, prefix);
    }

    /** A file system over the given local folder. */
    public static FileSystem newLocal(String rootDir) {
        return new LocalFileSystem(java.nio.file.Paths.get(rootDir));
    }

    /** The Synology NAS client; not available in this stand-in: connect fails with ERR_UNSUPPORTED. */
    public static FileSystem newSynology() {
        return new SynologyFileSystem();
    }

    /** The vfs error code carried by e or one of its causes, or -1 if none. */
    public static long getErrCode(Exception e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof VfsException) {
                return ((VfsException) t).getCode();
            }
            if (t.getCause() == t) {
                break;
            }
        }
        return -1;
    }

    public static boolean isErr(Exception e, long code) {
        return getErrCode(e) == code;
    }

    /** Splits a path into its non-empty segments. */
    static String[] segments(String path) {
        String p = path == null ? "" : path.trim();
        java.util.List<String> out = new java.util.ArrayList<>();
        for (String s : p.split("/")) {
            if (!s.isEmpty() && !s.equals(".")) {
                if (s.equals("..")) {
                    if (!out.isEmpty()) {
                        out.remove(out.size() - 1);
                    }
                } else {
                    out.add(s);
                }
            }
        }
        return out.toArray(new String[0]);
    }

    static String normalize(String path) {
        return "/" + String.join("/", segments(path));
    }
}
