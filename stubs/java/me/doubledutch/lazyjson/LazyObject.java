// Stand-in for the lazyjson library (me.doubledutch.lazyjson, not served by the registries):
// a JSON object, parsed with de.brilaro.core.json (eagerly, not lazily).
package me.doubledutch.lazyjson;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;

public class LazyObject {

    private final JSONObject mObject;

    public LazyObject(String json) throws LazyException {
        try {
            mObject = new JSONObject(json);
        } catch (JSONException e) {
            throw new LazyException("malformed JSON object", e);
        }
    }

    LazyObject(JSONObject object) {
        mObject = object;
    }

    public LazyArray getJSONArray(String key) throws LazyException {
        JSONArray a = mObject.optJSONArray(key);
        if (a == null) {
            throw new LazyException("no array " + key);
        }
        return new LazyArray(a);
    }

    @Override
    public String toString() {
        return mObject.toString();
    }
}
