/*
 * Immutable pairing of a local file with the name it is attached under, which may differ from the
 * file's own name.
 */
package de.brilaro.supportiety.client;

import java.io.File;

/**
 * A file to attach to a ticket under a name.
 */
public class AttachedFile {

    private final File mFile;
    private final String mName;

    public AttachedFile(File file, String name) {
        mFile = file;
        mName = name;
    }

    public File getFile() {
        return mFile;
    }

    public String getName() {
        return mName;
    }
}
