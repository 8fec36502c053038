/*
 * Turns a module instance into a list of typed declarations. scan returns Declaration objects, and
 * each one reports a DeclarationType. Callers use that type to pick the sub-interface, which then
 * gives access to import slots, export factories, one-time runners, event handlers, ordering hints
 * or an executor. A container holding these objects drives their life cycle: it fills imports
 * through setValue, builds exports with createExport and releases them with freeExport. Want slots
 * take an Optional while Require slots take a plain value, and that is how optional and mandatory
 * imports differ here.
 */
package std.services;

import java.util.List;

import std.Callable;
import std.Optional;
import std.concurrent.Executor;

/**
 * Reads the declarations (exports, imports, events, ...) of a module.
 */
public interface DeclarationScanner {

    /**
     * One constant per kind of declaration; Want and Require are the two import kinds.
     */
    enum DeclarationType {
        Want,
        Require,
        Export,
        Run,
        Event,
        After
    }

    /**
     * What an event declaration did with a status change.
     */
    enum EventAction {
        /** reacted on it */
        Processed,
        /** reacted on it, no other event gets it */
        Consumed,
        /** did not react */
        Ignored
    }

    /**
     * Common base of all declarations. getType is its only member, so callers use it to pick the
     * kind before casting.
     */
    interface Declaration {
        DeclarationType getType();
    }

    /**
     * An imported type (want or require).
     */
    interface DeclarationImport extends Declaration {
        Class<?> getDeclaredType();

        /**
         * @return the injected instance or null
         */
        Object getImportedValue();
    }

    /**
     * An optional import.
     */
    interface DeclarationWant extends DeclarationImport {
        /**
         * Takes an Optional, so an import that is absent is stored as an empty Optional rather
         * than as a missing slot.
         */
        void setValue(Optional<?> value);

        Optional<?> getValue();
    }

    /**
     * A mandatory import.
     */
    interface DeclarationRequire extends DeclarationImport {
        /**
         * A mandatory import is stored as a plain object, with no Optional wrapper.
         */
        void setValue(Object value);

        Object getValue();
    }

    interface DeclarationExport extends Declaration {
        Class<?> getDeclaredType();

        /**
         * The function the export is built from, kept apart from the built instance returned by
         * getExport.
         */
        Callable<?> getExportFunction();

        /**
         * Creates the exported instance.
         */
        void createExport() throws Throwable;

        Object getExport();

        /**
         * Drops the exported instance.
         */
        void freeExport();
    }

    /**
     * Code run once when the module starts.
     */
    interface DeclarationRunOnce extends Declaration {
        Runnable getRunner();

        void execute() throws Throwable;
    }

    /**
     * Reacts on status changes of modules.
     */
    interface DeclarationEvent extends Declaration {
        /**
         * @param module the module whose status changed
         * @param declarationType a type exported by module
         * @param by the module declaring this event
         */
        EventAction onStatusChanged(ServiceContainer.DeclaredModule module, Class<?> declarationType,
                                    ServiceContainer.DeclaredModule by);
    }

    /**
     * The module starts after the modules exporting the given type.
     */
    interface DeclarationAfter extends Declaration {
        /**
         * The type whose exporting modules must come first.
         */
        Class<?> getWannaBeAfter();
    }

    /**
     * The executor the module runs on.
     */
    interface DeclarationExecutor extends Declaration {
        Executor getExecutor();
    }

    /**
     * Returns the declarations found on the instance; what counts as a declaration, and in what
     * order, is up to the implementation.
     */
    List<Declaration> scan(Object instance);
}
