package de.brilaro.vfs.foundation;

import de.brilaro.core.json.JSONObject;

/**
 * getFromJson is expected to read back what putAsJson wrote. Both methods may throw any Exception.
 */
public interface Jsonable {
    /**
     * puts this class into the given jObj
     *
     * @param jObj
     */
    void putAsJson(JSONObject jObj) throws Exception;

    /**
     * reads this class from the json object
     *
     * @param jObj
     */
    void getFromJson(JSONObject jObj) throws Exception;
}
