/*
 * Returned from module creation to tell the manager which way completion is reported.
 */
package de.brilaro.core.app;

/**
 * How a module finishes its creation: at once, or later by calling
 * {@link AbsModuleManager#setInitComplete(IModule)} itself.
 */
public enum ModuleLifecycle {
    SYNCHRONOUS,
    ASYNCHRONOUS
}
