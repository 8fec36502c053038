/*
 * Runs the start-up of a set of modules kept by id in insertion order, each with a state in its
 * holder. startModuleCreation creates one creatable module per round, chosen by priority.
 * setInitComplete marks a module STARTED and then either asks the running pass to rescan or posts
 * a new pass to the handler. The flags mCreating and mCreateAgain allow only one pass at a time
 * and fold nested requests into it, and mAllReadyNotified stops onModuleReady from going out
 * twice. All module and state data is touched under the manager's lock, while module and listener
 * callbacks run outside it.
 */
package de.brilaro.core.app;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.brilaro.core.concurrent.HandlerFactory;
import de.brilaro.core.concurrent.IHandler;

/**
 * Creates modules in the order of their dependencies: a module is created once all the modules it depends on
 * are ready; it is ready when it calls {@link #setInitComplete(IModule)}. When every module is ready, each
 * one's {@link IModule#onModuleReady(Object)} is called. Listeners are told when a module starts and
 * completes its creation.
 *
 * @param <M> the module type
 */
public abstract class AbsModuleManager<M extends IModule> implements IHandler {

    private static final Logger log = LoggerFactory.getLogger(AbsModuleManager.class);

    /**
     * This class assigns only UNKOWN, CREATED and STARTED; it never sets the other states.
     */
    public enum ModuleState {
        /** not created yet (or unknown) */
        UNKOWN,
        CREATED,
        STARTED,
        RESTARTED,
        RESUMED,
        PAUSED,
        STOPPED,
        DESTROYED,
        CRASHED
    }

    /**
     * Told when a module's creation starts and when it is complete.
     */
    public interface ModuleListener {
        void onModuleInitStarted(AbsModuleManager<?> manager, IModule module);

        void onModuleInitComplete(AbsModuleManager<?> manager, IModule module);
    }

    /**
     * Pairs a module with its state; this class reads and writes state only under the manager's
     * lock.
     */
    protected class ModuleHolder {
        public final M module;
        ModuleState state = ModuleState.UNKOWN;

        ModuleHolder(M module) {
            this.module = module;
        }
    }

    /** the modules by id, in the order given */
    protected final Map<String, ModuleHolder> mLookup = new LinkedHashMap<>();
    /**
     * Starts as a forwarder to the default handler. It is protected so subclasses can replace it,
     * and the manager's post, postDelayed and removeCallbacks all go through it.
     */
    protected IHandler mHandler;

    /**
     * Copy-on-write, so listeners can be added or removed while another thread iterates them
     * outside the lock.
     */
    private final List<ModuleListener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * True while a creation pass runs; a second call during the pass only sets mCreateAgain.
     */
    private boolean mCreating;
    /**
     * Set when a module became ready or a call came in during a pass, so that the pass scans once
     * more before it stops.
     */
    private boolean mCreateAgain;
    /**
     * Makes onModuleReady fire once for each time all modules are ready; addModule and
     * resetModuleStates clear it.
     */
    private boolean mAllReadyNotified;

    public AbsModuleManager(List<M> modules) {
        // resolved on each call, so that a default handler installed later (e.g. the main looper's) is used
        mHandler = new IHandler() {
            @Override
            public boolean post(Runnable r) {
                return HandlerFactory.getInstance().getDefaultHandler().post(r);
            }

            @Override
            public boolean postDelayed(Runnable r, long delayMillis) {
                return HandlerFactory.getInstance().getDefaultHandler().postDelayed(r, delayMillis);
            }

            @Override
            public void removeCallbacks(Runnable r) {
                HandlerFactory.getInstance().getDefaultHandler().removeCallbacks(r);
            }
        };
        // A null list gives an empty manager. Modules are added through addModule, so duplicate
        // ids fail here too.
        if (modules != null) {
            for (M m : modules) {
                addModule(m);
            }
        }
    }

    /**
     * Adds a module; it is created with the next {@link #startModuleCreation()}.
     */
    public synchronized void addModule(M module) {
        // A duplicate id is rejected, not used to replace the earlier module. Clearing the
        // all-ready flag means a module added after everything was ready leads to a new round of
        // onModuleReady once it is ready too.
        if (mLookup.containsKey(module.getId())) {
            throw new IllegalArgumentException("module id used twice: " + module.getId());
        }
        mLookup.put(module.getId(), new ModuleHolder(module));
        mAllReadyNotified = false;
    }

    /**
     * The holders sorted by descending priority (stable, so equal priorities keep their order).
     */
    protected List<ModuleHolder> prioritize(Collection<ModuleHolder> holders) {
        List<ModuleHolder> list;
        synchronized (this) {
            // Copied under the lock and sorted outside it, so later changes to the map do not
            // disturb the caller's iteration. Collections.sort is stable: modules A, B and C with
            // priorities 5, 1 and 5 come out as A, C, B.
            list = new ArrayList<>(holders);
        }
        Collections.sort(list, new Comparator<ModuleHolder>() {
            @Override
            public int compare(ModuleHolder a, ModuleHolder b) {
                // Comparing b before a gives descending order; Integer.compare cannot overflow the
                // way a subtraction of extreme priorities could.
                return Integer.compare(b.module.getPriority(), a.module.getPriority());
            }
        });
        return list;
    }

    /**
     * Called under the lock from startModuleCreation; a null list means the module has no
     * dependencies. A dependency only counts once it is STARTED, not while it is CREATED. An id
     * that is not in the map is logged and keeps the module waiting until a module with that id is
     * added and started.
     */
    private boolean dependenciesReady(M module) {
        List<ModuleDependency> deps = module.getDependencies();
        if (deps == null) {
            return true;
        }
        for (ModuleDependency d : deps) {
            ModuleHolder h = mLookup.get(d.getModuleId());
            if (h == null) {
                log.warn("module {} depends on unknown module {}", module.getId(), d.getModuleId());
                return false;
            }
            if (h.state != ModuleState.STARTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Creates every module which is not created yet and whose dependencies are ready; repeats as modules
     * become ready. Re-entrant calls (from a module's creation) are folded into the running one.
     */
    @SuppressWarnings("unchecked")
    protected void startModuleCreation() {
        // A call made from inside onModuleCreate, or from another thread during a pass, only asks
        // the running pass to scan again and returns.
        synchronized (this) {
            if (mCreating) {
                mCreateAgain = true;
                return;
            }
            mCreating = true;
        }
        try {
            while (true) {
                ModuleHolder next = null;
                synchronized (this) {
                    // Each round sorts again and takes the first UNKOWN module whose dependencies
                    // are STARTED. Example: A has priority 1 and no dependencies, and B has
                    // priority 9 and needs A. Round one creates A because B is blocked, and B
                    // waits for A's setInitComplete.
                    for (ModuleHolder h : prioritize(mLookup.values())) {
                        if (h.state == ModuleState.UNKOWN && dependenciesReady(h.module)) {
                            next = h;
                            break;
                        }
                    }
                    // If nothing can be created, the pass scans again when something changed
                    // meanwhile; otherwise it ends and clears mCreating while still holding the
                    // lock, so a concurrent caller sees the pass as over.
                    if (next == null) {
                        if (mCreateAgain) {
                            mCreateAgain = false;
                            continue;
                        }
                        mCreating = false;
                        break;
                    }
                    // The module is marked CREATED under the lock before any call goes out, so
                    // neither this pass nor a nested request picks it twice.
                    next.state = ModuleState.CREATED;
                }
                // Listeners and onModuleCreate run outside the lock, so other threads can query or
                // update the manager while a module is being created.
                for (ModuleListener l : mListeners) {
                    l.onModuleInitStarted(this, next.module);
                }
                try {
                    // A module may call setInitComplete from within this call or later from any
                    // thread; either way, its dependents are created in a later round.
                    next.module.onModuleCreate(this);
                } catch (RuntimeException e) {
                    // The failure is logged and rethrown. The module stays CREATED, so later
                    // passes skip it and modules that depend on it do not start until
                    // resetModuleStates.
                    log.error("creation of module " + next.module.getId() + " failed", e);
                    throw e;
                }
            }
        } finally {
            synchronized (this) {
                // Runs both on a normal end and on an exception, so a failed pass does not leave
                // every later call returning early.
                mCreating = false;
            }
        }
        // Reached only when the pass ended normally; an exception skips the all-ready check.
        notifyAllReadyIfDone();
    }

    @SuppressWarnings("unchecked")
    private void notifyAllReadyIfDone() {
        List<ModuleHolder> holders;
        synchronized (this) {
            // An empty manager never reports readiness, and the done flag stops a second report.
            if (mAllReadyNotified || mLookup.isEmpty()) {
                return;
            }
            for (ModuleHolder h : mLookup.values()) {
                if (h.state != ModuleState.STARTED) {
                    return;
                }
            }
            mAllReadyNotified = true;
            // The ready calls go out in priority order, outside the lock, on whichever thread
            // finished the last pass.
            holders = prioritize(mLookup.values());
        }
        for (ModuleHolder h : holders) {
            h.module.onModuleReady(this);
        }
    }

    /**
     * Marks the module ready and creates the modules waiting for it (on the handler when called from
     * another thread than the one creating modules).
     */
    public void setInitComplete(IModule module) {
        boolean creating;
        synchronized (this) {
            ModuleHolder h = mLookup.get(module.getId());
            // Rejects a module that is not registered, or a different object registered under the
            // same id.
            if (h == null || h.module != module) {
                throw new IllegalArgumentException("unknown module " + module.getId());
            }
            // A repeated call is ignored, so listeners hear of each module's completion only once
            // for each creation.
            if (h.state == ModuleState.STARTED) {
                return;
            }
            h.state = ModuleState.STARTED;
            // A newly STARTED module can unblock others. During a pass, that pass is told to
            // rescan; otherwise a fresh pass is posted to the handler below and never run inline.
            creating = mCreating;
            if (creating) {
                mCreateAgain = true;
            }
        }
        for (ModuleListener l : mListeners) {
            l.onModuleInitComplete(this, module);
        }
        if (!creating) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    startModuleCreation();
                }
            });
        }
    }

    public synchronized boolean isModuleReady(String id) {
        // Ready means STARTED; an unknown id gives false.
        ModuleHolder h = mLookup.get(id);
        return h != null && h.state == ModuleState.STARTED;
    }

    /**
     * The state of the module, or null if there is no module with that id.
     */
    /**
     * Puts every module back to not created, so the next {@link #startModuleCreation()} creates them
     * all again (in dependency order) and tells of their readiness again.
     */
    protected synchronized void resetModuleStates() {
        // Only the states and the done flag change; modules and listeners stay. This method starts
        // no pass itself.
        for (ModuleHolder h : mLookup.values()) {
            h.state = ModuleState.UNKOWN;
        }
        mAllReadyNotified = false;
    }

    public synchronized ModuleState getModuleState(String id) {
        ModuleHolder h = mLookup.get(id);
        return h == null ? null : h.state;
    }

    public synchronized List<M> getModulesByState(ModuleState state) {
        // A new list built under the lock, in insertion order.
        List<M> list = new ArrayList<>();
        for (ModuleHolder h : mLookup.values()) {
            if (h.state == state) {
                list.add(h.module);
            }
        }
        return list;
    }

    /**
     * The module with the id whatever its state, or null.
     */
    public synchronized M getPendingModule(String id) {
        ModuleHolder h = mLookup.get(id);
        return h == null ? null : h.module;
    }

    /**
     * The first module which is an instance of the class, whatever its state, or null.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> T getModule(Class<T> clazz) {
        // Scans in insertion order, so when two modules match the class, the one added first is
        // returned.
        for (ModuleHolder h : mLookup.values()) {
            if (clazz.isInstance(h.module)) {
                return (T) h.module;
            }
        }
        return null;
    }

    public void registerModuleListener(ModuleListener listener) {
        registerModuleListener(listener, false);
    }

    /**
     * With notifyCompleted, the listener is at once told about the modules which are already ready.
     */
    public void registerModuleListener(ModuleListener listener, boolean notifyCompleted) {
        // The listener is added before the replay, so completions that happen during the replay
        // also reach it. The replay reads the STARTED modules as a list built under the lock.
        mListeners.add(listener);
        if (notifyCompleted) {
            for (M m : getModulesByState(ModuleState.STARTED)) {
                // Replayed on the caller's thread, in insertion order.
                listener.onModuleInitComplete(this, m);
            }
        }
    }

    public void unregisterModuleListener(ModuleListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public boolean post(Runnable r) {
        // The manager's IHandler methods forward to mHandler, so work posted through the manager
        // runs on the same handler as the manager's own deferred passes.
        return mHandler.post(r);
    }

    @Override
    public boolean postDelayed(Runnable r, long delayMillis) {
        return mHandler.postDelayed(r, delayMillis);
    }

    @Override
    public void removeCallbacks(Runnable r) {
        mHandler.removeCallbacks(r);
    }
}
