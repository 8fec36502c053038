/*
 * Mutable bean holding a created ticket's numeric id and its key string, filled through setters.
 */
package de.brilaro.supportiety.client.model;

/**
 * A created ticket: its number and the key shown to users.
 */
public class Ticket {

    private long mId;
    private String mVarKey;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getVarKey() {
        return mVarKey;
    }

    public void setVarKey(String varKey) {
        mVarKey = varKey;
    }
}
