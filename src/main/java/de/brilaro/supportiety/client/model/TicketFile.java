/*
 * Mutable bean describing one file or folder entry of a ticket: its name, path, folder flag, size
 * and last modification value. All fields are set through setters with no checks between them.
 */
package de.brilaro.supportiety.client.model;

/**
 * A file or folder attached to a ticket.
 */
public class TicketFile {

    private String mName;
    private String mPath;
    private boolean mFolder;
    private long mSize;
    private long mLastMod;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public boolean isFolder() {
        return mFolder;
    }

    public void setFolder(boolean folder) {
        mFolder = folder;
    }

    public long getSize() {
        return mSize;
    }

    public void setSize(long size) {
        mSize = size;
    }

    public long getLastMod() {
        return mLastMod;
    }

    public void setLastMod(long lastMod) {
        mLastMod = lastMod;
    }
}
