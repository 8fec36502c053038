/*
 * Contract for a module handled by a manager: it names itself, its dependencies and a priority,
 * and receives the manager in callbacks for creation, for readiness of all modules and for reset.
 */
package de.brilaro.core.app;

import java.util.List;

/**
 * A module managed by an {@link AbsModuleManager}: created once its dependencies are ready.
 *
 * @param <M> the manager type handed to the callbacks
 */
public interface IModule<M> {

    String getId();

    /**
     * The modules which must be ready before this one is created; may be null.
     */
    List<ModuleDependency> getDependencies();

    /**
     * Higher values are notified first.
     */
    int getPriority();

    ModuleLifecycle onModuleCreate(M manager);

    /**
     * Called once every module of the manager is ready.
     */
    void onModuleReady(M manager);

    void reset(M manager);
}
