package de.brilaro.property;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import std.Callable;
import std.Panic;

/**
 * Holds shared instances keyed by type and installs a handler on every property of a model so
 * reads and writes pass the barrier and postconditions run. A model that has thrown an unexpected
 * error during deferred checks stays damaged and every later access panics.
 */
public final class PropertiesContext {
    private static final String META_CTX = "PropertiesContext";

    /**
     * Guards every access to the context and its models. Each enter must be paired with one leave,
     * including on exceptions.
     */
    public interface Barrier {
        void enter();

        void leave();
    }

    /**
     * A barrier which conforms to {@link java.util.concurrent.locks.ReentrantLock}.
     */
    private static final class ReentrantLockBarrier implements Barrier {

        private final ReentrantLock lock = new ReentrantLock();

        @Override
        public void enter() {
            lock.lock();
        }

        @Override
        public void leave() {
            lock.unlock();
        }
    }

    /**
     * A barrier which only admits the thread it was created for.
     */
    private static final class ThreadBarrier implements Barrier {
        /**
         * The only thread allowed through; enter compares identity, so a different thread always
         * panics.
         */
        private final Thread scope;

        public ThreadBarrier(Thread scope) {
            this.scope = scope;
        }

        @Override
        public void enter() {
            assertScope();
        }

        private void assertScope() {
            if (Thread.currentThread() != this.scope) {
                throw new Panic("thread '" + Thread.currentThread() + "' is not allowed access instance. Please use " + this.scope);
            }
        }

        /**
         * Nothing to release, because enter takes no lock.
         */
        @Override
        public void leave() {
        }
    }

    public enum DefaultBarrier {
        /**
         * The thread where the context is created, must be used to access any properties objects.
         */
        THREAD {
            @Override
            Barrier create() {
                // Binds to the thread that calls create, which for the context factory is the
                // thread creating the context.
                return new ThreadBarrier(Thread.currentThread());
            }
        },
        /**
         * Any thread may access the properties objects, guarded by a reentrant lock.
         */
        LOCK {
            @Override
            Barrier create() {
                return new ReentrantLockBarrier();
            }
        };

        abstract Barrier create();
    }

    /**
     * Identity map, so lookups match only the exact Class object that put registered.
     */
    private final Map<Class, Object> environment;
    private List<CapturedChange> capturedChanges;
    /**
     * While true, onAssigned only records changes instead of evaluating postconditions and change
     * paths.
     */
    private boolean capturePostconditionChecks;
    private boolean modelDamaged;
    private final Barrier barrier;

    private PropertiesContext(Barrier barrier) {
        this.environment = new IdentityHashMap<>(5);
        this.capturedChanges = new ArrayList<>();
        this.barrier = barrier;
    }

    /**
     * Creates a new context and applies thread local rules.
     *
     * @return the new context
     */
    public static PropertiesContext create() {
        return create(DefaultBarrier.THREAD);
    }

    public static PropertiesContext create(DefaultBarrier barrier) {
        return create(barrier.create());
    }

    public static PropertiesContext create(Barrier barrier) {
        return new PropertiesContext(barrier);
    }

    /**
     * Wraps the instance and installs all rules to the former unaware instance. This is convenient for deserialized or restored data.
     */
    public static PropertiesContext wrap(Object instance) {
        // The context stored by an earlier attach is reused, so wrapping the same instance twice
        // yields the same context. The cast fails if the instance is not a MetaObject.
        PropertiesContext ctx = (PropertiesContext) ((MetaObject) instance).get(META_CTX);
        if (ctx != null) {
            // Panics if the reused context was marked damaged.
            ctx.checkState();
            return ctx;
        }
        ctx = create();
        // With no stored context the new one uses the THREAD barrier, so only the calling thread
        // may use the wrapped model afterwards.
        ctx.attach(null, (PropertiesAccessor) instance);
        return ctx;
    }

    private void checkState() {
        // Entered even when the caller already holds the barrier; the lock barrier is reentrant,
        // and the thread barrier only checks the thread.
        barrier.enter();
        try {
            if (modelDamaged) {
                throw new Panic("the model and it's context have been damaged, cannot continue");
            }
        } finally {
            barrier.leave();
        }
    }

    /**
     * Put this instance to the context, registered under the concrete class, all implemented interfaces and as well as recursively all superclasses.
     */
    public <T> void put(T entity) {
        barrier.enter();
        try {
            Class clazz = entity.getClass();
            List<Class<?>> classes = collect(clazz);
            // A later put whose type hierarchy shares a class or interface replaces the earlier
            // entry for that key, so the last entity put wins for shared supertypes such as
            // Object.
            for (Class<?> type : classes) {
                environment.put(type, entity);
            }
        } finally {
            barrier.leave();
        }
    }

    /**
     * Collects the given class, all of its superclasses and their implemented interfaces.
     */
    private List<Class<?>> collect(Class<?> clazz) {
        ArrayList<Class<?>> classes = new ArrayList<>();
        Class<?> thisClazz = clazz;
        // The starting class is added here and its superclass is added inside the loop, so the
        // list can contain duplicates and, once the top of the hierarchy is reached, a null entry
        // from getSuperclass. Interfaces of interfaces are not walked.
        classes.add(thisClazz);
        while (thisClazz != null) {
            classes.add(thisClazz.getSuperclass());
            Class<?>[] interfaces = thisClazz.getInterfaces();
            for (Class<?> itf : interfaces) {
                classes.add(itf);
            }
            thisClazz = thisClazz.getSuperclass();
        }
        return classes;
    }

    /**
     * Get the desired instance if present.
     */
    @Nullable
    public <T> T get(Class<T> clazz) {
        barrier.enter();
        try {
            // Returns null when nothing was put under exactly this class.
            return (T) environment.get(clazz);
        } finally {
            barrier.leave();
        }
    }

    /**
     * Creates a new instance, binds the context to this object and returns it.
     */
    public <T> T create(Class<T> clazz) {
        barrier.enter();
        try {
            T instance = Properties.create(clazz);
            attach(null, (PropertiesAccessor) instance);
            return instance;
        } finally {
            barrier.leave();
        }
    }

    /**
     * Runs changes on the model with postcondition checks deferred until the callable has finished.
     *
     * @param callable
     * @param <R>      The type of the result object.
     * @return the result of the callable.
     * @throws PostconditionViolationException when there are constraint violations.
     */
    public <R> R execute(Callable<R> callable) {
        barrier.enter();
        try {
            // Runs inside the barrier, so a damaged model panics before any change is captured.
            checkState();
            disablePostconditions();
            try {
                return callable.call();
            } finally {
                // Runs even when the callable throws, so captured changes are still evaluated and
                // capture mode is always switched off again.
                enablePostconditions();
            }
        } finally {
            barrier.leave();
        }
    }

    private void disablePostconditions() {
        capturePostconditionChecks = true;
    }

    private void enablePostconditions() {
        // Switched off first so that change handlers triggered during evaluation run their checks
        // immediately instead of being captured again.
        capturePostconditionChecks = false;
        try {
            Map<PropertyHandler, CapturedChange> correctMemory = new IdentityHashMap<>();
            Map<PropertyHandler, CapturedChange> oldMemory = new IdentityHashMap<>();

            // Example: a property set from 1 to 2 and then to 3 yields oldMemory 1 and
            // correctMemory 3, so it is evaluated once as 1 to 3.
            for (CapturedChange change : capturedChanges) {
                if (!oldMemory.containsKey(change.propertyHandler)) {
                    //keep the first known state for later restore
                    oldMemory.put(change.propertyHandler, change);
                }
                //always take the latest known value, e.g. if changes occur within the on change handler.
                correctMemory.put(change.propertyHandler, change);
            }
            // Cleared before handlers run, so changes recorded by handlers do not reach this loop.
            capturedChanges.clear(); // thats why we use a copy semantics to prevent changes while we are in this method
            for (Map.Entry<PropertyHandler, CapturedChange> e : correctMemory.entrySet()) {
                try {
                    // Each property is checked once with its first old value and last new value.
                    // Map iteration order is identity based, so the order of checks is not the
                    // order of writes.
                    e.getKey().onAssigned((PropertyWrite) e.getKey().property, oldMemory.get(e.getKey()).oldValue, e.getValue().newValue);
                } catch (PostconditionViolationException ex) {
                    // Capture mode is turned on during the rollback so that restoring values
                    // records instead of re-running postconditions. Every touched property is
                    // reset to its first old value, not only the failing one.
                    capturePostconditionChecks = true; // restore old values will not trigger/ evaluate any rule, just restore the old values
                    for (CapturedChange v : oldMemory.values()) {
                        ((Property) v.propertyHandler.property).set(v.oldValue);
                    }
                    capturedChanges.clear();
                    capturePostconditionChecks = false;
                    throw ex;
                }
            }
        } catch (PostconditionViolationException ex) {
            throw ex; // dont screw up the model, nested systems are responsible to revert/undo
        } catch (Error | RuntimeException t) {
            // Any other failure leaves values half applied, so the context is flagged and every
            // later checkState panics.
            modelDamaged = true; // will cause a panic if the model must be used further
            throw t;
        }
    }

    /**
     * Installs a handler on each property of the accessor and recursively on nested accessors.
     */
    private List<PropertyHandler> attach(@Nullable PropertyHandler parent, PropertiesAccessor accessor) {
        // Walks nested accessors depth first, giving each nested handler its parent so that ".."
        // paths can climb back up.
        List<PropertyHandler> handlers = new ArrayList<>();
        accessor.forEach(property -> {
            PropertyHandler handler = new PropertyHandler(parent, accessor, property);
            // The handler is registered both as interceptor and as observer, so it sees the
            // assignment and the completed write.
            property.addInterceptor(handler);
            property.addObserver(handler);
            // Only the value present at attach time is walked; a nested accessor assigned later
            // gets no handlers.
            if (property.get() instanceof PropertiesAccessor) {
                handler.setChildren(attach(handler, (PropertiesAccessor) property.get()));
            }
            handlers.add(handler);
            return true;
        });
        return handlers;
    }

    private class PropertyHandler implements PropertyInterceptor, PropertyObserver, PropertyAccessListener {
        /**
         * Stays null for properties whose value was not an accessor at attach time; path lookups
         * through such a handler would fail on iteration.
         */
        private List<PropertyHandler> children;
        private boolean modified;
        @Nullable
        private final PropertyHandler parent;
        private final PropertiesAccessor container;
        private final PropertyWithAnnotations property;

        //declared postconditions
        private final List<Predicate> postconditions;
        private final List<String> valueChangeDispatcherPaths;

        public PropertyHandler(@Nullable PropertyHandler parent, PropertiesAccessor container, Property property) {
            this.parent = parent;
            this.container = container;
            this.property = (PropertyWithAnnotations) property;

            // Each predicate class is instantiated once per handler through a public no-argument
            // constructor.
            Postcondition postcondition = (Postcondition) this.property.getAnnotation(Postcondition.class);
            if (postcondition != null) {
                postconditions = new ArrayList<>(3);
                for (Class editClass : postcondition.value()) {
                    try {
                        postconditions.add((Predicate) editClass.newInstance());
                    } catch (Exception ex) {
                        throw new Panic("failed to create postcondition of " + editClass + " must implement Predicate, public and empty constructor", ex);
                    }
                }
            } else {
                postconditions = Collections.emptyList();
            }
            OnValueChanged onValueChanged = (OnValueChanged) this.property.getAnnotation(OnValueChanged.class);
            if (onValueChanged != null) {
                valueChangeDispatcherPaths = new ArrayList<>(3);
                for (String path : onValueChanged.value()) {
                    valueChangeDispatcherPaths.add(path);
                }
            } else {
                valueChangeDispatcherPaths = Collections.emptyList();
            }
            ((MetaObject) container).put(META_CTX, PropertiesContext.this);
        }

        public void setChildren(List<PropertyHandler> children) {
            this.children = children;
        }

        String getName() {
            return property.getName();
        }

        @Override
        public PropertyInterceptor.InterceptionResult onAssign(PropertyWrite property, Object oldValue, Object newValue) {
            //mark as modified and accept the new value unchanged
            modified = true;
            return PropertyInterceptor.InterceptionResult.accept(newValue);
        }

        @Override
        public void onAssigned(PropertyWrite property, Object oldValue, Object newValue) {

            // In capture mode nothing is validated here; enablePostconditions evaluates the change
            // later.
            if (capturePostconditionChecks) {
                capturedChanges.add(new CapturedChange(this, oldValue, newValue));
            } else {
                //evaluate the postconditions fail fast

                for (Predicate pred : postconditions) {
                    // A predicate that throws counts as false, and its exception becomes the
                    // cause.
                    boolean realResult = false;
                    PostconditionViolationException exception = null;
                    try {
                        realResult = pred.apply(PropertiesContext.this, property.getParent(), (Property) property);
                    } catch (PostconditionViolationException ex) {
                        exception = ex;

                    }
                    if (!realResult) {
                        Object currentValue = property.get();
                        ((Properties.PropertyDescriptor.AutoObjectProperty) property).setInternal(oldValue);
                        throw new PostconditionViolationException(property, currentValue, pred, exception);
                    }
                }
                // Dependent properties are notified only after every postcondition has passed.
                for (String v : valueChangeDispatcherPaths) {
                    triggerOnChanged(this, split(v), v);
                }
            }

        }

        @Override
        public void onBeforeWrite(Property property, Object oldValue, Object newValue) {
            // Enter and leave are split across before and after callbacks, so the lock barrier
            // stays held for the whole write. checkState then enters the barrier a second time.
            barrier.enter();
            checkState();
        }

        @Override
        public void onAfterWrite(Property property, Object oldValue, Object newValue) {
            barrier.leave();
        }

        @Override
        public void onBeforeRead(Property property, Object value) {
            barrier.enter();
            checkState();
        }

        @Override
        public void onAfterRead(Property property, Object value) {
            barrier.leave();
        }

        private List<String> split(String path) {
            // The slash is quoted, so "../a/b" splits into "..", "a" and "b".
            String[] splits = path.split(Pattern.quote("/"));
            List<String> list = new ArrayList<>();
            for (String v : splits) {
                list.add(v);
            }
            return list;
        }

        private void triggerOnChanged(PropertyHandler tree, List<String> inpath, String path) {
            List<String> paths = new ArrayList<>(inpath);
            // Paths are consumed from the front. An empty path string still yields one empty
            // segment, which then fails as not found.
            String currentPath = paths.remove(0);
            if ("..".equals(currentPath)) {
                //parent traversal
                PropertyHandler parent = tree.parent;
                if (parent != null) {
                    // Climbing above the root is silently ignored.
                    triggerOnChanged(parent, new ArrayList<>(paths), path);
                }
            } else {
                //next path entry
                boolean hit = false;
                for (PropertyHandler child : tree.children) {
                    if (child.getName().equals(currentPath)) {
                        if (paths.isEmpty()) {
                            //leaf reached, we need to notify the child
                            notifyOnChanged(child.property);
                            hit = true;
                            break;
                        } else {
                            Object tmp = child.property.get();
                            // A null intermediate value ends the walk without an error, and
                            // nothing is notified.
                            if (tmp == null) {
                                //skip for now
                                hit = true;
                                break;
                            } else {
                                if (tmp instanceof PropertiesAccessor) {
                                    triggerOnChanged(child, new ArrayList<>(paths), path);
                                    hit = true;
                                    break;
                                } else {
                                    //model has changed
                                    throw new PostconditionViolationException(OnValueChanged.class.getName() + " path modelDamaged: " + path);
                                }
                            }
                        }
                    }
                }
                if (!hit) {
                    throw new PostconditionViolationException(OnValueChanged.class.getName() + " path not found: " + path);
                }
            }
        }

        /**
         * Re-assigns the current value to force an ordinary change event.
         */
        private void notifyOnChanged(PropertyWithAnnotations property) {
            ((Property) property).set(((Property) property).get());
        }
    }

    private class CapturedChange {
        private final PropertyHandler propertyHandler;
        private final Object oldValue;
        private final Object newValue;

        public CapturedChange(PropertyHandler propertyHandler, Object oldValue, Object newValue) {
            this.propertyHandler = propertyHandler;
            this.oldValue = oldValue;
            this.newValue = newValue;
        }
    }


}
