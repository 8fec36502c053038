/*
 * Keeps named settings as text in a sorted map of Entry objects: typed getters parse on every read
 * and typed setters format on write. Values reach disk as JSON through load, save and commit, with
 * commit writing to the file bound by loadOrCreate. They reach XML through exportData and
 * importData. Public map methods lock the map, while Entry fields are volatile and Entry accessors
 * take no lock. Immutable copies refuse value changes through checkMutable. PropertiesEntry stores
 * one whole object per class as JSON text inside an ordinary entry.
 */
package de.brilaro.core.collections;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.brilaro.core.json.JSONObject;
import de.brilaro.core.xml.dom.XMLElement;
import de.brilaro.property.Properties;

/**
 * A map of named string values, each with an optional default, description and type. Values are kept as
 * text and read through the typed accessors of {@link Entry}. A map loaded from a file can be committed back
 * to it (as a JSON object of the set values).
 */
public class TypedMap {

    private static final Logger log = LoggerFactory.getLogger(TypedMap.class);
    /**
     * Fixed pattern with milliseconds and a numeric zone offset; setDate always writes UTC, so the
     * offset is +0000.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /**
     * The tree keeps keys sorted, so save, export, keySet and toString list entries
     * alphabetically. A null key throws NullPointerException here.
     */
    private final Map<String, Entry> mEntries = new TreeMap<>();
    private final boolean mImmutable;
    /**
     * Set only by loadOrCreate; null makes commit do nothing.
     */
    private File mFile;

    private TypedMap(boolean immutable) {
        mImmutable = immutable;
    }

    public static TypedMap createEmpty() {
        return new TypedMap(false);
    }

    /**
     * A read-only copy of the map.
     */
    public static TypedMap createImmutable(TypedMap map) {
        TypedMap copy = new TypedMap(true);
        copy.copyFrom(map);
        return copy;
    }

    /**
     * A modifiable copy (values, defaults, descriptions and types), not bound to a file.
     */
    public static TypedMap copy(TypedMap map) {
        TypedMap copy = new TypedMap(false);
        copy.copyFrom(map);
        return copy;
    }

    /**
     * Builds fresh Entry objects, so the copy shares no state with the source. The file binding is
     * not copied, and a null source yields an empty map.
     */
    private void copyFrom(TypedMap map) {
        if (map == null) {
            return;
        }
        // Locking the source keeps its synchronized methods from changing entries while they are
        // copied.
        synchronized (map) {
            for (Entry e : map.mEntries.values()) {
                Entry n = new Entry(e.mName);
                n.mValue = e.mValue;
                n.mDefaultValue = e.mDefaultValue;
                n.mDescription = e.mDescription;
                n.mTypeName = e.mTypeName;
                mEntries.put(n.mName, n);
            }
        }
    }

    /**
     * Loads the map from the file, or starts an empty one if the file is missing or unreadable; {@link #commit()}
     * writes to that file.
     */
    public static TypedMap loadOrCreate(File file) {
        TypedMap map = new TypedMap(false);
        map.mFile = file;
        // A missing file still binds the map, so the first commit creates the file.
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                map.load(in);
            } catch (Exception e) {
                log.warn("cannot load " + file + ", starting empty", e);
            }
        }
        return map;
    }

    public synchronized void load(InputStream in) throws IOException {
        // Merges into the current entries: keys missing from the input stay as they are, and JSON
        // nulls are skipped, so they never clear a value. Other values are stored as their
        // toString text.
        JSONObject json = JSONObject.read(in);
        for (String key : json.keySet()) {
            if (!json.isNull(key)) {
                getEntry(key).mValue = json.get(key).toString();
            }
        }
    }

    /**
     * Writes the set values as a JSON object.
     */
    public synchronized void save(OutputStream out) throws IOException {
        // Only set values are written. Defaults, descriptions and types are lost on a reload.
        JSONObject json = new JSONObject();
        for (Entry e : mEntries.values()) {
            if (e.mValue != null) {
                json.put(e.mName, e.mValue);
            }
        }
        json.write(out);
    }

    public void save(File file) throws IOException {
        // Overwrites the file; try-with-resources closes the stream even when writing fails.
        try (OutputStream out = new FileOutputStream(file)) {
            save(out);
        }
    }

    /**
     * Writes the values to the file the map was loaded from (through a temporary file); does nothing for maps
     * without a file.
     */
    public void commit() throws IOException {
        File file = mFile;
        if (file == null) {
            return;
        }
        synchronized (this) {
            // The temporary file sits in the same directory with ".tmp" appended, so settings.json
            // is written as settings.json.tmp first and the old content stays until the rename.
            File tmp = new File(file.getAbsoluteFile().getParentFile(), file.getName() + ".tmp");
            save(tmp);
            // If the rename fails while the target exists, the target is deleted and the rename is
            // tried once more. If that also fails, the temporary file is left behind and an
            // IOException is thrown.
            if (!tmp.renameTo(file)) {
                file.delete();
                if (!tmp.renameTo(file)) {
                    throw new IOException("cannot replace " + file);
                }
            }
        }
    }

    /**
     * Writes each set value as a child element {@code <entry key="..">value</entry>}.
     */
    public synchronized void exportData(XMLElement element) {
        // Entries without a value are skipped, and elements come out in key order.
        for (Entry e : mEntries.values()) {
            if (e.mValue != null) {
                XMLElement child = element.createChildElement("entry");
                child.setAttribute("key", e.mName);
                child.setValue(e.mValue);
            }
        }
    }

    /**
     * Reads a map written by {@link #exportData(XMLElement)}.
     */
    public static TypedMap importData(XMLElement element) {
        // A null element gives an empty, unbound map. If a key appears twice, the last element
        // wins.
        TypedMap map = new TypedMap(false);
        if (element != null) {
            for (XMLElement child : element.getChildElements("entry")) {
                map.getEntry(child.getAttribute("key")).mValue = child.getValue();
            }
        }
        return map;
    }

    /**
     * Guards value changes, remove and clear only. Defaults, descriptions and types can still be
     * set on an immutable copy.
     */
    private void checkMutable() {
        if (mImmutable) {
            throw new UnsupportedOperationException("this map is immutable");
        }
    }

    /**
     * The entry of the key, created (without value) if it does not exist yet.
     */
    public synchronized Entry getEntry(String key) {
        // On a mutable map, merely reading a key creates an empty entry, which keySet then lists;
        // save, export and equals skip it. On an immutable map a missing key gets a detached entry
        // that reads null and throws on setValue.
        Entry e = mEntries.get(key);
        if (e == null) {
            e = new Entry(key);
            if (!mImmutable) {
                mEntries.put(key, e);
            }
        }
        return e;
    }

    /**
     * A null value leaves the entry in place with no value, so it is still listed but not saved.
     */
    public synchronized void put(String key, String value) {
        getEntry(key).setValue(value);
    }

    public synchronized Entry remove(String key) {
        checkMutable();
        return mEntries.remove(key);
    }

    /**
     * Removes all entries.
     */
    public synchronized void clear() {
        checkMutable();
        mEntries.clear();
    }

    public synchronized Set<String> keySet() {
        // A snapshot: later changes to the map do not show in it, and keys without a value are
        // included.
        return java.util.Collections.unmodifiableSet(new java.util.TreeSet<>(mEntries.keySet()));
    }

    /**
     * Access to an object of the property framework stored under the class's name as JSON.
     */
    public <T> PropertiesEntry<T> getProperties(Class<T> type) {
        // Each call creates a new PropertiesEntry, so defaults set on one are not seen by another
        // for the same type.
        return new PropertiesEntry<>(this, type);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TypedMap)) {
            return false;
        }
        TypedMap other = (TypedMap) o;
        // Only set values count; defaults, descriptions, types, mutability and the file are
        // ignored. hashCode uses the same view, and each map is locked separately while its view
        // is taken.
        return values().equals(other.values());
    }

    private synchronized Map<String, String> values() {
        Map<String, String> m = new TreeMap<>();
        for (Entry e : mEntries.values()) {
            if (e.mValue != null) {
                m.put(e.mName, e.mValue);
            }
        }
        return m;
    }

    @Override
    public int hashCode() {
        return values().hashCode();
    }

    @Override
    public String toString() {
        return values().toString();
    }

    /**
     * One named value of the map.
     */
    public class Entry {
        /**
         * An inner class, so setValue checks the mutability of the map that created the entry.
         */
        private final String mName;
        private volatile String mValue;
        private volatile String mDefaultValue;
        private volatile String mDescription;
        private volatile String mTypeName;

        Entry(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }

        public String getValue() {
            return mValue;
        }

        public void setValue(String value) {
            checkMutable();
            mValue = value;
        }

        public String getDefaultValue() {
            return mDefaultValue;
        }

        public void setDefaultValue(String defaultValue) {
            mDefaultValue = defaultValue;
        }

        public String getDescription() {
            return mDescription;
        }

        public void setDescription(String description) {
            mDescription = description;
        }

        public void setType(Class<?> type) {
            mTypeName = type == null ? null : type.getName();
        }

        public String getTypeName() {
            return mTypeName;
        }

        /**
         * The value, or the default when no value is set.
         */
        public String getDerivedValue() {
            // The value is read once into a local, so a concurrent change cannot make the null
            // check and the returned value differ.
            String v = mValue;
            return v != null ? v : mDefaultValue;
        }

        public void setString(String value) {
            setValue(value);
        }

        public String getString() {
            return getDerivedValue();
        }

        /**
         * The value, or the fallback when neither value nor default is set.
         */
        public String getString(String fallback) {
            String v = getDerivedValue();
            return v == null ? fallback : v;
        }

        public Boolean getBoolean() {
            // Boolean.valueOf never returns null: an unset value gives false. Without trimming, "
            // true" also gives false.
            return Boolean.valueOf(getDerivedValue());
        }

        public boolean getBoolean(boolean defaultValue) {
            String v = getDerivedValue();
            // Example: " TRUE " trims to true, "yes" gives false, and an unset value gives
            // defaultValue.
            return v == null ? defaultValue : Boolean.parseBoolean(v.trim());
        }

        public void setBoolean(boolean value) {
            setValue(Boolean.toString(value));
        }

        /**
         * The value as an integer, or null if it is not set or not a number.
         */
        public Integer getInteger() {
            String v = getDerivedValue();
            if (v == null) {
                return null;
            }
            try {
                // Trimming makes " 42 " give 42. "4.2" and values beyond int range, such as
                // 3000000000, throw NumberFormatException, which turns into null.
                return Integer.valueOf(v.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }

        /**
         * The value as an integer, or the fallback if it is not set or not a number.
         */
        public int getInteger(int fallback) {
            Integer v = getInteger();
            return v == null ? fallback : v;
        }

        public void setInteger(Integer value) {
            setValue(value == null ? null : value.toString());
        }

        public Long getLong() {
            String v = getDerivedValue();
            if (v == null) {
                return null;
            }
            try {
                // Same rules as getInteger with the long range; "3000000000" parses here.
                return Long.valueOf(v.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }

        public void setLong(Long value) {
            setValue(value == null ? null : value.toString());
        }

        /**
         * The value as a date (ISO 8601 with milliseconds and zone), or null.
         */
        public Date getDate() {
            String v = getDerivedValue();
            if (v == null) {
                return null;
            }
            try {
                // Unlike the numeric getters, there is no trimming, so leading space fails the
                // parse and gives null. Text after a valid date is ignored by DateFormat.parse.
                return dateFormat().parse(v);
            } catch (ParseException e) {
                return null;
            }
        }

        public void setDate(Date date) {
            setValue(date == null ? null : dateFormat().format(date));
        }

        private SimpleDateFormat dateFormat() {
            // A new formatter on every call, since SimpleDateFormat keeps mutable state and is not
            // thread-safe.
            SimpleDateFormat f = new SimpleDateFormat(DATE_FORMAT, Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f;
        }

        @Override
        public String toString() {
            return mName + "=" + getDerivedValue();
        }
    }

    /**
     * An object of the property framework kept in the map as JSON: its defaults can be set before it is loaded;
     * a stored value wins over the defaults.
     */
    public static class PropertiesEntry<T> {
        private final TypedMap mMap;
        private final Class<T> mType;
        private T mDefaults;

        PropertiesEntry(TypedMap map, Class<T> type) {
            mMap = map;
            mType = type;
        }

        private String key() {
            // The fully qualified class name, so each type has exactly one slot in the map.
            return mType.getName();
        }

        /**
         * A copy of the defaults (a fresh instance if none were set).
         */
        public T getDefaults() {
            T defaults = mDefaults;
            if (defaults == null) {
                return Properties.autoImplement(mType);
            }
            // Round-tripping through toString and readJson yields an instance independent of the
            // stored defaults. This relies on toString producing JSON text that readJson accepts,
            // as save and load do too.
            return Properties.readJson(mType, new JSONObject(defaults.toString()));
        }

        public void setDefaults(T defaults) {
            mDefaults = defaults;
        }

        /**
         * The stored object, or the defaults if nothing (readable) is stored.
         */
        public T load() {
            // Only a set value counts here; an entry default set through setDefaultValue is
            // ignored.
            String stored = mMap.getEntry(key()).getValue();
            if (stored != null) {
                try {
                    return Properties.readJson(mType, new JSONObject(stored));
                } catch (RuntimeException e) {
                    log.warn("cannot read stored " + mType.getName() + ", using defaults", e);
                }
            }
            return getDefaults();
        }

        /**
         * Stores the object (not committed).
         */
        public void save(T value) {
            // A null value leaves the entry without a value, so load then returns the defaults. On
            // an immutable map this throws UnsupportedOperationException.
            mMap.put(key(), value == null ? null : value.toString());
        }
    }
}
