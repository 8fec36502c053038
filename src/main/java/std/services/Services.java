/*
 * Offers shortcut functions on a ServiceContainerHolder: finding the module that exports a type,
 * and declaring a module that exports given objects. It can also rethrow the first unhandled error
 * of a failed module on the main executor, and declare one-shot modules that run a job and then
 * remove themselves. Each runOnce variant defines a local Module subclass whose fields carry its
 * declarations: a require<ServiceContainer>, Imports listing the job's parameter classes,
 * Exec.inMain() as executor and a run field holding the job. The IfState variants add a startIf
 * event and are only declared, so they wait for that event; the other variants are declared and
 * started at once.
 */
package std.services;

import java.util.List;

import std.Lang;
import std.Optional;
import std.RefObject;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.services.ServiceContainer.DeclaredModule;
import std.services.ServiceContainer.ModuleError;
import std.services.ServiceContainer.ServiceStatus;
import std.services.ServiceDSL.DeclarationOffset;
import std.services.ServiceDSL.DependencyNotDeclaredException;
import std.services.ServiceDSL.Events;
import std.services.ServiceDSL.Exports;
import std.services.ServiceDSL.IfState;
import std.services.ServiceDSL.Imports;
import std.services.ServiceDSL.Module;
import std.services.ServiceDSL.event;
import std.services.ServiceDSL.require;
import std.services.ServiceDSL.run;

public class Services {

  /**
   * Throws even when reached by reflection, so the class is used only through its static methods.
   */
  private Services () {
    throw new InternalError();
  }

  /**
   * Linear search over the container's modules in iteration order; the first module whose
   * exportsType accepts type wins, and an empty Optional comes back when none does.
   */
  public static Optional<DeclaredModule> getModule (
      ServiceContainerHolder sch, Class<?> type) {
    for (DeclaredModule dm : sch.getServiceContainer().getModules()) {
      if (dm.exportsType (type)) {
        return Optional.some(dm);
      }
    }
    return Optional.none();
  }

  public static DeclaredModule provide (
      ServiceContainerHolder sch, Object... exported) {

    // Being local, the class gives each call a fresh module whose exports field captures this
    // call's arguments.
    @DeclarationOffset(1) class Provide extends Module {

      /**
       * Exports.provide keeps strong references, so the objects stay alive while this declaration
       * holds them.
       */
      Exports exports = Exports.provide(exported);
    }

    return sch.getServiceContainer().declare(new Provide());
  }

  public static void crashWhenModuleFailing (ServiceContainerHolder sch) {

    // Each status notification submits the check to the main executor instead of running it in the
    // notifying thread, so any exception is raised there.
    sch.getServiceContainer().registerModuleStatusReceiver (
            (module) -> std.concurrent.Exec.inMain().submit(() -> {
              // Only the first error of a Failed module is inspected; a failed module with no
              // errors, or whose first error is marked handled, is ignored.
              if (module.getStatus() == ServiceStatus.Failed) {
                List<ModuleError> errors = module.getErrors();
                if (errors.size() > 0) {
                  if (!errors.get(0).isHandled()) {
                    Lang.println("got unhandled module crash");
                    // Rethrows the stored error unchecked inside the submitted task.
                    Lang.throwUncheckedException(errors.get(0).getError().asException());
                  }
                }
              }
            }));
  }

  /**
   * This variant has no parameter classes, and the job is a plain Runnable.
   */
  public static <P1> DeclaredModule runOnce (ServiceContainerHolder sch,
                                             IfState state, Runnable job) {

    // Declared but not started here; the startIf event starts it once a module of type
    // state.getWhat() reaches state.getStatus().
    @DeclarationOffset(1) class RunOnceIf extends Module {

      require<ServiceContainer> serviceContainer;

      event on = Events.startIf(state.getWhat(), state.getStatus());
      Executor is = Exec.inMain();

      /**
       * Inside the lambda, this refers to the enclosing RunOnceIf instance, so remove(this)
       * removes the module object itself.
       */
      run once = () -> {
        try {
          job.run();
        } finally {
          // Removal sits in finally so the module leaves the container even when job.run throws.
          serviceContainer.require().remove(this);
        }
      };
    }

    return sch.getServiceContainer().declare(new RunOnceIf());
  }

  public static <P1> DeclaredModule runOnce (ServiceContainerHolder sch,
                                             IfState state, Class<P1> p1,
                                             Procedure1<P1> job) {

    @DeclarationOffset(1) class RunOnceIf extends Module {

      require<ServiceContainer> serviceContainer;

      /**
       * Declaring p1 as a require guarantees imports.get(p1) below finds a matching entry.
       */
      Imports imports = Imports
          .define()
          .require(p1)
          .create();

      event on = Events.startIf(state.getWhat(), state.getStatus());
      Executor is = Exec.inMain();

      run once = () -> {
        try {
          job.apply(imports.get(p1));
        } catch (DependencyNotDeclaredException e) {
          // get throws only when no Require matches, which the declaration above rules out; the
          // checked exception is rethrown unchecked to fit the run signature.
          Lang.throwUncheckedException(e);
        } finally {
          serviceContainer.require().remove(this);
        }
      };
    }

    return sch.getServiceContainer().declare(new RunOnceIf());
  }

  public static <P1, P2> DeclaredModule runOnce (ServiceContainerHolder sch,
                                                 IfState state,
                                                 Class<P1> p1, Class<P2> p2,
                                                 Procedure2<P1, P2> job) {

    @DeclarationOffset(1) class RunOnceIf extends Module {

      require<ServiceContainer> serviceContainer;
      /**
       * Lookups scan in declaration order, so if p1 is a subtype of p2 (say ArrayList and List),
       * imports.get(p2) returns the p1 entry's value.
       */
      Imports imports = Imports
          .define()
          .require(p1, p2)
          .create();

      event on = Events.startIf(state.getWhat(), state.getStatus());
      Executor is = Exec.inMain();

      run once = () -> {
        try {
          // Each value comes from its Require entry and is null until setValue has been called on
          // that entry.
          job.apply(imports.get(p1), imports.get(p2));
        } catch (DependencyNotDeclaredException e) {
          Lang.throwUncheckedException(e);
        } finally {
          serviceContainer.require().remove(this);
        }
      };
    }

    return sch.getServiceContainer().declare(new RunOnceIf());
  }

  public static <P1, P2, P3> DeclaredModule runOnce (ServiceContainerHolder sch,
                                                     IfState state,
                                                     Class<P1> p1, Class<P2> p2,
                                                     Class<P3> p3,
                                                     Procedure3<P1, P2, P3> job
  ) {

    @DeclarationOffset(1) class RunOnceIf extends Module {

      require<ServiceContainer> serviceContainer;
      /**
       * require(p1, p2, p3) keeps the given order, which fixes the search order used by the get
       * calls below.
       */
      Imports imports = Imports
          .define()
          .require(p1, p2, p3)
          .create();

      event on = Events.startIf(state.getWhat(), state.getStatus());
      Executor is = Exec.inMain();

      run once = () -> {
        try {
          job.apply(imports.get(p1), imports.get(p2), imports.get(p3));
        } catch (DependencyNotDeclaredException e) {
          Lang.throwUncheckedException(e);
        } finally {
          serviceContainer.require().remove(this);
        }
      };
    }

    return sch.getServiceContainer().declare(new RunOnceIf());
  }

  public static <P1, P2, P3, P4> DeclaredModule runOnce (ServiceContainerHolder sch,
                                                         IfState state,
                                                         Class<P1> p1, Class<P2> p2,
                                                         Class<P3> p3, Class<P4> p4,
                                                         Procedure4<P1, P2, P3, P4> job
  ) {

    @DeclarationOffset(1) class RunOnceIf extends Module {

      require<ServiceContainer> serviceContainer;
      Imports imports = Imports
          .define()
          .require(p1, p2, p3, p4)
          .create();

      /**
       * Same trigger rule as the other IfState variants: the first status change that matches
       * starts this module.
       */
      event on = Events.startIf(state.getWhat(), state.getStatus());
      Executor is = Exec.inMain();

      run once = () -> {
        try {
          job.apply(imports.get(p1), imports.get(p2), imports.get(p3), imports.get(p4));
        } catch (DependencyNotDeclaredException e) {
          Lang.throwUncheckedException(e);
        } finally {
          serviceContainer.require().remove(this);
        }
      };
    }

    return sch.getServiceContainer().declare(new RunOnceIf());
  }

  /**
   * Unlike the IfState variants, this one needs no trigger: the module is declared and then
   * started right away.
   */
  public static <P1> DeclaredModule runOnce (ServiceContainerHolder sch,
                                             Class<P1> p1,
                                             Procedure1<P1> job
  ) {

    RefObject<DeclaredModule> mod = new RefObject<>();

    @DeclarationOffset(1) class RunOnce extends Module {

      require<ServiceContainer> serviceContainer;
      Imports imports = Imports
          .define()
          .require(p1)
          .create();

      Executor is = Exec.inMain();

      /**
       * The job runs through this field and removes its own module in finally, as in the IfState
       * variants.
       */
      run exec = () -> {
        try {
          job.apply(imports.get(p1));
        } catch (DependencyNotDeclaredException e) {
          Lang.throwUncheckedException(e);
        } finally {
          serviceContainer.require().remove(this);
        }
      };
    }

    // declare must come first because start is called on the DeclaredModule it returns.
    DeclaredModule toStart = sch.getServiceContainer().declare(new RunOnce());
    mod.set(toStart);
    // Once started, the module removes itself from the container when its job ends, so the
    // returned handle refers to a short-lived module.
    toStart.start();

    return toStart;
  }

  public static <P1, P2> DeclaredModule runOnce (ServiceContainerHolder sch,
                                                 Class<P1> p1, Class<P2> p2,

                                                 Procedure2<P1, P2> job
  ) {

    RefObject<DeclaredModule> mod = new RefObject<>();

    @DeclarationOffset(1) class RunOnce extends Module {

      require<ServiceContainer> serviceContainer;
      Imports imports = Imports
          .define()
          .require(p1, p2)
          .create();

      Executor is = Exec.inMain();

      run exec = () -> {
        try {
          job.apply(imports.get(p1), imports.get(p2));
        } catch (DependencyNotDeclaredException e) {
          Lang.throwUncheckedException(e);
        } finally {
          serviceContainer.require().remove(this);
        }
      };
    }

    DeclaredModule toStart = sch.getServiceContainer().declare(new RunOnce());
    mod.set(toStart);
    toStart.start();

    return toStart;
  }

  public static <P1, P2, P3> DeclaredModule runOnce (ServiceContainerHolder sch,
                                                     Class<P1> p1, Class<P2> p2,
                                                     Class<P3> p3,

                                                     Procedure3<P1, P2, P3> job
  ) {

    RefObject<DeclaredModule> mod = new RefObject<>();

    @DeclarationOffset(1) class RunOnce extends Module {

      require<ServiceContainer> serviceContainer;
      Imports imports = Imports
          .define()
          .require(p1, p2, p3)
          .create();

      Executor is = Exec.inMain();

      run exec = () -> {
        try {
          job.apply(imports.get(p1), imports.get(p2), imports.get(p3));
        } catch (DependencyNotDeclaredException e) {
          Lang.throwUncheckedException(e);
        } finally {
          serviceContainer.require().remove(this);
        }
      };
    }

    DeclaredModule toStart = sch.getServiceContainer().declare(new RunOnce());
    mod.set(toStart);
    toStart.start();

    return toStart;
  }

  public static <P1, P2, P3, P4> DeclaredModule runOnce (ServiceContainerHolder sch,
                                                         Class<P1> p1, Class<P2> p2,
                                                         Class<P3> p3, Class<P4> p4,
                                                         Procedure4<P1, P2, P3, P4> job
  ) {

    RefObject<DeclaredModule> mod = new RefObject<>();

    @DeclarationOffset(1) class RunOnce extends Module {

      require<ServiceContainer> serviceContainer;
      Imports imports = Imports
          .define()
          .require(p1, p2, p3, p4)
          .create();

      Executor is = Exec.inMain();

      run exec = () -> {
        try {
          job.apply(imports.get(p1), imports.get(p2), imports.get(p3), imports.get(p4));
        } catch (DependencyNotDeclaredException e) {
          Lang.throwUncheckedException(e);
        } finally {
          serviceContainer.require().remove(this);
        }
      };
    }

    DeclaredModule toStart = sch.getServiceContainer().declare(new RunOnce());
    mod.set(toStart);
    toStart.start();

    return toStart;
  }

  /**
   * The five-parameter form exists only for the immediately started variant; the IfState variants
   * stop at four.
   */
  public static <P1, P2, P3, P4, P5> DeclaredModule runOnce (ServiceContainerHolder sch,
                                                             Class<P1> p1, Class<P2> p2,
                                                             Class<P3> p3, Class<P4> p4,
                                                             Class<P5> p5,
                                                                Procedure5<P1, P2, P3, P4, P5> job
  ) {

    RefObject<DeclaredModule> mod = new RefObject<>();

    @DeclarationOffset(1) class RunOnce extends Module {

      require<ServiceContainer> serviceContainer;
      Imports imports = Imports
          .define()
          .require(p1, p2, p3, p4, p5)
          .create();

      Executor is = Exec.inMain();

      run exec = () -> {
        try {
          // Arguments are looked up left to right and passed to job in the same order as the class
          // parameters.
          job.apply(imports.get(p1), imports.get(p2), imports.get(p3), imports.get(p4), imports.get(p5));
        } catch (DependencyNotDeclaredException e) {
          Lang.throwUncheckedException(e);
        } finally {
          serviceContainer.require().remove(this);
        }
      };
    }

    DeclaredModule toStart = sch.getServiceContainer().declare(new RunOnce());
    mod.set(toStart);
    toStart.start();

    return toStart;
  }

  /**
   * Callback shapes for runOnce; each receives the imported values in the order its classes were
   * passed.
   */
  public static interface Procedure1<P1> {

    void apply (P1 p1);
  }

  public static interface Procedure2<P1, P2> {

    void apply (P1 p1, P2 p2);
  }

  public static interface Procedure3<P1, P2, P3> {

    void apply (P1 p1, P2 p2, P3 p3);
  }

  public static interface Procedure4<P1, P2, P3, P4> {

    void apply (P1 p1, P2 p2, P3 p3, P4 p4);
  }

  public static interface Procedure5<P1, P2, P3, P4, P5> {

    void apply (P1 p1, P2 p2, P3 p3, P4 p4, P5 p5);
  }

}
