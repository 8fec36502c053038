/*
 * Wraps a tree entry, or only a hash when there is no entry, together with a status prefix that is
 * used as a label in tree views.
 */
package com.brilaro.wiz.app.fx.task.explorer;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.tree.TreeEntry;

import javax.annotation.Nullable;

public class TreeEntryHolder {
    private TreeEntry entry;
    private String status = "";
    private Hash hash;

    public TreeEntryHolder(Hash hash, TreeEntry entry) {
        this.entry = entry;
        this.hash = hash;
    }

    @Nullable
    public TreeEntry getEntry() {
        return entry;
    }

    public Hash getHash() {
        // A hash given at construction wins; otherwise only Tree entries give their object hash,
        // and every other type gives null.
        if (hash != null) {
            return hash;
        }
        switch (entry.getType()) {
            case Tree:
                return entry.getObject();
            default:
                return null;
        }
    }

    @Override
    public String toString() {
        // With no entry, the label is the status text followed by the first six hash characters.
        if (entry == null) {
            return status + hash.toString().substring(0, 6);
        }
        return status + entry.getType() + ": " + entry.getName() + " [" + entry.getObject().toString().substring(0, 6) + "]";
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
