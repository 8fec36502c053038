/*
 * A table row as seen by its engine. Each column can be read as a single value or as a list, and
 * can have values added or be removed. The entry also exposes its primary key and another Entry.
 */
package com.brilaro.wiz.relational;

import java.util.List;

import javax.annotation.Nullable;

public interface Entry {
    @Nullable String getString(String column);

    @Nullable Long getLong(String column);

    Double getDouble(String column);

    List<Long> getLongs(String column);

    List<String> getStrings(String column);

    List<Double> getDoubles(String column);


    void addLong(String column,long value);

    void addString(String column,String value);

    void addDouble(String column,double value);

    void remove(String column);

    Entry getOwnership();

    String getPrimaryKey();
}
