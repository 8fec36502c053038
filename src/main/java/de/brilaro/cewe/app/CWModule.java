package de.brilaro.cewe.app;

import de.brilaro.core.app.IModule;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.app.ModuleLifecycle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A module of the app's logic. Its creation ({@link #cwModuleCreate}) runs on the module manager's
 * executor once its dependencies are ready; a failure is handed to the manager's
 * handleModuleFailure.
 */
public abstract class CWModule implements IModule<CWModuleManager> {
    private final String mId;
    private final List<ModuleDependency> mDependencies;

    protected CWModule(String id, ModuleDependency... dependencies) {
        mId = id;
        mDependencies = dependencies == null ? new ArrayList<ModuleDependency>() : new ArrayList<>(Arrays.asList(dependencies));
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public List<ModuleDependency> getDependencies() {
        return mDependencies;
    }

    /**
     * Starts {@link #cwModuleCreate} on the manager's executor; the manager is told when it is done
     * or failed.
     */
    @Override
    public ModuleLifecycle onModuleCreate(final CWModuleManager moduleManager) {
        moduleManager.execute(() -> {
            try {
                cwModuleCreate(moduleManager);
                moduleManager.setInitComplete(CWModule.this);
            } catch (Throwable t) {
                moduleManager.onModuleFailed(CWModule.this, t);
            }
        });
        return ModuleLifecycle.ASYNCHRONOUS;
    }

    @Override
    public void onModuleReady(CWModuleManager moduleManager) {
    }

    /**
     * Modules are created first; a higher priority is created earlier among the ready ones.
     */
    @Override
    public int getPriority() {
        return 0;
    }

    public void onModuleDestroy(CWModuleManager moduleManager) {
        cwModuleDestroy(moduleManager);
    }

    /**
     * Drops state kept for the current configuration; by default nothing.
     */
    @Override
    public void reset(CWModuleManager moduleManager) {
    }

    protected abstract void cwModuleCreate(CWModuleManager moduleManager) throws CriticalModuleException;

    protected abstract void cwModuleDestroy(CWModuleManager moduleManager);
}
