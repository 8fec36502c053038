/*
 * A single shared registry that ties each known Field class to a serializer bound to one JSON key,
 * and converts a DTO to and from a JSONObject with it. toJson writes the id under "dsid" and then
 * lets the serializer registered for each stored field class write that field; fromJson reads
 * "dsid" back and runs every registered serializer's read, putting each non-null field into a
 * DTOBuilder. Each serializer class handles one value shape (long, string, enum, file, path, id,
 * their lists, dimension, snapshot) and rebuilds the field through the constructor reference given
 * at registration. The constructor registers the built-in set, and registerSerializer refuses a
 * second serializer for an already registered class.
 */
package std.datasource;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.io.File;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

import std.FeaturesLang;
import std.Function;
import std.Optional;
import std.Result;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTCategory;
import std.datasource.abstractions.dao.DTCount;
import std.datasource.abstractions.dao.DTCreatedAt;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTHashMD5;
import std.datasource.abstractions.dao.DTHashSHA1;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTLocalFile;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.DTMonth;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.DTPaths;
import std.datasource.abstractions.dao.DTPixelRotatedDimension;
import std.datasource.abstractions.dao.DTPixelUnrotatedDimension;
import std.datasource.abstractions.dao.DTRating;
import std.datasource.abstractions.dao.DTRepresentatives;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.DTSnapshot;
import std.datasource.abstractions.dao.DTTags;
import std.datasource.abstractions.dao.DTTakenAt;
import std.datasource.abstractions.dao.DTVersion;
import std.datasource.abstractions.dao.DTYear;
import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.dao.FieldEnum;
import std.datasource.abstractions.dao.FieldFile;
import std.datasource.abstractions.dao.FieldId;
import std.datasource.abstractions.dao.FieldList;
import std.datasource.abstractions.dao.FieldLong;
import std.datasource.abstractions.dao.FieldPath;
import std.datasource.abstractions.dao.FieldString;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.dao.Snapshot;

/**
 * Marshals and unmarshals known DTO fields from and to json
 */
public class DTOFactory {
    /**
     * Created eagerly, so all built-in serializers are registered before getFactory can hand the
     * instance out.
     */
    private final static DTOFactory sInstance = new DTOFactory();
    /**
     * Keyed by Class objects compared by reference; its iteration order is not defined, so neither
     * is the order in which fromJson runs serializers.
     */
    private Map<Class<?>, DTOJSONSerializer<?>> mTypeLookup = new IdentityHashMap<>();

    /**
     * Each line pairs a field class with its JSON key and the constructor that rebuilds the field
     * from the parsed value; the keys here are all distinct, which registerSerializer checks only
     * in debug mode.
     */
    private DTOFactory() {
        registerSerializer(new DTOJSLong<>(DTBlobSize.class, "size", DTBlobSize::new));
        registerSerializer(new DTOJSLong<>(DTCount.class, "count", DTCount::new));
        registerSerializer(new DTOJSString<>(DTDisplayName.class, "name", DTDisplayName::new));
        registerSerializer(new DTOJSEnum<>(DTEntryType.class, "type", DTEntryType::new));
        registerSerializer(new DTOJSString<>(DTHashMD5.class, "md5", DTHashMD5::new));
        registerSerializer(new DTOJSString<>(DTHashSHA1.class, "sha1", DTHashSHA1::new));
        registerSerializer(new DTOJSId<>(DTId.class, "id", DTId::new));
        registerSerializer(new DTOJSLong<>(DTLastMod.class, "lastMod", DTLastMod::new));
        registerSerializer(new DTOJSFile<>(DTLocalFile.class, "localFile", DTLocalFile::new));
        registerSerializer(new DTOJSEnum<>(DTMimeType.class, "mimeType", DTMimeType::new));
        registerSerializer(new DTOJSEnum<>(DTMonth.class, "month", DTMonth::new));
        registerSerializer(new DTOJSId<>(DTParentId.class, "pId", DTParentId::new));
        registerSerializer(new DTOJSPath<>(DTParentPath.class, "pPath", DTParentPath::new));
        registerSerializer(new DTOJSPath<>(DTPath.class, "path", DTPath::new));
        registerSerializer(new DTOJSPaths<>(DTPaths.class, "paths", DTPaths::new));
        registerSerializer(new DTOJSDimension<>(DTPixelRotatedDimension.class, "dimRot", DTPixelRotatedDimension::new));
        registerSerializer(new DTOJSDimension<>(DTPixelUnrotatedDimension.class, "dim", DTPixelUnrotatedDimension::new));
        registerSerializer(new DTOJSLong<>(DTRating.class, "rating", DTRating::new));
        registerSerializer(new DTOJSIds<>(DTRepresentatives.class, "representatives", DTRepresentatives::new));
        registerSerializer(new DTOJSString<>(DTRevision.class, "rev", DTRevision::new));
        registerSerializer(new DTOJSLong<>(DTTakenAt.class, "takenAt", DTTakenAt::new));
        registerSerializer(new DTOJSLong<>(DTCreatedAt.class, "createdAt", DTCreatedAt::new));
        registerSerializer(new DTOJSLong<>(DTYear.class, "year", DTYear::new));
        registerSerializer(new DTOJSSnapshot<>(DTSnapshot.class, "snapshot", DTSnapshot::new));
        registerSerializer(new DTOJSLong<>(DTVersion.class, "version", DTVersion::new));
        registerSerializer(new DTOJSString<>(DTCategory.class, "category", DTCategory::new));
        registerSerializer(new DTOJSStringList<>(DTTags.class, "tags", DTTags::new));

    }

    public static DTOFactory getFactory() {
        return sInstance;
    }

    /**
     * A repeated class always throws IllegalArgumentException, while a repeated JSON key throws
     * AssertionError only when FeaturesLang.Debug is active; otherwise two serializers with the
     * same key would both be accepted and both read that key in fromJson.
     */
    public void registerSerializer(DTOJSONSerializer<?> serializer) {
        if (mTypeLookup.containsKey(serializer.getType())) {
            throw new IllegalArgumentException("already have a serializer for a type " + serializer.getType());
        }

        if (FeaturesLang.Debug.isActive()) {
            for (DTOJSONSerializer<?> other : mTypeLookup.values()) {
                if (other.getFieldName().equals(serializer.getFieldName())) {
                    throw new AssertionError("conflicting name " + serializer.getFieldName() + ": " + serializer + " vs " + other);
                }
            }
        }

        mTypeLookup.put(serializer.getType(), serializer);

    }


    /**
     * Scans all serializers comparing getType with equals instead of using the map key; since
     * classes are unique in the map at most one matches, and none gives Optional.none().
     */
    public <T extends Field<?>> Optional<DTOJSONSerializer<T>> getSerializer(Class<T> type) {
        for (DTOJSONSerializer<?> serializer : mTypeLookup.values()) {
            if (serializer.getType().equals(type)) {
                return Optional.some((DTOJSONSerializer<T>) serializer);
            }
        }

        return Optional.none();
    }

    /**
     * Scans by JSON key and returns the first match in the map's iteration order, or
     * Optional.none() when no serializer uses that key.
     */
    public <T extends Field<?>> Optional<DTOJSONSerializer<?>> getSerializer(String name) {
        for (DTOJSONSerializer<?> serializer : mTypeLookup.values()) {
            if (serializer.getFieldName().equals(name)) {
                return Optional.some(serializer);
            }

        }

        return Optional.none();
    }

    /**
     * The raw serializer type lets the stored field be passed to write without a cast; entries
     * with no registered serializer and entries holding an error are both skipped with the same
     * "unsupported type" warning, so errors are never written.
     */
    public JSONObject toJson(DTO dto) {
        JSONObject json = new JSONObject();
        json.put("dsid", dto.getDataSourceId());
        for (Map.Entry<Class<? extends Field>, Result<? extends Field, DSErr>> e : dto.getInternalFields()
                .entrySet()) {
            //noinspection rawtypes
            DTOJSONSerializer serializer = mTypeLookup.get(e.getKey());
            if (serializer == null || !e.getValue().isOk()) {
                LoggerFactory.getLogger(getClass()).warn("unsupported type: {}", e.getKey());
            } else {
                serializer.write(e.getValue().get(), json);
            }
        }
        return json;
    }

    /**
     * A missing "dsid" gives an empty id, keys no serializer knows are ignored, and a serializer
     * returning null contributes nothing, so the resulting DTO holds only successfully read fields
     * and never the errors of the DTO that was written.
     */
    public DTO fromJson(JSONObject jsonObject) {
        DTOBuilder builder = DTO.define(jsonObject.optString("dsid", ""));
        for (DTOJSONSerializer<?> serializer : mTypeLookup.values()) {
            Field field = serializer.read(jsonObject);
            if (field != null) {
                Class<? extends Field> cls = serializer.getType();
                builder.put(cls, field);
            }
        }

        return builder.create();

    }

    /**
     * Returns the map's live values view, so serializers registered later appear in it.
     */
    public Collection<DTOJSONSerializer<?>> getSerializers() {
        return mTypeLookup.values();
    }

    /**
     * One serializer per field class: read returns null when its key is absent or unusable, and
     * write adds exactly one key, getFieldName, to the given object.
     */
    public interface DTOJSONSerializer<T extends Field<?>> {

        Function getFactory();

        String getFieldName();

        Class<T> getType();

        T read(JSONObject root);

        void write(T entry, JSONObject out);

    }


    /**
     * Holds class, key and factory; as the constructor references registered above show, the
     * factory's first type argument is the field it produces and the second the parsed value it
     * takes.
     */
    public static abstract class AbsDTOJS<T extends Field<?>> implements DTOJSONSerializer<T> {

        private final Class<T> mType;
        private final String mFieldName;
        private final Function<T, ?> mFactory;

        public AbsDTOJS(Class<T> type, String fieldName, Function<T, ?> factory) {
            mType = type;
            mFieldName = fieldName;
            mFactory = factory;
        }

        @Override
        public Function getFactory() {
            return mFactory;
        }

        @Override
        public String getFieldName() {
            return mFieldName;
        }

        @Override
        public Class<T> getType() {
            return mType;
        }

    }

    /**
     * Expects a nested JSON object that Path.parse accepts; a missing key, a non-object value or a
     * parse failure all give null.
     */
    public static class DTOJSPath<T extends FieldPath> extends AbsDTOJS<T> {
        public DTOJSPath(Class<T> type, String fieldName, Function<T, Path> factory) {
            super(type, fieldName, factory);
        }

        @Override
        public T read(JSONObject root) {
            JSONObject obj = root.optJSONObject(getFieldName());
            if (obj != null) {
                Optional<Path> id = Path.parse(obj);
                if (id.isPresent()) {
                    return (T) getFactory().apply(id.get());
                }
            }


            return null;
        }

        @Override
        public void write(T entry, JSONObject out) {
            JSONObject obj = new JSONObject();
            entry.getValue().toJson(obj);
            out.put(getFieldName(), obj);
        }

    }

    /**
     * Elements that Path.parse rejects are dropped without notice, so the list can be shorter than
     * the array; an empty array still yields a field holding an empty list rather than null.
     */
    public static class DTOJSPaths<T extends FieldList<Path>> extends AbsDTOJS<T> {
        public DTOJSPaths(Class<T> type, String fieldName, Function<T, List<Path>> factory) {
            super(type, fieldName, factory);
        }

        @Override
        public T read(JSONObject root) {
            JSONArray array = root.optJSONArray(getFieldName());
            if (array != null) {
                List<Path> list = new ArrayList<>(array.length());

                for (int i = 0; i < array.length(); i++) {
                    Optional<Path> p = Path.parse(array.getJSONObject(i));
                    if (p.isPresent()) {
                        list.add(p.get());
                    }
                }

                return (T) getFactory().apply(list);
            }

            return null;
        }

        @Override
        public void write(T entry, JSONObject out) {
            JSONArray list = new JSONArray();

            // Each path becomes its own nested object, appended in list order so reading restores
            // the same order.
            for (Path i : entry.getValue()) {
                JSONObject obj = new JSONObject();
                i.toJson(obj);
                list.put(obj);
            }

            out.put(getFieldName(), list);

        }

    }

    /**
     * Same scheme as DTOJSPath but for Id values parsed with Id.parse.
     */
    public static class DTOJSId<T extends FieldId> extends AbsDTOJS<T> {
        public DTOJSId(Class<T> type, String fieldName, Function<T, Id> factory) {
            super(type, fieldName, factory);
        }

        @Override
        public T read(JSONObject root) {
            JSONObject obj = root.optJSONObject(getFieldName());
            if (obj != null) {
                Optional<Id> id = Id.parse(obj);
                if (id.isPresent()) {
                    return (T) getFactory().apply(id.get());
                }
            }


            return null;
        }

        @Override
        public void write(T entry, JSONObject out) {
            JSONObject obj = new JSONObject();
            entry.getValue().toJson(obj);
            out.put(getFieldName(), obj);
        }

    }

    /**
     * Same scheme as DTOJSPaths: unparsable ids are dropped and an empty array gives an empty
     * list, not null.
     */
    public static class DTOJSIds<T extends FieldList<Id>> extends AbsDTOJS<T> {
        public DTOJSIds(Class<T> type, String fieldName, Function<T, List<Id>> factory) {
            super(type, fieldName, factory);
        }

        @Override
        public T read(JSONObject root) {
            JSONArray array = root.optJSONArray(getFieldName());
            if (array != null) {
                List<Id> list = new ArrayList<>(array.length());

                for (int i = 0; i < array.length(); i++) {
                    Optional<Id> id = Id.parse(array.getJSONObject(i));
                    if (id.isPresent()) {
                        list.add(id.get());
                    }
                }

                return (T) getFactory().apply(list);
            }

            return null;
        }

        @Override
        public void write(T entry, JSONObject out) {
            JSONArray list = new JSONArray();

            for (Id i : entry.getValue()) {
                JSONObject obj = new JSONObject();
                i.toJson(obj);
                list.put(obj);
            }

            out.put(getFieldName(), list);

        }

    }

    /**
     * Uses a null default so an absent key can be told apart from any string value and yields
     * null.
     */
    public static class DTOJSString<T extends FieldString> extends AbsDTOJS<T> {
        public DTOJSString(Class<T> type, String fieldName, Function<T, String> factory) {
            super(type, fieldName, factory);
        }

        @Override
        public T read(JSONObject root) {
            String optLong = root.optString(getFieldName(), null);
            if (optLong != null) {
                return (T) getFactory().apply(optLong);
            }
            return null;
        }

        @Override
        public void write(T entry, JSONObject out) {
            out.put(getFieldName(), entry.getValue());
        }

    }

    /**
     * Stores the constant's name(); reading matches it exactly and case-sensitively against the
     * constants cached at construction, and an unknown name gives null.
     */
    public static class DTOJSEnum<E extends Enum<E>, T extends FieldEnum<E>> extends AbsDTOJS<T> {
        private final E[] mConstants;

        public DTOJSEnum(Class<T> type, String fieldName, Function<T, E> factory) {
            super(type, fieldName, factory);
            // the enum type is taken from the type argument of the field's first generic interface
            ParameterizedType parameterizedType = (ParameterizedType) type.getGenericInterfaces()[0];
            // If the field class's first declared generic interface is not parameterized, this
            // cast throws ClassCastException while the factory is being built.
            Class<E> clazz = (Class<E>) parameterizedType.getActualTypeArguments()[0];
            mConstants = clazz.getEnumConstants();

        }

        @Override
        public T read(JSONObject root) {
            String optLong = root.optString(getFieldName(), null);
            if (optLong != null) {
                for (E constant : mConstants) {
                    if (optLong.equals(constant.name())) {
                        return (T) getFactory().apply(constant);
                    }
                }
            }
            return null;
        }

        @Override
        public void write(T entry, JSONObject out) {
            out.put(getFieldName(), entry.getValue().name());
        }

    }

    /**
     * Long.MAX_VALUE serves as the "missing" sentinel: {"size": 5} reads as 5 and {} gives null,
     * while a stored value of exactly Long.MAX_VALUE is still read because has() is true.
     */
    public static class DTOJSLong<T extends FieldLong> extends AbsDTOJS<T> {
        public DTOJSLong(Class<T> type, String fieldName, Function<T, Long> factory) {
            super(type, fieldName, factory);
        }

        @Override
        public T read(JSONObject root) {
            long optLong = root.optLong(getFieldName(), Long.MAX_VALUE);
            if (optLong == Long.MAX_VALUE && !root.has(getFieldName())) {
                return null;
            }

            return (T) getFactory().apply(optLong);
        }

        @Override
        public void write(T entry, JSONObject out) {
            out.put(getFieldName(), entry.getValue());
        }

    }

    /**
     * Stores the file's absolute path as a string; read builds a File from that string without
     * checking that it exists.
     */
    public static class DTOJSFile<T extends FieldFile> extends AbsDTOJS<T> {

        public DTOJSFile(Class<T> type, String fieldName, Function<T, File> factory) {
            super(type, fieldName, factory);
        }

        @Override
        public T read(JSONObject root) {
            String abspath = root.optString(getFieldName(), null);
            if (abspath != null) {
                return (T) getFactory().apply(new File(abspath));
            }

            return null;
        }

        @Override
        public void write(T entry, JSONObject out) {
            out.put(getFieldName(), entry.getValue().getAbsolutePath());
        }

    }

    /**
     * Both dimension field classes share the Dimension type and the nested {"w": ..., "h": ...}
     * layout; Integer.MIN_VALUE works as the missing-key sentinel in the same way as in DTOJSLong.
     */
    public static class DTOJSDimension<T extends Field<DTPixelRotatedDimension.Dimension>> extends AbsDTOJS<T> {
        public DTOJSDimension(Class<T> type, String fieldName, Function<T, DTPixelRotatedDimension.Dimension> factory) {
            super(type, fieldName, factory);
        }

        @Override
        public T read(JSONObject root) {
            JSONObject obj = root.optJSONObject(getFieldName());
            if (obj != null) {
                int w = obj.optInt("w", Integer.MIN_VALUE);
                int h = obj.optInt("h", Integer.MIN_VALUE);
                // Both keys are required, e.g. {"w": 100} alone gives null because "h" is absent.
                if (w == Integer.MIN_VALUE && !obj.has("w")) {
                    return null;
                }
                if (h == Integer.MIN_VALUE && !obj.has("h")) {
                    return null;
                }

                return (T) getFactory().apply(new DTPixelRotatedDimension.Dimension(w, h));
            }

            return null;
        }

        @Override
        public void write(T entry, JSONObject out) {
            JSONObject obj = new JSONObject();
            obj.put("w", entry.getValue().getWidth());
            obj.put("h", entry.getValue().getHeight());
            out.put(getFieldName(), obj);
        }

    }

    public static class DTOJSSnapshot<T extends Field<Snapshot>> extends AbsDTOJS<T> {
        public DTOJSSnapshot(Class<T> type, String fieldName, Function<T, Snapshot> factory) {
            super(type, fieldName, factory);
        }

        @Override
        public T read(JSONObject root) {
            JSONObject obj = root.optJSONObject(getFieldName());
            if (obj != null) {
                String id = obj.optString("id", "");
                String name = obj.optString("name", "");
                String msg = obj.optString("msg", "");
                String kindName = obj.optString("kind", "");
                // Missing text keys become empty strings and a missing time becomes 0. An empty or
                // unknown kind leaves the field out.
                long time = obj.optLong("time");
                Snapshot.SnapshotKind kind;
                try {
                    kind = Snapshot.SnapshotKind.valueOf(kindName);
                } catch (IllegalArgumentException e) {
                    return null;
                }

                return (T) getFactory().apply(Snapshot.create(id, name, msg, time, kind));
            }

            return null;
        }

        @Override
        public void write(T entry, JSONObject out) {
            JSONObject obj = new JSONObject();
            obj.put("id", entry.getValue().getId());
            obj.put("name", entry.getValue().getName());
            obj.put("msg", entry.getValue().getMessage());
            obj.put("kind", entry.getValue().getKind().name());
            obj.put("time", entry.getValue().getTimestamp());

            out.put(getFieldName(), obj);
        }

    }

    /**
     * Every array element is added via optString, so the list length always equals the array
     * length and nothing is dropped.
     */
    public static class DTOJSStringList<T extends FieldList<String>> extends AbsDTOJS<T> {
        public DTOJSStringList(Class<T> type, String fieldName, Function<T, List<String>> factory) {
            super(type, fieldName, factory);
        }



        @Override
        public T read(JSONObject root) {
            JSONArray array = root.optJSONArray(getFieldName());
            if (array != null) {
                List<String> list = new ArrayList<>(array.length());


                for (int i = 0; i < array.length(); i++) {
                    list.add(array.optString(i));

                }

                return (T) getFactory().apply(list);

            }


            return null;
        }

        @Override
        public void write(T entry, JSONObject out) {
            JSONArray array = new JSONArray();

            // Strings are appended in list order, matching the order read rebuilds.
            for(String s : entry.getValue()){
                array.put(s);
            }

            out.put(getFieldName(), array);
        }

    }

}
