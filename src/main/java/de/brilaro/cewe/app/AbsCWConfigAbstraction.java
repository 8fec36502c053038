package de.brilaro.cewe.app;

import de.brilaro.core.collections.TypedMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Abstraction for a specific part of the config which can be queried by its name.
 * This makes it easier to work with the configuration, because accessing the config directly
 * is verbose and error prone.
 * <p>
 * The easiest way to use this abstraction is, to declare all keys as static field and at best
 * as a constant prefixed with the module name to keep modules apart. Example:
 * <pre>
 *     public class CWCCore{
 *
 *
 *      public static final String CORE_CACHE_BASE_DIR="CORE_CACHE_BASE_DIR"; //module name + name of the value
 *         public static final String CORE_PRIVATE_BASE_DIR="CORE_PRIVATE_BASE_DIR";
 *         public static final String FOO="FOO";
 *
 *      @Override
 *      protected Field[] getDeclaredFields() {
 *          Field f1 = new Field(CORE_CACHE_BASE_DIR,
 *                      new File(RuntimeContext.getInstance().getCacheDirectory(), "cwtmp")
 *                              .getAbsolutePath(), //initial default for fallback only
 *                      File.class, //the type of the value
 *                      "The base dir where other components can deploy massive temp files and caches. Stuff may get deleted unexpectedly at runtime."); //some meaningful description (e.g. for editors)
 *          Field f2 = new Field...
 *          return new Field[]{f1,f2}
 *      }
 * }
 *
 *
 *
 *
 * } //for concrete example see CWCCore
 * </pre>
 */
public abstract class AbsCWConfigAbstraction implements CWConfigAbstraction {
    private TypedMap map;
    private boolean initDone;
    private List<String> keys;

    public AbsCWConfigAbstraction(TypedMap map) {
        this.map = map;
    }

    /*
     * setting defaults, description and types and returns the raw map.
     * This happens once, on first access.
     */
    public TypedMap getTypedMap() {
        // The initDone flag is not synchronized, so two threads reaching this first call together
        // can both apply the fields; applying them twice writes the same defaults again.
        if (!initDone) {
            // Only default, description and type are written here; a value already stored in the
            // map is left as it is, so the default acts only as a fallback.
            Field[] fields = getDeclaredFields();
            for (Field f : fields) {
                TypedMap.Entry e = map.getEntry(f.getName());
                e.setDefaultValue(f.getDefaultValue());
                e.setDescription(f.getDescription());
                e.setType(f.getType());
            }
            // The flag is set before the hook runs, so a hook that calls getTypedMap or getEntry
            // does not start the initialisation a second time.
            initDone = true;
            initAbstractionDone(map);
        }
        return map;
    }
    /*
     * Just a convenience method to avoid the alot of typing for getTypedMap().getEntry
     */

    public TypedMap.Entry getEntry(String key) {
        return getTypedMap().getEntry(key);
    }

    @Override
    public List<String> getKeys() {
        // The list is built on first call and then reused, so getDeclaredFields must return the
        // same names every time it is called.
        if (keys == null) {
            ArrayList<String> tmp = new ArrayList<>();
            Field[] fields = getDeclaredFields();
            for (Field f : fields) {
                tmp.add(f.getName());
            }
            // The list is made read-only so callers cannot add or remove keys from the shared
            // cached list.
            keys = Collections.unmodifiableList(tmp);
        }
        return keys;
    }

    /*
     * Lifecycle method to add something to be done after all values has been set with default, description and type.
     * <p>
     * NOTE: defaults, description and type has been set already
     * NOTE: the default implementation does nothing
     */
    protected void initAbstractionDone(TypedMap map) {
    }

    /*
     * Implemented by the concrete default abstraction class to provide the fields with default values, type, accessors and description.
     * Id est: Defines all available variables and their defaults.
     */
    protected abstract Field[] getDeclaredFields();

    /**
     * Describes one configuration entry. The default is kept as a string and the type tells the
     * map how to read it, for example "false" with boolean.class.
     */
    public static class Field {
        private final String name;
        private final String defaultValue;
        private final Class<?> type;
        private final String description;

        public Field(String name, String defaultValue, Class<?> type, String description) {
            this.name = name;
            this.defaultValue = defaultValue;
            this.type = type;
            this.description = description;
        }

        public String getName() {
            return name;
        }

        public String getDefaultValue() {
            return defaultValue;
        }

        public Class<?> getType() {
            return type;
        }

        public String getDescription() {
            return description;
        }
    }
}
