/*
 * Holds a form field's cached string value and a pending flag, and offers a static check that
 * reads the pending state from a shared map of such entries.
 */
package de.brilaro.cewe.applib.core.ui.form.model;

import java.util.Map;

public class FieldCache {
    private String mValue;
    private boolean mIsPending;

    public FieldCache(String value, boolean isPending) {
        mValue = value;
        mIsPending = isPending;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }

    public boolean isPending() {
        return mIsPending;
    }

    public void setPending(boolean pending) {
        mIsPending = pending;
    }

    /**
     * Reads the entry while synchronized on the map instance. A field with no entry counts as not
     * pending.
     */
    public static boolean isPending(Map<FieldName, FieldCache>map, FieldName fieldName) {
        synchronized (map) {
            FieldCache cache = map.get(fieldName);
            return cache != null && cache.isPending();
        }
    }
}
