/*
 * Builds contract objects as dynamic proxies. Their handler, RuntimeImplementation, holds one
 * property object per contract method, created once from a cached, name-sorted list of
 * PropertyDescriptors. A descriptor works out the value type from the method's generic return type
 * and takes defaults and ranges from the Define annotations. On top of that the class offers deep
 * copying, a line-based path=value text form built from the registered JSON converters, and JSON
 * reading and writing through the Json singleton. It also registers string serializers that feed
 * both forms. Both maps are static and shared by all threads.
 */
package de.brilaro.property;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import de.brilaro.core.json.JSONObject;
import de.brilaro.core.json.JSONTokener;
import de.brilaro.property.range.RangeInt;
import de.brilaro.property.range.RangeNumber;
import de.brilaro.property.serializer.json.Json;
import de.brilaro.property.serializer.json.JsonConverter;
import std.Function;
import std.Result;

/**
 * Implements property contracts at runtime: a contract is an interface whose methods return properties
 * ({@link Property}, {@link PropertyRead}, {@link PropertyWrite} or {@link PropertyList}) named after the
 * method. Defaults come from the Define* annotations; properties of another contract start with a fresh
 * object of it, list properties with an empty list. The objects also implement {@link PropertiesAccessor} and
 * {@link MetaObject}; their string form is their JSON, and they are equal when all their values are.
 */
public final class Properties {

    /**
     * Registered serializers keyed by value type; unmarshal checks this map to keep such values as
     * raw text instead of parsing them as JSON.
     */
    private static final Map<Class<?>, PropertyStringSerializer> sSerializers = new ConcurrentHashMap<>();
    /**
     * Descriptor lists per contract, filled lazily by descriptors(). Concurrent first calls may
     * each build a list; the build is deterministic, so either result serves.
     */
    private static final Map<Class<?>, List<PropertyDescriptor>> sDescriptors = new ConcurrentHashMap<>();

    private Properties() {
    }

    /**
     * Writes values of a type as text, e.g. for types without a JSON converter.
     */
    public interface PropertyStringSerializer {
        String serialize(Object o);

        Object deserialize(Class<?> type, String data);

        Class<?> getType();

        /**
         * Identifies the serializer in stored data (written in front of the text).
         */
        String getId();
    }

    /**
     * Lets values of the serializer's type be stored in JSON and marshalled text as "id:text".
     */
    public static void registerSerializer(final PropertyStringSerializer serializer) {
        // Registering again for the same type replaces the map entry, and the converter is added
        // to Json again on each call.
        sSerializers.put(serializer.getType(), serializer);
        Json.getInstance().addConverter(new JsonConverter() {
            @Override
            public List<Class<?>> getConvertibles() {
                return java.util.Collections.<Class<?>>singletonList(serializer.getType());
            }

            @Override
            public void toJson(Json json, Property property, JSONObject out) {
                // Example: a serializer with id u whose text for a value is abc stores u:abc under
                // the property's name.
                out.put(property.getName(), serializer.getId() + ":" + serializer.serialize(property.get()));
            }

            @SuppressWarnings("unchecked")
            @Override
            public void toProperty(Json json, JSONObject from, Property property) {
                // A missing key sets the property to null rather than keeping its current value.
                String s = from.optString(property.getName(), null);
                if (s == null) {
                    property.set(null);
                    return;
                }
                String prefix = serializer.getId() + ":";
                // The id prefix is stripped only when present, so text stored without it is read
                // as well.
                property.set(serializer.deserialize(serializer.getType(), s.startsWith(prefix) ? s.substring(prefix.length()) : s));
            }
        });
    }

    // ------------------------------------------------------------------ creation

    /**
     * A new object of the contract with its default values.
     */
    public static <T> T autoImplement(Class<T> contract) {
        // Identical to create; both names give the same kind of object.
        return create(contract);
    }

    /**
     * A new object of the contract with its default values.
     */
    @SuppressWarnings("unchecked")
    public static <T> T create(Class<T> contract) {
        // Proxy classes can only implement interfaces, so the check runs before anything is built.
        if (!contract.isInterface()) {
            throw new IllegalArgumentException("a contract must be an interface: " + contract);
        }
        RuntimeImplementation runtime = new RuntimeImplementation(contract);
        // The proxy also answers PropertiesAccessor, MetaObject and AutoPropertiesProxy calls, all
        // of which the handler serves itself.
        Object proxy = Proxy.newProxyInstance(contract.getClassLoader(),
                new Class<?>[]{contract, PropertiesAccessor.class, MetaObject.class, AutoPropertiesProxy.class}, runtime);
        // init must run after the proxy exists, because each property gets the proxy as its
        // parent. Nested contract defaults are created during init, so the whole tree of nested
        // objects is built here.
        runtime.init(proxy);
        return (T) proxy;
    }

    /**
     * True for objects made by this class.
     */
    public static boolean isManaged(@Nullable Object o) {
        // The handler type is checked as well, so proxies made by other code are not taken for
        // properties objects.
        return o != null && Proxy.isProxyClass(o.getClass()) && Proxy.getInvocationHandler(o) instanceof RuntimeImplementation;
    }

    static RuntimeImplementation runtimeOf(Object o) {
        // Callers must pass a proxy made by this class; anything else makes getInvocationHandler
        // or the cast throw.
        return (RuntimeImplementation) Proxy.getInvocationHandler(o);
    }

    /**
     * A deep copy: nested objects and lists are copied, other values shared.
     */
    @SuppressWarnings("unchecked")
    public static <T> T createCopy(T data) {
        if (!isManaged(data)) {
            throw new IllegalArgumentException("not a properties object: " + data);
        }
        RuntimeImplementation src = runtimeOf(data);
        // The copy first gets fresh defaults and then has each value overwritten, so its nested
        // default objects are replaced by copies of the source's.
        T copy = (T) create(src.getContract());
        RuntimeImplementation dst = runtimeOf(copy);
        for (PropertyDescriptor.AutoObjectProperty<?> p : src.mProperties.values()) {
            ((PropertyDescriptor.AutoObjectProperty<Object>) dst.mProperties.get(p.getName())).setInternal(copyValue(p.get()));
        }
        return copy;
    }

    private static Object copyValue(Object v) {
        // Managed values are copied recursively. Any List, including a list property's backing
        // list, becomes a new ArrayList whose elements are copied the same way. Maps, arrays and
        // all other objects stay shared.
        if (isManaged(v)) {
            return createCopy(v);
        }
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object o : (List<?>) v) {
                l.add(copyValue(o));
            }
            return l;
        }
        return v;
    }

    /**
     * A copy of a properties object (deep, see {@link #createCopy(Object)}); other objects are returned as they
     * are.
     */
    public static <T> T mixedCopy(T data) {
        return isManaged(data) ? createCopy(data) : data;
    }

    // ------------------------------------------------------------------ text form

    /**
     * The set values of the object as "path=value" lines, nested objects with paths "name/sub".
     */
    public static List<String> marshal(Class<?> contract, Object obj) {
        // Properties are visited in descriptor order, so lines come out sorted by name within each
        // nested level.
        List<String> out = new ArrayList<>();
        marshal("", obj, out);
        return out;
    }

    private static void marshal(String prefix, Object obj, List<String> out) {
        for (PropertyDescriptor.AutoObjectProperty<?> p : runtimeOf(obj).mProperties.values()) {
            Object v = p.get();
            // Null values give no line, so unmarshal leaves those properties at the template's
            // value.
            if (v == null) {
                continue;
            }
            if (isManaged(v)) {
                // Nested objects add no line of their own; their values appear under the parent's
                // name and a slash, e.g. a size of 3 inside box gives box/size=3.
                marshal(prefix + p.getName() + "/", v, out);
                continue;
            }
            JSONObject tmp = new JSONObject();
            JsonConverter conv = converterFor(p);
            // Types without a converter are left out silently and cannot be restored by unmarshal.
            if (conv == null) {
                continue;
            }
            // The converter writes into a scratch object, and its entry under the property name
            // becomes the text after =.
            conv.toJson(Json.getInstance(), p, tmp);
            Object jv = tmp.opt(p.getName());
            if (jv != null) {
                out.add(prefix + p.getName() + "=" + jv.toString());
            }
        }
    }

    private static JsonConverter converterFor(PropertyDescriptor.AutoObjectProperty<?> p) {
        // List properties use the converter registered for PropertyList; all others use the one
        // for their declared class.
        Class<?> type = p instanceof PropertyList ? PropertyList.class : p.getDeclaredClass();
        JsonConverter conv = Json.getInstance().getConverter(type);
        // An enum without a converter gets a JCEnum registered on first use, so later lookups find
        // it directly.
        if (conv == null && type.isEnum()) {
            Json.getInstance().addConverter(new de.brilaro.property.serializer.json.converter.JCEnum(type));
            conv = Json.getInstance().getConverter(type);
        }
        return conv;
    }

    /**
     * A copy of the template with the values of "path=value" lines (see {@link #marshal}) applied.
     */
    public static <T> T unmarshal(T template, List<String> values) {
        // Works on a copy so the template stays unchanged; lines without = are skipped.
        T copy = createCopy(template);
        for (String line : values) {
            int eq = line.indexOf('=');
            if (eq < 0) {
                continue;
            }
            // Only the first = splits the line, so the value text may itself contain =.
            String[] path = line.substring(0, eq).split("/");
            String text = line.substring(eq + 1);
            Object target = copy;
            // Walks every path segment except the last through nested objects. An unknown name, a
            // null value or a value that is not a properties object drops the whole line.
            for (int i = 0; i < path.length - 1 && target != null; i++) {
                PropertyDescriptor.AutoObjectProperty<?> p = runtimeOf(target).mProperties.get(path[i]);
                target = p == null ? null : p.get();
                if (target != null && !isManaged(target)) {
                    target = null;
                }
            }
            if (target == null) {
                continue;
            }
            PropertyDescriptor.AutoObjectProperty<?> p = runtimeOf(target).mProperties.get(path[path.length - 1]);
            if (p == null) {
                continue;
            }
            JsonConverter conv = converterFor(p);
            if (conv == null) {
                continue;
            }
            Class<?> type = p.getDeclaredClass();
            JSONObject tmp = new JSONObject();
            // Strings, enums and types with a registered serializer take the text as it is.
            // Everything else is parsed as a JSON value, so box/size=3 yields the number 3 and
            // [1,2] a JSON array.
            if (type == String.class || type.isEnum() || sSerializers.containsKey(type)) {
                tmp.put(p.getName(), text);
            } else {
                tmp.put(p.getName(), new JSONTokener(text).nextValue());
            }
            // The converter reads the value back from the scratch object, just as it would from
            // stored JSON.
            conv.toProperty(Json.getInstance(), tmp, p);
        }
        return copy;
    }

    // ------------------------------------------------------------------ JSON

    public static <T> T readJson(Class<T> type, JSONObject json) {
        return Json.getInstance().create(type, json);
    }

    public static <T> Result<T, SerializerErr> read(Class<T> type, JSONObject json) {
        // Any RuntimeException raised while reading becomes a Format error carrying the exception.
        try {
            return Result.ok(readJson(type, json));
        } catch (RuntimeException e) {
            return Result.err(new SerializerErr(SerializerErr.SerializerErrType.Format, e));
        }
    }

    /**
     * The object in the format; only JSONObject is supported.
     */
    @SuppressWarnings("unchecked")
    public static <T, F> Result<F, SerializerErr> write(Class<T> type, T obj, Class<F> format) {
        // Any format other than JSONObject gives an error result without serializing anything.
        if (format != JSONObject.class) {
            return Result.err(SerializerErr.fromEnum(SerializerErr.SerializerErrType.Unkown));
        }
        return Result.ok((F) Json.getInstance().toJson(obj));
    }

    // ------------------------------------------------------------------ runtime

    /**
     * The state of one properties object: its contract, properties and meta values.
     */
    public static final class RuntimeImplementation implements InvocationHandler {
        private final Class<?> mContract;
        /**
         * Insertion order is the sorted descriptor order, which fixes the order used by forEach,
         * marshal, createCopy, equals and hashCode.
         */
        private final LinkedHashMap<String, PropertyDescriptor.AutoObjectProperty<?>> mProperties = new LinkedHashMap<>();
        /**
         * Free key-value data attached to the object, kept apart from its properties; all access
         * synchronizes on the map itself.
         */
        private final Map<Object, Object> mMeta = new HashMap<>();

        RuntimeImplementation(Class<?> contract) {
            mContract = contract;
        }

        void init(Object proxy) {
            for (PropertyDescriptor d : descriptors(mContract)) {
                // One property per descriptor, keyed by the method name, which is also the
                // property's name.
                mProperties.put(d.mName, d.createProperty(proxy));
            }
        }

        public Class<?> getContract() {
            return mContract;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            Class<?> decl = method.getDeclaringClass();
            // Proxies route only equals, hashCode and toString from Object, so the default branch
            // serves toString.
            if (decl == Object.class) {
                switch (name) {
                    case "equals":
                        // Identity returns true at once; otherwise the object is equal only to a
                        // properties object of the same contract whose values are all equal.
                        return proxy == args[0] || equalValues(args[0]);
                    case "hashCode":
                        return valueHash();
                    default:
                        JSONObject json = Json.getInstance().toJson(proxy);
                        // The string form is the object's JSON text, or the text null if Json
                        // gives no object.
                        return json == null ? "null" : json.toString();
                }
            }
            if (decl == PropertiesAccessor.class) {
                if (name.equals("forEach")) {
                    @SuppressWarnings("unchecked")
                    Function<Boolean, Property> f = (Function<Boolean, Property>) args[0];
                    // Runs over a snapshot of the properties. Iteration stops only on an explicit
                    // false; true or null both continue.
                    for (PropertyDescriptor.AutoObjectProperty<?> p : new ArrayList<>(mProperties.values())) {
                        Boolean goOn = f.apply(p);
                        if (goOn != null && !goOn) {
                            break;
                        }
                    }
                    return null;
                }
                // Every other accessor call is a lookup by name in its first argument; unknown
                // names give null.
                return mProperties.get((String) args[0]);
            }
            if (decl == MetaObject.class) {
                synchronized (mMeta) {
                    // get reads; any other call stores, and a null value removes the key. Each
                    // returns what the map returns.
                    return name.equals("get") ? mMeta.get(args[0]) : (args[1] == null ? mMeta.remove(args[0]) : mMeta.put(args[0], args[1]));
                }
            }
            if (decl == AutoPropertiesProxy.class) {
                // Lets code that holds only the proxy reach its handler.
                return this;
            }
            if (method.isDefault()) {
                // Default methods run their own body against the proxy, so they can build on the
                // property methods.
                return InvocationHandler.invokeDefault(proxy, method, args);
            }
            // A property method returns the same property object on every call; values are read
            // and written through it.
            if ((args == null || args.length == 0) && mProperties.containsKey(name)) {
                return mProperties.get(name);
            }
            // Methods that take arguments, or names without a descriptor, end up here.
            throw new UnsupportedOperationException(mContract.getName() + "." + name + " is not a property");
        }

        private boolean equalValues(Object other) {
            if (!isManaged(other)) {
                return false;
            }
            RuntimeImplementation o = runtimeOf(other);
            // Contracts must be the very same class, not merely related ones.
            if (o.mContract != mContract) {
                return false;
            }
            for (Map.Entry<String, PropertyDescriptor.AutoObjectProperty<?>> e : mProperties.entrySet()) {
                // Values are compared with Objects.equals, so nested objects compare through their
                // own proxies and lists element by element. The other object has the same keys, so
                // get never returns null here.
                if (!java.util.Objects.equals(e.getValue().get(), o.mProperties.get(e.getKey()).get())) {
                    return false;
                }
            }
            return true;
        }

        private int valueHash() {
            int h = mContract.hashCode();
            for (Map.Entry<String, PropertyDescriptor.AutoObjectProperty<?>> e : mProperties.entrySet()) {
                Object v = e.getValue().get();
                // Folds each name and value into the contract's hash in map order, wrapping on
                // overflow; objects that equalValues finds equal therefore hash alike.
                h = h * 31 + e.getKey().hashCode() * 7 + (v == null ? 0 : v.hashCode());
            }
            return h;
        }
    }

    static List<PropertyDescriptor> descriptors(Class<?> contract) {
        List<PropertyDescriptor> list = sDescriptors.get(contract);
        if (list == null) {
            list = new ArrayList<>();
            Map<String, Method> methods = new HashMap<>();
            for (Method m : contract.getMethods()) {
                // Only zero-argument, non-default instance methods returning a PropertyRead type
                // count as properties.
                if (m.getParameterCount() == 0 && !m.isDefault() && !Modifier.isStatic(m.getModifiers())
                        && PropertyRead.class.isAssignableFrom(m.getReturnType())) {
                    // getMethods also lists declarations inherited from superinterfaces, so one
                    // name can occur several times; a declaration replaces the stored one when its
                    // interface extends the stored one's.
                    Method old = methods.get(m.getName());
                    // the most specific declaration carries the annotations
                    if (old == null || old.getDeclaringClass().isAssignableFrom(m.getDeclaringClass())) {
                        methods.put(m.getName(), m);
                    }
                }
            }
            List<Method> sorted = new ArrayList<>(methods.values());
            // getMethods returns methods in no fixed order; sorting by name keeps property order
            // stable.
            sorted.sort(Comparator.comparing(Method::getName));
            for (Method m : sorted) {
                list.add(new PropertyDescriptor(m));
            }
            sDescriptors.put(contract, list);
        }
        return list;
    }

    /**
     * How a contract method's property is typed and initialised.
     */
    public static final class PropertyDescriptor {
        final String mName;
        final Method mMethod;
        final Class<?> mDeclared;
        final Class<?> mWrapped;
        final boolean mList;

        /**
         * Example: Property<Integer> gives declared Integer; Property<? extends Shape> gives
         * Shape; Property<List<Item>> gives declared List and wrapped Item; PropertyList<Item>
         * gives declared List and wrapped Item. A raw return type or a type variable gives Object.
         */
        PropertyDescriptor(Method method) {
            mMethod = method;
            mName = method.getName();
            mList = PropertyList.class.isAssignableFrom(method.getReturnType());
            Type arg = Object.class;
            Type rt = method.getGenericReturnType();
            if (rt instanceof ParameterizedType) {
                // Only the first type argument of the return type is read.
                arg = ((ParameterizedType) rt).getActualTypeArguments()[0];
            }
            if (arg instanceof WildcardType) {
                arg = ((WildcardType) arg).getUpperBounds()[0];
            }
            Class<?> wrapped = null;
            Class<?> declared;
            if (arg instanceof ParameterizedType) {
                declared = (Class<?>) ((ParameterizedType) arg).getRawType();
                Type inner = ((ParameterizedType) arg).getActualTypeArguments()[0];
                if (inner instanceof WildcardType) {
                    inner = ((WildcardType) inner).getUpperBounds()[0];
                }
                wrapped = inner instanceof Class ? (Class<?>) inner : null;
            } else if (arg instanceof Class) {
                declared = (Class<?>) arg;
            } else {
                declared = Object.class;
            }
            // For lists the element type moves to wrapped, and a parameterized element type loses
            // its own argument.
            if (mList) {
                wrapped = declared;
                declared = List.class;
            }
            mDeclared = declared;
            mWrapped = wrapped;
        }

        private boolean isContract(Class<?> c) {
            // Interfaces outside java.* that are neither collections nor maps count as nested
            // contracts and get a fresh object as their default.
            return c.isInterface() && !c.getName().startsWith("java.") && !Collection.class.isAssignableFrom(c)
                    && !Map.class.isAssignableFrom(c);
        }

        /**
         * The default value (a new object for contract and list properties).
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        Object defaultValue() {
            // Annotations are checked in a fixed order (boolean, integer, float, string, enum),
            // and the first one present decides the default.
            DefineBoolean db = mMethod.getAnnotation(DefineBoolean.class);
            if (db != null) {
                return db.value();
            }
            DefineInteger di = mMethod.getAnnotation(DefineInteger.class);
            if (di != null) {
                return di.value();
            }
            DefineFloat df = mMethod.getAnnotation(DefineFloat.class);
            if (df != null) {
                return df.value();
            }
            DefineString ds = mMethod.getAnnotation(DefineString.class);
            if (ds != null) {
                return ds.value();
            }
            DefineEnum de = mMethod.getAnnotation(DefineEnum.class);
            // DefineEnum applies only to enum-typed properties; its name must match a constant, or
            // valueOf throws IllegalArgumentException during creation.
            if (de != null && mDeclared.isEnum()) {
                return Enum.valueOf((Class) mDeclared, de.value());
            }
            // Lists and contracts get a new object on every call, so two defaults are never the
            // same instance.
            if (mList || mMethod.getAnnotation(DefineCollection.class) != null) {
                return new ArrayList<>();
            }
            if (isContract(mDeclared)) {
                return create(mDeclared);
            }
            // Without annotations, and for types that are neither lists nor contracts, the default
            // is null.
            return null;
        }

        Range range() {
            // Integer is checked before float and float before boolean; with none of these
            // annotations the property has no range (null).
            DefineInteger di = mMethod.getAnnotation(DefineInteger.class);
            if (di != null) {
                return new RangeInt(di.min(), di.max());
            }
            DefineFloat df = mMethod.getAnnotation(DefineFloat.class);
            if (df != null) {
                return new RangeNumber<>(df.min(), df.max());
            }
            final DefineBoolean db = mMethod.getAnnotation(DefineBoolean.class);
            if (db != null) {
                return new Range() {
                    @Override
                    public boolean contains(Object value) {
                        switch (db.range()) {
                            case JUST_TRUE:
                                // JUST_TRUE and JUST_FALSE accept only that one Boolean; the
                                // default case accepts any Boolean but never null.
                                return Boolean.TRUE.equals(value);
                            case JUST_FALSE:
                                return Boolean.FALSE.equals(value);
                            default:
                                return value instanceof Boolean;
                        }
                    }
                };
            }
            return null;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        AutoObjectProperty<?> createProperty(Object parent) {
            // List properties ignore defaultValue and always start with their own empty list.
            if (mList) {
                return new AutoListProperty(parent, this);
            }
            return new AutoObjectProperty<>(parent, this, defaultValue());
        }

        /**
         * A property of a contract object.
         */
        public static class AutoObjectProperty<T> extends ObjectProperty<T>
                implements Property<T>, PropertyWithAnnotations<T>, PropertyWithType<T>, PropertyWithRange<T> {
            /**
             * Shared by all objects of the contract; type, annotations, default and range are all
             * read from it.
             */
            final PropertyDescriptor mDescriptor;

            AutoObjectProperty(Object parent, PropertyDescriptor descriptor, T value) {
                super(parent, descriptor.mName, value);
                mDescriptor = descriptor;
            }

            @Override
            protected void setInternal(T nV) {
                super.setInternal(nV);
            }

            @Override
            public <A extends Annotation> A getAnnotation(Class<A> type) {
                // Annotations come from the contract method, so any annotation on it, such as
                // Documentation, is visible here.
                return mDescriptor.mMethod.getAnnotation(type);
            }

            @Override
            public Class<?> getDeclaredClass() {
                return mDescriptor.mDeclared;
            }

            @Override
            @Nullable
            public Class<?> getWrappedClass() {
                return mDescriptor.mWrapped;
            }

            @SuppressWarnings("unchecked")
            @Override
            public T getDefaultValue() {
                // Computed on each call rather than stored, so lists and nested objects come back
                // as fresh instances.
                return (T) mDescriptor.defaultValue();
            }

            @Override
            public Range getRange() {
                return mDescriptor.range();
            }
        }

        /**
         * A list property: the property is the list, changes through it notify the property's observers.
         */
        static final class AutoListProperty<E> extends AutoObjectProperty<List<E>> implements PropertyList<E> {

            AutoListProperty(Object parent, PropertyDescriptor descriptor) {
                super(parent, descriptor, new ArrayList<E>());
            }

            @Override
            public void set(List<E> value) {
                // Stores a copy, and an empty list for null, so the caller's list and the property
                // never see each other's changes.
                super.set(value == null ? new ArrayList<E>() : new ArrayList<>(value));
            }

            private List<E> list() {
                // A null value, e.g. after setInternal(null), is replaced by a new empty list
                // before use.
                List<E> l = get();
                if (l == null) {
                    l = new ArrayList<>();
                    setInternal(l);
                }
                return l;
            }

            private <R> R changed(R result) {
                // Invalidates after the operation even when it changed nothing, such as removing
                // an absent element.
                invalidate();
                return result;
            }

            @Override
            public int size() {
                return list().size();
            }

            @Override
            public boolean isEmpty() {
                return list().isEmpty();
            }

            @Override
            public boolean contains(Object o) {
                return list().contains(o);
            }

            @Override
            public Iterator<E> iterator() {
                // Iterates over a copy: changing the property while iterating does not throw, and
                // the iterator's remove leaves the property unchanged.
                return new ArrayList<>(list()).iterator();
            }

            @Override
            public Object[] toArray() {
                return list().toArray();
            }

            @Override
            public <X> X[] toArray(X[] a) {
                return list().toArray(a);
            }

            @Override
            public boolean add(E e) {
                return changed(list().add(e));
            }

            @Override
            public boolean remove(Object o) {
                return changed(list().remove(o));
            }

            @Override
            public boolean containsAll(Collection<?> c) {
                return list().containsAll(c);
            }

            @Override
            public boolean addAll(Collection<? extends E> c) {
                return changed(list().addAll(c));
            }

            @Override
            public boolean addAll(int index, Collection<? extends E> c) {
                return changed(list().addAll(index, c));
            }

            @Override
            public boolean removeAll(Collection<?> c) {
                return changed(list().removeAll(c));
            }

            @Override
            public boolean retainAll(Collection<?> c) {
                return changed(list().retainAll(c));
            }

            @Override
            public void clear() {
                // Void operations call invalidate directly after the change, since changed needs a
                // value to return.
                list().clear();
                invalidate();
            }

            @Override
            public E get(int index) {
                return list().get(index);
            }

            @Override
            public E set(int index, E element) {
                return changed(list().set(index, element));
            }

            @Override
            public void add(int index, E element) {
                list().add(index, element);
                invalidate();
            }

            @Override
            public E remove(int index) {
                return changed(list().remove(index));
            }

            @Override
            public int indexOf(Object o) {
                return list().indexOf(o);
            }

            @Override
            public int lastIndexOf(Object o) {
                return list().lastIndexOf(o);
            }

            @Override
            public ListIterator<E> listIterator() {
                // List iterators also work on copies, so their set, add and remove leave the
                // property unchanged.
                return new ArrayList<>(list()).listIterator();
            }

            @Override
            public ListIterator<E> listIterator(int index) {
                return new ArrayList<>(list()).listIterator(index);
            }

            @Override
            public List<E> subList(int fromIndex, int toIndex) {
                // Returns a copy of the range, not a view; edits to it do not reach the property.
                return new ArrayList<>(list().subList(fromIndex, toIndex));
            }

            @Override
            public String toString() {
                return String.valueOf(list());
            }
        }
    }
}
