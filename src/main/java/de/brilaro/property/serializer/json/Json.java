/*
 * Converts objects whose properties are reached through PropertiesAccessor to and from JSONObject,
 * and reads or writes them as UTF text through the DS data source. One shared instance holds a map
 * from Java class to JsonConverter, guarded by synchronizing on the instance, and enum converters
 * are added to it lazily on first use. Writing walks each property, skips null and default values,
 * turns nested accessors into nested objects by recursion and hands the rest to the converter for
 * the property's type. Reading walks the same properties, resets absent keys to their default or
 * null, and builds nested values that have no converter by recursion through create.
 */
package de.brilaro.property.serializer.json;

import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.property.Properties;
import de.brilaro.property.PropertiesAccessor;
import de.brilaro.property.Property;
import de.brilaro.property.PropertyList;
import de.brilaro.property.PropertyWithRange;
import de.brilaro.property.PropertyWithType;
import de.brilaro.property.serializer.json.converter.JCArrayFloat;
import de.brilaro.property.serializer.json.converter.JCBoolean;
import de.brilaro.property.serializer.json.converter.JCByte;
import de.brilaro.property.serializer.json.converter.JCDTO;
import de.brilaro.property.serializer.json.converter.JCDouble;
import de.brilaro.property.serializer.json.converter.JCEnum;
import de.brilaro.property.serializer.json.converter.JCFloat;
import de.brilaro.property.serializer.json.converter.JCFloatArray;
import de.brilaro.property.serializer.json.converter.JCId;
import de.brilaro.property.serializer.json.converter.JCInteger;
import de.brilaro.property.serializer.json.converter.JCList;
import de.brilaro.property.serializer.json.converter.JCLong;
import de.brilaro.property.serializer.json.converter.JCPath;
import de.brilaro.property.serializer.json.converter.JCShort;
import de.brilaro.property.serializer.json.converter.JCString;

import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.None;
import std.Result;
import std.Strings;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DSHandleLocal;
import std.datasource.abstractions.dao.Path;

/**
 * Json writes and reads objects by use of an JSONObject with enhanced functionality.
 */
public final class Json {

    private static final Json instance = new Json();
    /**
     * Keys are Class objects, so a lookup matches only the exact class; a subclass or an interface
     * implementation finds no converter unless it is registered itself.
     */
    private Map<Class, JsonConverter> converters = new IdentityHashMap<>();

    static {
        // Registration order matters: if two converters list the same class, the later one wins
        // and a warning is logged.
        instance.addConverter(new JCString());
        instance.addConverter(new JCBoolean());
        instance.addConverter(new JCInteger());
        instance.addConverter(new JCLong());
        instance.addConverter(new JCShort());
        instance.addConverter(new JCByte());
        instance.addConverter(new JCId());
        instance.addConverter(new JCPath());
        instance.addConverter(new JCDTO());
        instance.addConverter(new JCFloat());
        instance.addConverter(new JCDouble());
        instance.addConverter(new JCFloatArray());
        instance.addConverter(new JCArrayFloat());
        instance.addConverter(new JCList());

    }

    /**
     * The Json instance is thread safe but mutable.
     *
     * @return the singleton instance
     */
    public static Json getInstance() {
        return instance;

    }

    /**
     * Registers the converter for all of its convertible types.
     *
     * @param converter adds convertible type information to this instance. Already added types are
     *                  replaced by the new converter and a warning is logged.
     */
    public void addConverter(JsonConverter converter) {
        synchronized (this) {
            // Each listed class becomes its own key pointing at the same converter instance.
            for (Class c : converter.getConvertibles()) {
                if (converters.containsKey(c)) {
                    LoggerFactory.getLogger(getClass()).warn(
                            "type {} is redefined by {}", c, converter);
                }
                converters.put(c, converter);
            }
        }

    }

    @javax.annotation.Nullable
    public JsonConverter getConverter(final Class<?> c) {
        synchronized (this) {
            return converters.get(c);
        }
    }

    public <T> T create(Class<T> c, JSONObject object) {
        // The new instance is cast to PropertiesAccessor, so c must produce one or the call fails
        // with ClassCastException.
        T t = Properties.create(c);
        fromJson(object, (PropertiesAccessor) t);
        return t;
    }

    public void fromJson(final JSONObject object, PropertiesAccessor accessor) {
        accessor.forEach(property -> {
            // Only keys present in the JSON go through a converter, so converters called from here
            // always find their key.
            if (object.has(property.getName())) {
                final Class<?> type = getType(property);
                if (type == null) {
                    // Without a declared class or a value the type is unknown, so the property is
                    // left as it is.
                    return true;
                }
                ensureEnumConverter(type);
                JsonConverter conv = getConverter(type);
                if (conv == null) {
                    // With no converter registered, the JSON value is read as a nested object and
                    // turned into a new instance of the declared type by recursion.
                    property.set(create(type, object.getJSONObject(property.getName())));
                } else {
                    conv.toProperty(this, object, property);
                }
            } else {
                // An absent key restores the range default, or null otherwise; this mirrors
                // toJson, which omits such values, so a round trip keeps them. Example: a range
                // property with default 5 and value 5 is not written, and reading sets it back to
                // 5.
                if (property instanceof PropertyWithRange) {
                    property.set((((PropertyWithRange) property).getDefaultValue()));
                } else {
                    property.set(null);
                }
            }

            return true;
        });
    }

    public <T> Result<T, DSErr> read(Class<T> c, DSHandleLocal local, Path path) {
        // DS.read hands the stream to this callback; the whole content is read as one UTF string
        // and parsed, and a JSONException leaves the callback wrapped in IOException.
        return DS.read(local, path, istream -> {
            String str = Strings.readUTF(istream);

            try {
                return Result.ok(create(c, new JSONObject(str)));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        });
    }

    public Result<None, DSErr> write(DSHandleLocal local, Path path, Object obj) {
        return DS.write(local, path, out -> {
            Strings.writeUTF(out, toJson(obj).toString());

            return Result.none();
        });
    }

    @javax.annotation.Nullable
    public JSONObject toJson(@javax.annotation.Nullable Object obj) {
        if (obj == null) {
            return null;
        }
        JSONObject out = new JSONObject();
        // obj must implement PropertiesAccessor, otherwise this cast throws ClassCastException.
        toJson((PropertiesAccessor) obj, out);
        return out;
    }

    public void toJson(PropertiesAccessor properties, JSONObject out) {
        properties.forEach(property -> {
            // Null values and values equal to the range default are left out of the JSON; fromJson
            // restores them.
            if (isDefaultValue(property)) {
                return true;
            }
            Object theObj = property.get();
            // A nested accessor is written as a nested object by recursion, before any converter
            // lookup and whatever the property's declared class.
            if (theObj instanceof PropertiesAccessor) {
                JSONObject object = new JSONObject();
                toJson((PropertiesAccessor) theObj, object);
                out.put(property.getName(), object);
            } else {
                final Class<?> type = getType(property);
                ensureEnumConverter(type);

                JsonConverter conv;
                synchronized (this) {
                    conv = converters.get(type);
                }
                if (conv != null) {
                    conv.toJson(this, property, out);
                } else {
                    // Without a converter the property is only logged and left out of the output,
                    // so it reads back as its default or null.
                    LoggerFactory.getLogger(getClass())
                                 .warn("cannot convert '{}' because no compatible converter is available. Consider adding one using Json.getInstance().addConverter(JsonConverter)",
                                         type);
                }
            }
            return true;
        });
    }

    /**
     * Check and registration happen under one lock, so concurrent callers register a given enum
     * once; addConverter re-enters the same monitor, which Java allows.
     */
    private void ensureEnumConverter(Class<?> type) {
        if (type.isEnum()) {
            synchronized (this) {
                if (!converters.containsKey(type)) {
                    addConverter(new JCEnum(type));
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Class<?> getType(Property property) {
        if (property instanceof PropertyWithType) {
            //special case if list is not initialized
            if (property instanceof PropertyList) {
                // PropertyList is tested first so lists use the converter registered for
                // PropertyList.class instead of their declared class, even when no list value
                // exists yet.
                return PropertyList.class;
            }

            PropertyWithType pt = (PropertyWithType) property;
            return pt.getDeclaredClass();
        }

        //fall back
        Object value = property.get();
        // Untyped properties fall back to the runtime class of the value, so a null value gives
        // null and fromJson then leaves the property unchanged.
        return value == null ? null : value.getClass();
    }

    @SuppressWarnings("unchecked")
    private boolean isDefaultValue(Property property) {
        Object objVal = property.get();

        // Null counts as default, so it is never written.
        if (objVal == null) {
            return true;
        }

        Object defVal = null;
        if (property instanceof PropertyWithRange) {
            defVal = ((PropertyWithRange) property).getDefaultValue();
        }

        // Identity is checked before equals; without a range, defVal stays null and only a null
        // value counts as default. Example: default Integer 0 and value Integer 0 are equal, so
        // the property is skipped.
        if (defVal == objVal) {
            return true;
        }

        return defVal != null && defVal.equals(objVal);
    }


}
