/*
 * Keeps a project's basic metadata as one JSON object in meta/project.json and exposes it in two
 * ways: write and read methods used inside a transaction, and Scraper factories that build index
 * fields from the same file. Every access reads and parses the whole file through readJson, where
 * a missing file counts as no data and malformed JSON becomes a ProtocolError. Each write rereads
 * the file, sets one key and writes the whole object back, so other keys keep the values that were
 * read.
 */
package de.brilaro.projectmanager;

import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.projectmanager.meta.DTProjectStatus;
import de.brilaro.projectmanager.meta.DTProjectType;
import std.Function;
import std.None;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTOFactory;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTCreatedAt;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTVersion;
import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.dao.Path;

/**
 * The basic project metadata (name, type, model version, status, creation and modification time), kept in the
 * project file meta/project.json, and scrapers reading fields of a project for the workspace index.
 */
public final class Scrapers {

    /**
     * The single file that holds all metadata keys; every read, write and metadata scraper here
     * goes through it.
     */
    static final Path PATH_PROJECT = Path.create("meta", "project.json");

    static final String KEY_NAME = "name";
    static final String KEY_TYPE = "type";
    static final String KEY_VERSION = "version";
    static final String KEY_STATUS = "status";
    static final String KEY_CREATED_AT = "createdAt";
    static final String KEY_LAST_MOD = "lastMod";

    // the workspace registers the project type and status serializers once per process
    private static final DTOFactory.DTOJSONSerializer<DTProjectStatus> S_STATUS = Workspaces.S_DTPROJECT_STATUS;
    private static final DTOFactory.DTOJSONSerializer<DTProjectType> S_TYPE = Workspaces.S_DTPROJECT_TYPE;

    private Scrapers() {
    }

    /**
     * True only for a failed result whose error is ResourceNotFound; successes and other error
     * types give false.
     */
    private static boolean isNotFound(Result<?, DSErr> r) {
        return r.hasErr() && r.getErr().getType() == DSErr.DSErrType.ResourceNotFound;
    }

    /**
     * The JSON file at the path, none if it does not exist.
     */
    private static Result<Optional<JSONObject>, DSErr> readJson(DataSourceTransaction tx, Path path) {
        Result<String, DSErr> r = DS.readUTF8(tx, path);
        // A missing file is not an error here: it becomes an empty Optional, so writers can start
        // from a new object and readers can choose their own default.
        if (isNotFound(r)) {
            return Result.ok(Optional.<JSONObject>none());
        }
        if (r.hasErr()) {
            // Other read errors pass through unchanged.
            return Result.castErr(r);
        }
        try {
            return Result.ok(Optional.some(new JSONObject(r.get())));
        } catch (JSONException e) {
            return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, e));
        }
    }

    private static Result<None, DSErr> writeMeta(DataSourceTransaction tx, String key, Object value) {
        // A corrupt or unreadable file stops the write before anything is written. Example:
        // writing name A over a file holding version 2 writes back an object with both version 2
        // and name A.
        Result<Optional<JSONObject>, DSErr> r = readJson(tx, PATH_PROJECT);
        if (r.hasErr()) {
            return Result.castErr(r);
        }
        // A missing file starts from an empty object; an existing key is overwritten.
        JSONObject json = r.get().isPresent() ? r.get().get() : new JSONObject();
        json.put(key, value);
        return DS.writeUTF8(tx, PATH_PROJECT, json.toString());
    }

    public static Result<None, DSErr> writeProjectName(DataSourceTransaction tx, String name) {
        return writeMeta(tx, KEY_NAME, name);
    }

    public static Result<None, DSErr> writeProjectType(DataSourceTransaction tx, String type) {
        return writeMeta(tx, KEY_TYPE, type);
    }

    public static Result<None, DSErr> writeProjectVersion(DataSourceTransaction tx, long version) {
        return writeMeta(tx, KEY_VERSION, version);
    }

    public static Result<None, DSErr> writeProjectStatus(DataSourceTransaction tx, DTProjectStatus.ProjectStatus status) {
        // Stored as the constant's name, which createProjectStatusScraper turns back into a
        // constant with valueOf.
        return writeMeta(tx, KEY_STATUS, status.name());
    }

    public static Result<None, DSErr> writeProjectCreatedAt(DataSourceTransaction tx, long millis) {
        return writeMeta(tx, KEY_CREATED_AT, millis);
    }

    public static Result<None, DSErr> writeProjectLastMod(DataSourceTransaction tx, long millis) {
        return writeMeta(tx, KEY_LAST_MOD, millis);
    }

    private static Result<String, DSErr> readMetaString(DataSourceTransaction tx, String key) {
        Result<Optional<JSONObject>, DSErr> r = readJson(tx, PATH_PROJECT);
        if (r.hasErr()) {
            return Result.castErr(r);
        }
        // A missing file and a missing key both give ResourceNotFound, so callers get the same
        // error in both cases.
        if (!r.get().isPresent() || !r.get().get().has(key)) {
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "project has no " + key));
        }
        return Result.ok(r.get().get().optString(key, null));
    }

    public static Result<String, DSErr> readProjectName(DataSourceTransaction tx) {
        return readMetaString(tx, KEY_NAME);
    }

    public static Result<String, DSErr> readProjectType(DataSourceTransaction tx) {
        return readMetaString(tx, KEY_TYPE);
    }

    /**
     * The model version of the project; 0 if none was written.
     */
    public static Result<Long, DSErr> readProjectVersion(DataSourceTransaction tx) {
        Result<Optional<JSONObject>, DSErr> r = readJson(tx, PATH_PROJECT);
        if (r.hasErr()) {
            return Result.castErr(r);
        }
        // Unlike the string readers, absence is not an error here: a missing file or a missing key
        // gives 0.
        return Result.ok(r.get().isPresent() ? r.get().get().optLong(KEY_VERSION, 0L) : 0L);
    }

    /**
     * A scraper reading the JSON file at the path with the parser (none if the file does not exist).
     */
    public static <T extends Field<?>> Scraper<T> createJsonScraper(final Path path, final String version,
                                                                    final DTOFactory.DTOJSONSerializer<T> serializer,
                                                                    final Function<Optional<T>, JSONObject> parser) {
        // The scraper holds no state besides the captured arguments, so one instance can be
        // applied in any number of transactions.
        return new Scraper<T>() {
            @Override
            public Result<Optional<T>, DSErr> apply(DataSourceTransaction tx) {
                Result<Optional<JSONObject>, DSErr> r = readJson(tx, path);
                if (r.hasErr()) {
                    return Result.castErr(r);
                }
                // A missing file gives none without calling the parser, so the parser always
                // receives a parsed object.
                if (!r.get().isPresent()) {
                    return Result.ok(Optional.<T>none());
                }
                try {
                    // The parser decides by itself whether the field is present. JSONExceptions it
                    // throws become ProtocolError. Other runtime exceptions, such as
                    // IllegalArgumentException from valueOf on an unknown status name, are not
                    // caught.
                    return Result.ok(parser.apply(r.get().get()));
                } catch (JSONException e) {
                    return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, e));
                }
            }

            @Override
            public DTOFactory.DTOJSONSerializer<T> getSerializer() {
                return serializer;
            }

            @Override
            public Path getPath() {
                return path;
            }

            @Override
            public String getVersion() {
                return version;
            }

            @Override
            public JSONObject describe() {
                // Replaces the default class-name description, which would be an anonymous
                // generated name, with the field@path#version id.
                return new JSONObject().put("scraper", uniqueId(this));
            }
        };
    }

    private static <T extends Field<?>> Scraper<T> metaScraper(final String key, DTOFactory.DTOJSONSerializer<T> serializer,
                                                               final Function<T, JSONObject> field) {
        // All metadata scrapers share the project file and version "1". A key that is absent or
        // JSON null gives none, so field only runs on values that are present.
        return createJsonScraper(PATH_PROJECT, "1", serializer, json ->
                json.has(key) && !json.isNull(key) ? Optional.some(field.apply(json)) : Optional.<T>none());
    }

    @SuppressWarnings("unchecked")
    private static <T extends Field<?>> DTOFactory.DTOJSONSerializer<T> serializer(Class<T> type) {
        // Looks up the serializer registered with the DTOFactory for the type; the unchecked get()
        // assumes that such a registration exists.
        return DTOFactory.getFactory().getSerializer(type).get();
    }

    public static Scraper<DTProjectStatus> createProjectStatusScraper() {
        // The status is read back with valueOf on the stored name, the inverse of
        // writeProjectStatus, so the stored text must match a constant name exactly.
        return metaScraper(KEY_STATUS, S_STATUS,
                json -> new DTProjectStatus(DTProjectStatus.ProjectStatus.valueOf(json.getString(KEY_STATUS))));
    }

    public static Scraper<DTProjectType> createProjectTypeScraper() {
        return metaScraper(KEY_TYPE, S_TYPE, json -> new DTProjectType(json.getString(KEY_TYPE)));
    }

    public static Scraper<DTVersion> createProjectVersionScraper() {
        return metaScraper(KEY_VERSION, serializer(DTVersion.class), json -> new DTVersion(json.getLong(KEY_VERSION)));
    }

    public static Scraper<DTCreatedAt> createProjectCreatedAtScraper() {
        return metaScraper(KEY_CREATED_AT, serializer(DTCreatedAt.class), json -> new DTCreatedAt(json.getLong(KEY_CREATED_AT)));
    }

    public static Scraper<DTDisplayName> createProjectNameScraper() {
        return metaScraper(KEY_NAME, serializer(DTDisplayName.class), json -> new DTDisplayName(json.getString(KEY_NAME)));
    }

    public static Scraper<DTLastMod> createProjectLastModScraper() {
        return metaScraper(KEY_LAST_MOD, serializer(DTLastMod.class), json -> new DTLastMod(json.getLong(KEY_LAST_MOD)));
    }

    /**
     * Identifies what a scraper reads and how: its field, file and version.
     */
    public static String uniqueId(Scraper<?> scraper) {
        // Joins field name, path text and version with @ and #. Two scrapers share an id only if
        // all three match, so changing getVersion changes the id.
        return scraper.getSerializer().getFieldName() + "@" + scraper.getPath() + "#" + scraper.getVersion();
    }
}
