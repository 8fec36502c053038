/*
 * Keeps string key/value pairs in a sorted TreeMap that can be copied, merged, and written to or
 * read from a JSONObject. unmodifiableSession makes a read-only copy. Nothing here is
 * synchronized.
 */
package de.brilaro.vfs.foundation;

import de.brilaro.core.json.JSONObject;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Provides a tiny utility to share string data between requests of an already open data source.
 * This class is not thread safe. TODO enforce it?
 */
public class DSSession implements Serializable, Jsonable {
    private Map<String, String> mMap;

    public DSSession() {
        this(new TreeMap<String, String>());
    }

    private DSSession(Map<String, String> map) {
        mMap = map;
    }

    /**
     * Copies the entries into a new TreeMap first, so later puts on the source do not show
     * through. Calling put, clear, putAll or getFromJson on the result throws
     * UnsupportedOperationException.
     */
    public static DSSession unmodifiableSession(DSSession session) {
        TreeMap<String, String> map = new TreeMap<String, String>(session.mMap);
        return new DSSession(Collections.unmodifiableMap(map));
    }

    public void put(String key, String value) {
        mMap.put(key, value);
    }

    /**
     * Uses containsKey rather than a null check, so a key stored with a null value returns null
     * instead of defValue.
     */
    public String get(String key, String defValue) {
        if (mMap.containsKey(key)) {
            return mMap.get(key);
        }
        return defValue;
    }

    public void clear() {
        mMap.clear();
    }

    public void putAll(DSSession toCopy) {
        mMap.putAll(toCopy.mMap);
    }

    @Override
    public void putAsJson(JSONObject jObj) {
        for (Map.Entry<String, String> entry : mMap.entrySet()) {
            jObj.put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void getFromJson(JSONObject jObj) {
        // Clearing first drops keys that are missing from jObj, so afterwards the session holds
        // exactly the JSON object's keys.
        mMap.clear();
        for (String k : jObj.keySet()) {
            mMap.put(k, jObj.optString(k));
        }
    }

}
