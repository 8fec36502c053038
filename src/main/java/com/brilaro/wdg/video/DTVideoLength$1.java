package com.brilaro.wdg.video;

import de.brilaro.core.json.JSONObject;

import std.Function;
import std.datasource.DTOFactory;

/**
 * Stores a DTVideoLength as a single long of milliseconds under the key "videoLength".
 */
final class DTVideoLength$1 implements DTOFactory.DTOJSONSerializer<DTVideoLength> {
@Override
public Class<DTVideoLength> getType() {
    return DTVideoLength.class;
}

@Override
    public Function getFactory() {
        return (Function<DTVideoLength,Long>) DTVideoLength::new;
        }
        
@Override
    public DTVideoLength read(JSONObject jsonObject) {
        // A missing key yields null rather than a zero length.
        if (!jsonObject.has(getFieldName())) {
        return null;
        }
        
        return new DTVideoLength(jsonObject.getLong(getFieldName()));
    }

@Override
    public void write(DTVideoLength dtVideoLength, JSONObject jsonObject) {
        jsonObject.put(getFieldName(),dtVideoLength.getMilliseconds());
    }

@Override
    public String getFieldName() {
        return "videoLength";
    }
    }
