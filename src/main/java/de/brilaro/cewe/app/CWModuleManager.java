package de.brilaro.cewe.app;

import de.brilaro.core.app.AbsModuleManager;
import de.brilaro.core.app.IModule;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the app's {@link CWModule}s: creates them in dependency order, each on the given
 * executor, and reports failed creations to {@link #handleModuleFailure}.
 */
public class CWModuleManager extends AbsModuleManager<IModule<CWModuleManager>> {
    private static final Logger logger = LoggerFactory.getLogger(CWModuleManager.class);

    private final ExecutorService mExecutor;

    public CWModuleManager(ExecutorService executor, List<CWModule> modules) {
        super(new ArrayList<IModule<CWModuleManager>>(modules));
        mExecutor = executor;
    }

    /**
     * Starts the creation of all modules whose dependencies are met.
     */
    public void start() {
        startModuleCreation();
    }

    /**
     * Runs the task on the manager's executor; a failure is only logged.
     */
    public void executeBackground(final String name, final java.util.concurrent.Callable<?> task) {
        mExecutor.execute(() -> {
            try {
                task.call();
            } catch (Throwable t) {
                logger.warn("background task '{}' failed", name, t);
            }
        });
    }

    void execute(Runnable r) {
        mExecutor.execute(r);
    }

    void onModuleFailed(IModule<CWModuleManager> module, Throwable e) {
        logger.error("module {} failed", module.getId(), e);
        handleModuleFailure(module, e);
    }

    /**
     * What to do when a module's creation failed; by default only logged.
     */
    protected void handleModuleFailure(IModule<CWModuleManager> module, Throwable e) {
    }

    /**
     * Creates the module again (after a failed creation, e.g. without network).
     */
    public void recreateModule(IModule<CWModuleManager> module) {
        if (getModuleState(module.getId()) != ModuleState.STARTED) {
            module.onModuleCreate(this);
        }
    }

    /**
     * Tells every module, in priority order, to drop the state it keeps for the current
     * configuration ({@link IModule#reset}, which also withdraws the services they publish); the
     * next {@link #start()} creates them again.
     */
    @SuppressWarnings("unchecked")
    public void reset() {
        List<ModuleHolder> holders;
        synchronized (this) {
            holders = prioritize(mLookup.values());
        }
        for (ModuleHolder h : holders) {
            try {
                h.module.reset(this);
            } catch (RuntimeException e) {
                logger.error("reset of module {} failed", h.module.getId(), e);
            }
        }
        resetModuleStates();
    }

    /**
     * Calls onModuleDestroy of every module.
     */
    public void destroy() {
        for (ModuleHolder h : prioritize(mLookup.values())) {
            if (h.module instanceof CWModule) {
                ((CWModule) h.module).onModuleDestroy(this);
            }
        }
    }
}
