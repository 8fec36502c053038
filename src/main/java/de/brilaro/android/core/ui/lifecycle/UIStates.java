/*
 * Switches a UIController to a newly built AbsUserInterfaceState by declaring a one-off service
 * module for each request. Each public setGoing variant builds a local module class that requires
 * a ServiceContext and the UIController, optionally imports up to four values by class, and runs
 * its body on the main-thread executor. That body hands the controller a callback which creates
 * the state from the imported values, tracks it in the module's context, records the module as
 * current and removes the module recorded before it. The Forward and Backward methods only fix the
 * direction, and the private setGoing maps it to the matching controller call.
 */
package de.brilaro.android.core.ui.lifecycle;

import java.lang.ref.WeakReference;

import std.Lang;
import std.RefObject;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.services.ServiceContainer;
import std.services.ServiceContainerHolder;
import std.services.ServiceDSL;

/**
 * UI state setting helper.
 * <p>
 * Each call declares and starts a module in the holder's service container. That module switches the
 * {@link UIController} to the newly created state on the main thread, tracks the state in its service context
 * and removes the module of the previously set state.
 * </p>
 */
public class UIStates {
    /**
     * Weakly held module of the most recently switched state, shared by every holder and
     * container. Each switch callback reads and replaces it, so the next switch finds its
     * predecessor here; once that module has been collected, get() returns null and removing the
     * old module is skipped.
     */
    private static WeakReference<ServiceContainer.DeclaredModule> sCurrentState = new WeakReference<>(null);

    /**
     * Chooses which controller method the private setGoing calls: Forward leads to
     * setGoingForward, Backward to setGoingBackward.
     */
    public static enum UIDirection {
        Forward, Backward;
    }


    /**
     * Declares and starts a module which switches forward to the state created by the given function on the main thread.
     *
     * @param holder the holder whose service container gets the module
     * @param state  creates the new state
     */
    public static void setGoingForward(final ServiceContainerHolder holder, final Function0<AbsUserInterfaceState> state) {
        setGoing(UIDirection.Forward, holder, state);
    }

    /**
     * Same as setGoingForward, but makes the controller switch backward.
     */
    public static void setGoingBackward(final ServiceContainerHolder holder, final Function0<AbsUserInterfaceState> state) {
        setGoing(UIDirection.Backward, holder, state);
    }

    /**
     * Builds, declares and starts the module for a state factory with no imports; the factory
     * itself runs only later, when the controller invokes the switch callback.
     */
    public static void setGoing(final UIDirection dir, final ServiceContainerHolder holder, final Function0<AbsUserInterfaceState> state) {
        // Lets the callback inside the module refer to the module that contains it; it is empty
        // until declare returns and the result is stored below.
        final RefObject<ServiceContainer.DeclaredModule> newService = new RefObject<>();
        @ServiceDSL.DeclarationOffset(2)
        class MyMod extends ServiceDSL.Module {
            ServiceDSL.require<ServiceContainer.ServiceContext> context;
            ServiceDSL.require<UIController> controller;

            /**
             * The module's body, and with it the controller call, runs through this main-thread
             * executor.
             */
            Executor executor = Exec.inMain();

            ServiceDSL.run exec = () -> {

                // Only the callback is handed over, so the controller decides when the state is
                // created and when the old module is removed.
                setGoing(controller.require(), dir, () -> {
                    try {
                        // The previous module is read before sCurrentState is replaced, so it can
                        // still be removed once the new state exists.
                        final ServiceContainer.DeclaredModule old = sCurrentState.get();
                        final ServiceContainer.ServiceContext ctx = context.require();
                        // If the factory throws here, sCurrentState still points to the old module
                        // and nothing is removed, so the previous state's module stays in place.
                        final AbsUserInterfaceState uiState = ctx.track(state.apply());
                        // This module is recorded as current before the old one is removed;
                        // newService was filled right after declare, ahead of start.
                        sCurrentState = new WeakReference<>(newService.get());
                        if (old != null) {
                            // The old module is removed from its own container, which can differ
                            // from this holder's container because sCurrentState is shared across
                            // all holders.
                            old.getContainer().remove(old, true);
                        }
                        return uiState;
                    } catch (final Throwable th) {
                        Lang.throwUncheckedException(th);
                        // Gives this path a throw, as the compiler requires for a lambda that
                        // returns a value; it is reached only if throwUncheckedException returns.
                        throw new InternalError();
                    }
                });
            };
        }
        final ServiceContainer.DeclaredModule service = holder.getServiceContainer().declare(new MyMod());
        // Must happen before start, because the callback reads newService to record this module as
        // current.
        newService.set(service);

        service.start();
    }


    /**
     * One-import variant: p1 names the class whose imported value is passed to the factory.
     */
    public static <P1> void setGoingForward(final ServiceContainerHolder holder, final Class<P1> p1, final Function1<AbsUserInterfaceState, P1> state) {
        setGoing(UIDirection.Forward, holder, p1, state);
    }

    public static <P1> void setGoingBackward(final ServiceContainerHolder holder, final Class<P1> p1, final Function1<AbsUserInterfaceState, P1> state) {
        setGoing(UIDirection.Backward, holder, p1, state);
    }

    public static <P1> void setGoing(final UIDirection dir, final ServiceContainerHolder holder, final Class<P1> p1, final Function1<AbsUserInterfaceState, P1> state) {
        final RefObject<ServiceContainer.DeclaredModule> newService = new RefObject<>();
        @ServiceDSL.DeclarationOffset(2)
        class MyMod extends ServiceDSL.Module {
            ServiceDSL.require<ServiceContainer.ServiceContext> context;
            ServiceDSL.require<UIController> controller;

            /**
             * Declares p1 as an import of the module; its value is fetched with imports.get(p1)
             * only when the callback runs, not when the module is declared.
             */
            ServiceDSL.Imports imports = ServiceDSL.Imports.define().require(p1).create();

            Executor executor = Exec.inMain();

            ServiceDSL.run exec = () -> {

                setGoing(controller.require(), dir, () -> {
                    try {
                        final ServiceContainer.DeclaredModule old = sCurrentState.get();
                        final ServiceContainer.ServiceContext ctx = context.require();
                        // If the factory throws here, the old module again stays current and is
                        // not removed.
                        final AbsUserInterfaceState uiState = ctx.track(state.apply(imports.get(p1)));
                        sCurrentState = new WeakReference<>(newService.get());
                        if (old != null) {
                            old.getContainer().remove(old, true);
                        }
                        return uiState;
                    } catch (final Throwable th) {
                        Lang.throwUncheckedException(th);
                        throw new InternalError();
                    }
                });
            };
        }
        final ServiceContainer.DeclaredModule service = holder.getServiceContainer().declare(new MyMod());
        newService.set(service);

        service.start();
    }


    public static <P1, P2> void setGoingForward(final ServiceContainerHolder holder, final Class<P1> p1, final Class<P2> p2, final Function2<AbsUserInterfaceState, P1, P2> state) {
        setGoing(UIDirection.Forward, holder, p1, p2, state);
    }

    public static <P1, P2> void setGoingBackward(final ServiceContainerHolder holder, final Class<P1> p1, final Class<P2> p2, final Function2<AbsUserInterfaceState, P1, P2> state) {
        setGoing(UIDirection.Backward, holder, p1, p2, state);
    }

    public static <P1, P2> void setGoing(final UIDirection dir, final ServiceContainerHolder holder, final Class<P1> p1, final Class<P2> p2, final Function2<AbsUserInterfaceState, P1, P2> state) {
        final RefObject<ServiceContainer.DeclaredModule> newService = new RefObject<>();
        @ServiceDSL.DeclarationOffset(2)
        class MyMod extends ServiceDSL.Module {
            ServiceDSL.require<ServiceContainer.ServiceContext> context;
            ServiceDSL.require<UIController> controller;

            /**
             * Both classes are declared as imports in one call, in the same order as the factory's
             * parameters.
             */
            ServiceDSL.Imports imports = ServiceDSL.Imports.define().require(p1, p2).create();

            Executor executor = Exec.inMain();

            ServiceDSL.run exec = () -> {

                setGoing(controller.require(), dir, () -> {
                    try {
                        final ServiceContainer.DeclaredModule old = sCurrentState.get();
                        final ServiceContainer.ServiceContext ctx = context.require();
                        // Imported values are passed in the order of the Class arguments: the
                        // value for p1 goes to the factory's first parameter and the value for p2
                        // to its second.
                        final AbsUserInterfaceState uiState = ctx.track(state.apply(imports.get(p1), imports.get(p2)));
                        sCurrentState = new WeakReference<>(newService.get());
                        if (old != null) {
                            old.getContainer().remove(old, true);
                        }
                        return uiState;
                    } catch (final Throwable th) {
                        Lang.throwUncheckedException(th);
                        throw new InternalError();
                    }
                });
            };
        }
        final ServiceContainer.DeclaredModule service = holder.getServiceContainer().declare(new MyMod());
        newService.set(service);

        service.start();
    }

    public static <P1, P2, P3> void setGoingForward(final ServiceContainerHolder holder, final Class<P1> p1, final Class<P2> p2, final Class<P3> p3, final Function3<AbsUserInterfaceState, P1, P2, P3> state) {
        setGoing(UIDirection.Forward, holder, p1, p2, p3, state);
    }

    public static <P1, P2, P3> void setGoingBackward(final ServiceContainerHolder holder, final Class<P1> p1, final Class<P2> p2, final Class<P3> p3, final Function3<AbsUserInterfaceState, P1, P2, P3> state) {
        setGoing(UIDirection.Backward, holder, p1, p2, p3, state);
    }

    public static <P1, P2, P3> void setGoing(final UIDirection dir, final ServiceContainerHolder holder, final Class<P1> p1, final Class<P2> p2, final Class<P3> p3, final Function3<AbsUserInterfaceState, P1, P2, P3> state) {
        final RefObject<ServiceContainer.DeclaredModule> newService = new RefObject<>();
        @ServiceDSL.DeclarationOffset(2)
        class MyMod extends ServiceDSL.Module {
            ServiceDSL.require<ServiceContainer.ServiceContext> context;
            ServiceDSL.require<UIController> controller;

            /**
             * Three imports, declared in the order p1, p2, p3, which is the order the factory
             * receives them in.
             */
            ServiceDSL.Imports imports = ServiceDSL.Imports.define().require(p1, p2, p3).create();

            Executor executor = Exec.inMain();

            ServiceDSL.run exec = () -> {

                setGoing(controller.require(), dir, () -> {
                    try {
                        final ServiceContainer.DeclaredModule old = sCurrentState.get();
                        final ServiceContainer.ServiceContext ctx = context.require();
                        final AbsUserInterfaceState uiState = ctx.track(state.apply(imports.get(p1), imports.get(p2), imports.get(p3)));
                        sCurrentState = new WeakReference<>(newService.get());
                        if (old != null) {
                            old.getContainer().remove(old, true);
                        }
                        return uiState;
                    } catch (final Throwable th) {
                        Lang.throwUncheckedException(th);
                        throw new InternalError();
                    }
                });
            };
        }
        final ServiceContainer.DeclaredModule service = holder.getServiceContainer().declare(new MyMod());
        newService.set(service);

        service.start();
    }

    public static <P1, P2, P3, P4> void setGoingForward(final ServiceContainerHolder holder, final Class<P1> p1, final Class<P2> p2, final Class<P3> p3, final Class<P4> p4, final Function4<AbsUserInterfaceState, P1, P2, P3, P4> state) {
        setGoing(UIDirection.Forward, holder, p1, p2, p3, p4, state);
    }

    public static <P1, P2, P3, P4> void setGoingBackward(final ServiceContainerHolder holder, final Class<P1> p1, final Class<P2> p2, final Class<P3> p3, final Class<P4> p4, final Function4<AbsUserInterfaceState, P1, P2, P3, P4> state) {
        setGoing(UIDirection.Backward, holder, p1, p2, p3, p4, state);
    }

    public static <P1, P2, P3, P4> void setGoing(final UIDirection dir, final ServiceContainerHolder holder, final Class<P1> p1, final Class<P2> p2, final Class<P3> p3, final Class<P4> p4, final Function4<AbsUserInterfaceState, P1, P2, P3, P4> state) {
        final RefObject<ServiceContainer.DeclaredModule> newService = new RefObject<>();
        @ServiceDSL.DeclarationOffset(2)
        class MyMod extends ServiceDSL.Module {
            ServiceDSL.require<ServiceContainer.ServiceContext> context;
            ServiceDSL.require<UIController> controller;

            /**
             * With four classes, imports.get is called once for each class, in the order p1 to p4,
             * when the factory runs.
             */
            ServiceDSL.Imports imports = ServiceDSL.Imports.define().require(p1, p2, p3, p4).create();

            Executor executor = Exec.inMain();

            ServiceDSL.run exec = () -> {

                setGoing(controller.require(), dir, () -> {
                    try {
                        final ServiceContainer.DeclaredModule old = sCurrentState.get();
                        final ServiceContainer.ServiceContext ctx = context.require();
                        // The tracked state is what the callback returns to the controller; if any
                        // imports.get or the factory throws, the catch below handles it as in the
                        // other variants.
                        final AbsUserInterfaceState uiState = ctx.track(state.apply(imports.get(p1), imports.get(p2), imports.get(p3), imports.get(p4)));
                        sCurrentState = new WeakReference<>(newService.get());
                        if (old != null) {
                            old.getContainer().remove(old, true);
                        }
                        return uiState;
                    } catch (final Throwable th) {
                        Lang.throwUncheckedException(th);
                        throw new InternalError();
                    }
                });
            };
        }
        final ServiceContainer.DeclaredModule service = holder.getServiceContainer().declare(new MyMod());
        newService.set(service);

        // Starting the module is what causes its body to run on the main thread and hand the
        // callback to the controller.
        service.start();
    }


    /**
     * exists to support throwing by a lambda
     */
    public interface Function0<Res> {
        /**
         * The factory may throw SwitchingException; the callbacks above catch it as a Throwable
         * and pass it on unchecked.
         */
        Res apply() throws SwitchingException;
    }

    /**
     * Res is the first type parameter and the inputs follow, so Function1<AbsUserInterfaceState,
     * P1> matches the overloads that take one Class argument.
     */
    public interface Function1<Res, P1> {
        Res apply(P1 v1) throws SwitchingException;
    }

    public interface Function2<Res, P1, P2> {
        Res apply(P1 v1, P2 v2) throws SwitchingException;
    }

    public interface Function3<Res, P1, P2, P3> {
        Res apply(P1 v1, P2 v2, P3 v3) throws SwitchingException;
    }

    public interface Function4<Res, P1, P2, P3, P4> {
        Res apply(P1 v1, P2 v2, P3 v3, P4 v4) throws SwitchingException;
    }

    /**
     * Both branches pass the same callback; only the controller method differs by direction.
     */
    private static void setGoing(final UIController c, final UIDirection dir, final AbsUserInterfaceState.OnSwitchState onSwitch) {
        switch (dir) {
            case Forward:
                c.setGoingForward(onSwitch);
                break;
            case Backward:
                c.setGoingBackward(onSwitch);
                break;
            // Reached only if UIDirection gains a constant without a case here; a null dir throws
            // NullPointerException at the switch instead.
            default:
                throw new InternalError();
        }
    }
}
