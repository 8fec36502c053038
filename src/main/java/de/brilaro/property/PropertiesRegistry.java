package de.brilaro.property;

import de.brilaro.core.json.JSONObject;

import io.Files;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Destroyable;
import std.Panic;
import std.Result;
import std.Strings;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.concurrent.ExecutorService;
import std.concurrent.Task;

/**
 * Stores a set of PropertyAuto instances which are linked with a string-namespace
 */
public class PropertiesRegistry implements Destroyable {

    /**
     * Tasks for execute and flush run on this executor.
     */
    private final Executor queue;
    /**
     * Only an executor this registry created itself is shut down by destroy.
     */
    private boolean queueOwner;
    private File dir;
    private final Map<String, PropertyHandler> cache;
    private Thread queueThread;


    /**
     * Each created registry instance is uniquely bound to the current thread and must not ve used witch another thread
     * afterwards.
     */
    private PropertiesRegistry(File dir, @Nullable Executor executor) {
        // Creates its own single-thread pool when no executor is given; open always passes one.
        this.queue = executor != null ? executor : Exec.newFixedThreadPool(1, "PropertiesRegistry", 1);
        this.queueOwner = executor == null;
        this.dir = dir;
        this.cache = new HashMap<>();
        try {
            // A directory that cannot be created is only logged, and later saves then fail with
            // IOException.
            Files.mkdirs(this.dir);
        } catch (Files.AccessDeniedException e) {
            LoggerFactory.getLogger(getClass()).warn("failed to create registry storage, registry will never save properties: ", e);
        }
        // The constructing thread becomes the only thread allowed to get, sync or modify
        // instances.
        this.queueThread = Thread.currentThread();
    }

    /**
     * Destroys this instance. If the executor has been created or provided, will only shutdown the executor, if this
     * instances owns the executor.
     */
    @Override
    public void destroy() {
        if (queueOwner && queue instanceof ExecutorService) {
            ((ExecutorService) queue).shutdown();
        }
    }

    /**
     * Internalise this instance.
     */
    private class PropertyHandler implements PropertyInterceptor {
        private boolean modified;
        private final Object rootInstance;
        private final Class<?> rootType;
        private final String key;

        public PropertyHandler(String key, Class<?> rootType, Object rootInstance) {
            this.rootInstance = rootInstance;
            this.rootType = rootType;
            this.key = key;
        }

        @Override
        public PropertyInterceptor.InterceptionResult onAssign(PropertyWrite property, Object oldValue, Object newValue) {
            // Every assignment goes through the thread check, so writing from another thread
            // panics before the value changes.
            checkThread();
            modified = true;
            return PropertyInterceptor.InterceptionResult.accept(newValue);
        }

        private void save() throws IOException {
            String hash = getKey(key, rootType);
            // The file name is "key_" followed by the full class name, matching the name get reads
            // from.
            Strings.writeUTF(new File(PropertiesRegistry.this.dir, hash), rootInstance.toString());
            // Cleared only after a successful write, so a failed save is retried by the next sync.
            modified = false;
        }
    }

    /**
     * Creates and opens a registry on the given directory.
     *
     * @param dir
     */
    public static PropertiesRegistry open(File dir) {
        return new PropertiesRegistry(dir, Exec.inMain());
    }

    /**
     * Ownership defines who is responsible to make the object thread safe and who is responsible to release the
     * resources.
     */
    public enum Ownership {
        THREAD,
        DETACHED_COPY,
    }

    /**
     * Exception wrapper where the handler can throw all of its exceptions like {@link std.concurrent.AsyncErr}s or {@link std.UserException}s
     * without breaking up Java type safety.
     */
    public class TransactionException extends Exception {

    }

    public interface RegistryTransaction {
        <R> R run() throws TransactionException;
    }

    /**
     * Compares against the constructing thread, not the executor's thread.
     */
    private void checkThread() {
        if (Thread.currentThread() != queueThread) {
            throw new Panic("cannot get ownership of an object which is not used in " + queueThread + ". Calling thread is " + Thread.currentThread());
        }
    }

    /**
     * Get the (re)constructed instance or the build a new one.
     */
    public <T> T get(Ownership ownership, String key, Class<T> type) {
        switch (ownership) {
            case THREAD:
                checkThread();
                String hash = getKey(key, type);
                PropertyHandler handler = cache.get(hash);
                if (handler == null) {
                    Object tmp = null;
                    File file = new File(dir, hash);
                    if (file.exists()) {
                        try {
                            // A file that cannot be read or parsed is logged and replaced by a
                            // fresh instance; the bad file is overwritten on the next save.
                            tmp = Properties.readJson(type, new JSONObject(Strings.readUTF(file)));
                        } catch (Exception ex) {
                            LoggerFactory.getLogger(getClass()).error("failed to parse existing file {}: {}", file, ex);
                        }
                    }
                    if (tmp == null) {
                        tmp = Properties.autoImplement(type);
                    }
                    handler = createHandler(key, type, tmp);
                    // Cached by hash, so repeated calls with the same key and type return the same
                    // instance.
                    cache.put(hash, handler);
                }
                return (T) handler.rootInstance;
            default:
                // Only THREAD ownership is handled; DETACHED_COPY panics.
                throw new Panic("not implemented: " + ownership);
        }
    }

    private PropertyHandler createHandler(String key, Class<?> type, Object tmp) {
        final PropertyHandler handler = new PropertyHandler(key, type, tmp);
        final PropertySet properties = PropertySet.create(tmp);
        properties.each(p -> {
            if (p instanceof PropertyWrite) {
                ((PropertyWrite) p).addInterceptor(handler);
            }
            return true;
        });
        return handler;
    }

    private String getKey(String key, Class<?> type) {
        return key + "_" + type.getName();
    }

    /**
     * Gets or creates the default instance from the registry of the given ownership.
     */
    public <T> T get(Ownership ownership, Class<T> type) {
        // The default instance uses the empty key, stored as a file named "_" followed by the
        // class name.
        return get(ownership, "", type);
    }

    private void createSnapshot() {
    }

    private void disableAndCaptureEvents() {
    }

    private void enableAndReplayEvents() {
    }

    private void restoreSnapshot() {
    }

    /**
     * Runs the given transaction handler on the internal queue of this registry.
     */
    public <R> Task<R> execute(RegistryTransaction transaction) {
        // Only a TransactionException returns an error result; any other exception leaves this
        // lambda unchanged.
        return Task.create(queue, () -> {
            try {
                createSnapshot();
                disableAndCaptureEvents();
                Object retObj = transaction.run();
                enableAndReplayEvents();
                return Result.ok((R) retObj);
            } catch (TransactionException ex) {
                restoreSnapshot();
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, ex));
            }
        });
    }

    public void flush() {
        // The result task is discarded, so callers cannot wait for or observe the save. It runs on
        // the queue, and checkThread in sync panics unless the queue runs on the constructing
        // thread.
        Task.create(queue, () -> {
            sync();
            return Result.none();
        });
    }

    public void sync() {
        checkThread();

        Iterator<PropertyHandler> it = cache.values().iterator();
        while (it.hasNext()) {
            PropertyHandler handler = it.next();
            // Only instances changed since their last save are written.
            if (handler.modified) {
                try {
                    handler.save();
                } catch (IOException ex) {
                    LoggerFactory.getLogger(getClass()).error("failed to save instance: {}", ex);
                }
            }
        }
    }


}
