/*
 * Holds a table's schema settings as a JSON object with string, list and integer accessors. A
 * key's value is either a single value or a JSONArray. Values are stored in a versioned binary
 * form through parse and write. The modified flag records whether put was called since
 * construction, so callers can tell whether the schema needs writing back.
 */
package com.brilaro.wiz.relational;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * A SchemaInfo is a simple JSON object wrapper with a few typed accessors.
 */
public final class SchemaInfo {
    private JSONObject config;
    /**
     * Only put sets this flag and nothing clears it, so remove alone never marks the schema
     * modified.
     */
    private boolean modified;

    SchemaInfo(JSONObject config) {
        this.config = config;
    }

    public boolean isModified(){
        return modified;
    }
    /**
     * Returns the first array element, or the only written one, or null.
     */
    @Nullable
    public String get(String key) {
        // A non-empty array yields its first element. An empty array falls through to the array's
        // own string form, and only an absent key yields null.
        Object attr = config.opt(key);
        if (attr instanceof JSONArray) {
            JSONArray arr = (JSONArray) attr;
            if (arr.length() > 0) {
                return arr.getString(0);
            }
        }

        if(attr!=null){
            return attr.toString();
        }

        return null;
    }

    /**
     * Always returns a new list. A scalar becomes a one-element list and an absent key becomes an
     * empty list.
     */
    public List<String> getList(String key){
        Object attr = config.opt(key);
        if (attr instanceof JSONArray) {
            final JSONArray arr = (JSONArray) attr;
            List<String> res = new ArrayList<>(arr.length());
            for(int i = 0; i < arr.length(); i++){
                final Object obj = arr.get(i);
                res.add(obj.toString());
            }

            return res;
        }

        List<String> res = new ArrayList<>(1);
        if(attr != null){
            res.add(attr.toString());
        }
        return res;
    }
    public boolean isCreating(){
        return config.has(WizDBTransaction.CREATING);

    }

    public static SchemaInfo create() {
        return new SchemaInfo(new JSONObject());
    }

    /**
     * Accepts object text without its outer braces, so "a:1" is parsed as "{a:1}".
     */
    public static SchemaInfo create(String javaScriptObjectMap) {
        String obj = javaScriptObjectMap;
        if(!obj.startsWith("{")){
            obj = "{"+obj+"}";
        }

        return new SchemaInfo(new JSONObject(obj));
    }

    /**
     * If the key already holds an array, the value is appended to it. Otherwise the key's previous
     * value is replaced.
     */
    public void put(String key, String value) {
        Object attr =  config.opt(key);
        if(attr instanceof JSONArray){
            ((JSONArray)attr).put(value);
        }else{
            config.put(key, value);
        }
        modified = true;
    }

    @Nullable
    public Integer getInt(String key) {
        // When the key is absent, get returns null and Integer.parseInt(null) throws
        // NumberFormatException, so both a missing key and non-numeric text return null.
        try {
            return Integer.parseInt(get(key));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public void remove(String key) {
        config.remove(key);
    }

    /**
     * Expects the layout produced by write: a version byte that must be 1, followed by the JSON
     * text in modified UTF-8.
     */
    public static SchemaInfo parse(DataInput in) throws IOException {
        int supVersion = in.readByte();
        if (supVersion != 1) {
            throw new IOException("unsupported schema config version " + supVersion);
        }
        JSONObject obj = new JSONObject(in.readUTF());
        return new SchemaInfo(obj);
    }

    /**
     * writeUTF fails for JSON text longer than 65535 encoded bytes.
     */
    void write(DataOutput out) throws IOException {
        out.writeByte(1);
        out.writeUTF(config.toString());
    }

}
