// Stand-in for the lazyjson library (me.doubledutch.lazyjson, not served by the registries):
// a JSON array backed by de.brilaro.core.json.
package me.doubledutch.lazyjson;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

public class LazyArray {

    private final JSONArray mArray;

    LazyArray(JSONArray array) {
        mArray = array;
    }

    public int length() {
        return mArray.length();
    }

    public LazyObject getJSONObject(int index) throws LazyException {
        JSONObject o = mArray.optJSONObject(index);
        if (o == null) {
            throw new LazyException("no object at " + index);
        }
        return new LazyObject(o);
    }

    @Override
    public String toString() {
        return mArray.toString();
    }
}
