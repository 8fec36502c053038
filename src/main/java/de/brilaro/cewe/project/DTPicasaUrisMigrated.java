/*
 * Holds a migration timestamp as an immutable long and reads and writes it as a one-field JSON
 * file. The no-argument constructor stamps the current time. setValue returns a new instance.
 * scrape reads the value back from parsed JSON, and write stores it at the index path inside the
 * transaction.
 */
package de.brilaro.cewe.project;

import de.brilaro.core.json.JSONObject;

import std.None;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTOFactory;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.FieldLong;
import std.datasource.abstractions.dao.ImmutableDataTransfer;
import std.datasource.abstractions.dao.Path;

/**
 * Index value of a project: when its Picasa photo URIs were migrated (0 = not yet). Stored in the
 * project as meta/picasaUrisMigrated.json.
 */
public final class DTPicasaUrisMigrated extends ImmutableDataTransfer<Long> implements FieldLong {
    private static final String FNAME = "picasaUrisMigrated";
    /**
     * Built once and shared; it uses the same field name that scrape and write use.
     */
    private static final DTOFactory.DTOJSONSerializer<DTPicasaUrisMigrated> SERIALIZER =
            new DTOFactory.DTOJSLong<>(DTPicasaUrisMigrated.class, FNAME, DTPicasaUrisMigrated::new);

    /**
     * Migrated now.
     */
    public DTPicasaUrisMigrated() {
        // Milliseconds since the epoch from the system clock.
        this(System.currentTimeMillis());
    }

    public DTPicasaUrisMigrated(Long value) {
        super(value);
    }

    @Override
    public DTPicasaUrisMigrated setValue(Long value) {
        // Returns a new instance and leaves this one unchanged.
        return new DTPicasaUrisMigrated(value);
    }

    public static Path getIndexPath() {
        return Path.create("meta", "picasaUrisMigrated.json");
    }

    public static DTOFactory.DTOJSONSerializer<DTPicasaUrisMigrated> getSerializer() {
        return SERIALIZER;
    }

    public static Optional<DTPicasaUrisMigrated> scrape(JSONObject json) {
        // A missing field reads as 0, so scrape never returns an empty Optional.
        return Optional.some(new DTPicasaUrisMigrated(json.optLong(FNAME, 0L)));
    }

    public static Result<None, DSErr> write(DataSourceTransaction tx, DTPicasaUrisMigrated value) {
        JSONObject json = new JSONObject();
        // Unboxes the value; an instance holding null makes this line throw a
        // NullPointerException.
        json.put(FNAME, value.getValue().longValue());
        // The written text is a one-field object such as {"picasaUrisMigrated":12345}, stored as
        // UTF-8.
        return DS.writeUTF8(tx, getIndexPath(), json.toString());
    }
}
