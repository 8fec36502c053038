package com.brilaro.wiz.relational.magedb;

import com.brilaro.wiz.relational.Entry;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * The {@link WriteableEntry} is a mutable entry which can be filled by the caller.
 * TODO refactor name to InputEntry
 */
class WriteableEntry implements Entry {
    private ColumnIndex index;
    private String primaryKey;
    /**
     * Keeps every value added per key in insertion order; Row.write later writes them per key in
     * the map's iteration order.
     */
    private Map<String, List<Object>> values = new HashMap<>();

    /**
     * Resets the state to be filled again
     * @param finalIndex the column index used when writing
     * @param finalPrimaryKey the primary key of the entry
     */
    void reset(ColumnIndex finalIndex,String finalPrimaryKey) {
        // The column index is kept only for write, which resolves keys to column ids at that
        // point.
        this.primaryKey = finalPrimaryKey;
        // Clears earlier values so one instance can be reused for many entries.
        values.clear();
        this.index = finalIndex;
    }

    @Override
    public String getPrimaryKey() {
        return primaryKey;
    }

    @Override
    public void remove(String key) {
        // Drops every value added for this key, not only the last one.
        values.remove(key);
    }

    @Override
    public void addString(String key, String value) {
        addObject(key,value);
    }

    @Override
    public void addLong(String key, long value) {
        addObject(key,value);
    }

    @Override
    public void addDouble(String key, double value) {
        addObject(key,value);
    }

    private void addObject(String key,Object o) {
        List<Object> col = values.get(key);
        if (col == null) {
            col = new ArrayList<>();
            values.put(key, col);
        }

        // Adding to an existing key appends instead of replacing, so one key can hold several
        // values.
        col.add(o);
    }

    /**
     * Writes the values into the given writer.
     * @param writer the output to write the row to
     * @throws IOException if writing fails
     */
    void write(DataOutput writer) throws IOException {
        // Keys unknown to the index are skipped there, and an unsupported value type stops the
        // write.
        Row.write(index,values,writer);
    }


    @Override
    public Double getDouble(String key) {
        return null;
    }

    @Override
    public List<Double> getDoubles(String key) {
        return null;
    }

    @Nullable
    @Override
    public Long getLong(String key) {
        return null;
    }

    @Override
    public List<Long> getLongs(String key) {
        return null;
    }

    @Override
    public Entry getOwnership() {
        return null;
    }

    @Nullable
    @Override
    public String getString(String key) {
        return null;
    }

    @Override
    public List<String> getStrings(String key) {
        return null;
    }
}
