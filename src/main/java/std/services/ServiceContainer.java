/*
 * Contract of a dependency container. Modules are declared, started, stopped or removed, and each
 * status change is passed on to the registered ModuleStatusReceivers. Each declared module is seen
 * through DeclaredModule, which exposes its status, exported types, errors and ServiceContext. The
 * file also defines value classes that an implementation fills in. ModuleError wraps an Err with a
 * handled flag. TrackedReference watches one object through a weak reference. ModuleTrackings
 * groups such references per module, so a leak can be detected once setModuleDestroyed(true) has
 * been called.
 */
package std.services;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import std.Err;
import std.Features;

/**
 * Holds modules ({@link ServiceDSL.Module}), which declare what they export and import; the
 * container starts them in dependency order and injects their imports.
 */
public interface ServiceContainer {

    /**
     * Feature flags of the container.
     */
    enum FeaturesContainer implements Features.Feature {
        /** logs the life cycle of the modules */
        Debug;

        @Override
        public boolean isActive() {
            // Delegates to Features, so the flag's state lives there rather than in the enum
            // constant.
            return Features.isActive(this);
        }
    }

    /**
     * Failed is left through clearErrors, which turns a failed module back into a stopped one.
     */
    enum ServiceStatus {
        Stopped,
        Starting,
        Running,
        Stopping,
        Failed
    }

    /**
     * A module as registered in a container.
     */
    interface DeclaredModule {
        ServiceStatus getStatus();

        List<Class<?>> getExportedTypes();

        boolean exportsType(Class<?> type);

        /**
         * @return where the module was declared
         */
        StackTraceElement getDeclaredAt();

        /**
         * @return the module instance
         */
        Object getModule();

        ServiceContainer getContainer();

        ServiceContext getContext();

        /**
         * @return the errors, the latest first
         */
        List<ModuleError> getErrors();

        /**
         * Drops the errors; a failed module becomes stopped and can be started again.
         */
        void clearErrors();

        void start();

        void stop();

        void remove();
    }

    /**
     * Injectable into a module: gives access to its declaration.
     */
    interface ServiceContext {
        /**
         * Registers a component of the module for leak tracking.
         *
         * @return the component
         */
        <T> T track(T component);

        DeclaredModule getModule();
    }

    /**
     * Notified about the status of each module whenever a status changes.
     */
    interface ModuleStatusReceiver {
        void onModuleStatusChanged(DeclaredModule module);
    }

    /**
     * An error of a module; handled, if some event declaration reacted on it.
     */
    final class ModuleError {
        private final Err<?> mError;
        /**
         * volatile, so a flag set on one thread is seen by readers on other threads without
         * locking.
         */
        private volatile boolean mHandled;

        public ModuleError(Err<?> error) {
            mError = error;
        }

        public Err<?> getError() {
            return mError;
        }

        public boolean isHandled() {
            return mHandled;
        }

        public void setHandled(boolean handled) {
            mHandled = handled;
        }

        @Override
        public String toString() {
            // For example, a handled error prints as "handled " followed by the Err's own text; an
            // unhandled one prints the Err alone.
            return (mHandled ? "handled " : "") + mError;
        }
    }

    /**
     * A weak reference to an object handled by a module, to find leaks.
     */
    final class TrackedReference {
        /**
         * Weak, so tracking never keeps the object alive; the object can be collected as soon as
         * nothing else refers to it.
         */
        private final WeakReference<Object> mRef;
        private final String mDescription;

        public TrackedReference(Object instance) {
            mRef = new WeakReference<>(instance);
            // The description is built once, up front, because the referent may be gone later. It
            // uses the class name plus the identity hash in hex, not hashCode, so a class that
            // overrides hashCode cannot change it. A null instance is described as "null".
            mDescription = instance == null ? "null" : instance.getClass().getName() + "@"
                    + Integer.toHexString(System.identityHashCode(instance));
        }

        /**
         * @return the object, or null once it has been collected
         */
        public Object get() {
            return mRef.get();
        }

        @Override
        public String toString() {
            // Reads the reference on each call, so the same object prints as alive before a
            // collection and as collected after it.
            return mDescription + (mRef.get() == null ? " (collected)" : " (alive)");
        }
    }

    /**
     * What a module imported, exported, ran and tracked; a module which has been destroyed but
     * whose objects are still reachable has leaked.
     */
    final class ModuleTrackings {
        private final StackTraceElement mDeclaredAt;
        private final String mModule;
        /**
         * Synchronized wrappers let several threads add references. Iterating still needs the
         * list's own lock, which alive takes.
         */
        private final List<TrackedReference> mImported = Collections.synchronizedList(new ArrayList<>());
        private final List<TrackedReference> mExported = Collections.synchronizedList(new ArrayList<>());
        private final List<TrackedReference> mRunOnce = Collections.synchronizedList(new ArrayList<>());
        private final List<TrackedReference> mTracked = Collections.synchronizedList(new ArrayList<>());
        /**
         * volatile, so hasLeaked on any thread sees the destroyed flag once it has been set.
         */
        private volatile boolean mModuleDestroyed;

        public ModuleTrackings(StackTraceElement declaredAt, Object module) {
            mDeclaredAt = declaredAt;
            // Keeps only the class name, so the record holds no strong reference to the module and
            // does not itself cause a leak; a null module throws NullPointerException here.
            mModule = module.getClass().getName();
        }

        /**
         * Returns the live list, not a copy, and callers add references to it directly; the same
         * holds for the other getters.
         */
        public List<TrackedReference> getImported() {
            return mImported;
        }

        public List<TrackedReference> getExported() {
            return mExported;
        }

        public List<TrackedReference> getRunOnce() {
            return mRunOnce;
        }

        public List<TrackedReference> getTracked() {
            return mTracked;
        }

        public void setModuleDestroyed(boolean destroyed) {
            mModuleDestroyed = destroyed;
        }

        /**
         * @return true if the module has been destroyed, but something it exported, ran or tracked
         * is still reachable
         */
        public boolean hasLeaked() {
            // Before destruction the module's objects are expected to be alive, so nothing counts
            // as leaked.
            if (!mModuleDestroyed) {
                return false;
            }
            // Imported references are not checked, so an imported object that is still alive never
            // marks this module as leaked. For example, with everything exported collected but one
            // tracked object still reachable, the result is true.
            return alive(mExported) || alive(mRunOnce) || alive(mTracked);
        }

        private static boolean alive(List<TrackedReference> refs) {
            // A synchronizedList must be locked by hand while iterating; without the lock, a
            // concurrent add could throw ConcurrentModificationException.
            synchronized (refs) {
                for (TrackedReference r : refs) {
                    // One surviving reference is enough, so the loop returns on the first live
                    // one.
                    if (r.get() != null) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public String toString() {
            // Each list prints through its own toString, which shows every TrackedReference with
            // alive or collected, one section per line; imports are listed even though hasLeaked
            // ignores them.
            return "module " + mModule + " declared at " + mDeclaredAt + (mModuleDestroyed ? " (destroyed)" : "")
                    + "\n  exported: " + mExported + "\n  run once: " + mRunOnce + "\n  tracked: " + mTracked
                    + "\n  imported: " + mImported;
        }
    }

    void setTracking(boolean enable);

    List<ModuleTrackings> getTrackings();

    List<DeclaredModule> getModules();

    /**
     * Adds the module; it is started later, by start or by one of its event declarations.
     */
    DeclaredModule declare(ServiceDSL.Module module);

    /**
     * Removes a module given as {@link DeclaredModule}, module instance, exported type or exported
     * instance, together with the modules depending on it.
     */
    void remove(Object serviceOrType);

    void remove(Object serviceOrType, boolean respectDependencies);

    /**
     * Removes all modules.
     */
    void clear();

    /**
     * Starts the modules exporting the type, after their dependencies.
     */
    void start(Class<?> serviceType);

    void start(DeclaredModule module);

    /**
     * Stops a module given like for {@link #remove(Object)}, and the modules depending on it.
     */
    void stop(Object serviceOrType);

    void registerModuleStatusReceiver(ModuleStatusReceiver receiver);

    void unregisterModuleStatusReceiver(ModuleStatusReceiver receiver);

    boolean isDeclared(Class<?> type);

    void proxy(Class<?> type);

    void shutdown();
}
