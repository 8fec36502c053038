// Stand-in for the native (Go, gomobile-bound) vfs library: the attributes of one file or bucket (directory).
package de.brilaro.cewe.vfs;

import de.brilaro.cewe.std.Box;

public final class Entry {
    private final String name;
    private final boolean dir;
    private final Box sys;

    public Entry(String name, boolean dir, Box sys) {
        this.name = name;
        this.dir = dir;
        this.sys = sys;
    }

    public String name() {
        return name;
    }

    public boolean isDir() {
        return dir;
    }

    /** File-system specific attributes, a StrMap box (e.g. "size", "time" in ms, "filename"). */
    public Box sys() {
        return sys;
    }

    @Override
    public String toString() {
        return (dir ? "bucket " : "blob ") + name + " " + sys;
    }
}
