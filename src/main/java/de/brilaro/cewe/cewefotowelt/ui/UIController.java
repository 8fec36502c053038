/*
 * Decides which user-interface state the activity moves to when a project is opened, when the user
 * goes back or up, or when the cart or developer screen is asked for, and hands app-wide objects
 * (workspace, cart, module manager, application) to those states. Opening a project dispatches on
 * its kind: editor projects go through ProjectSpecifics, print-desk projects get a print-list
 * state, and one print kind first asks the user for a store in a dialog on the main thread while
 * the calling thread waits for the answer. Back and up navigation read the last state class from
 * history and the current state, then test a fixed sequence of class checks where the first match
 * wins. The ServiceProjects reference is filled in by a callback once that service is running and
 * stays null until then.
 */
package de.brilaro.cewe.cewefotowelt.ui;

import android.content.Context;

import de.brilaro.android.core.app2.service.ServiceActivityEvents;
import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.StandardActionbarConfigurator;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.calendar.ui.task.assistent.UIS_AssistentTitleCAL;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.CFWModuleManager;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.modules.CWMWorkspace;
import de.brilaro.cewe.applib.core.project.PhotoworldProjectType;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.appsetup.SetupProgress;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.UIS_CheckoutExpress;
import de.brilaro.cewe.applib.core.ui.task.developercfg.ManagementTools;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.locfinder.UtilStoreLocation;
import de.brilaro.cewe.applib.core.ui.task.my_account.UIS_MyAccount;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.AbsUIS_PriceList;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;
import de.brilaro.cewe.applib.core.ui.task.workspace.UIS_Workspace;
import de.brilaro.cewe.applib.postcard.ui.task.style.UIS_Style;
import de.brilaro.cewe.applib.print.ui.task.a_selectprints.UIS_Photoselection;
import de.brilaro.cewe.applib.print.ui.task.b_listprints.AbsUIS_PrintList;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.all_settings.UIS_SettingsForAllPrints;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.UIS_DfmChooseTransfer;
import de.brilaro.cewe.applib.print.ui.task.store_picker.LocationFinderDialog;
import de.brilaro.cewe.applib_book.PhotoReduction.UIS_ReducePhotos;
import de.brilaro.cewe.applib_book.autogenerator.UIS_AutoGenConfigurePages;
import de.brilaro.cewe.applib_book.ui.task.assistent.UtilDesignPreviews;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.photodesk.UIS_DFMPrintList;
import de.brilaro.cewe.cewefotowelt.ui.task.photodesk.UIS_XTCIPrintList;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.debug.UIS_Development;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.prints.CWProjectXTCIPrints;
import de.brilaro.cewe.prints.model.LastUsedSettings;
import de.brilaro.cewe.prints.model.PrintCollection;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectIndex;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.core.concurrent.ConditionalBoolean;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.mbus.MessageBusFactory;
import de.brilaro.property.Property;
import de.brilaro.shoppingcart.CartManager;
import de.brilaro.supportiety.client.SupportietyTracker;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.annotations.NotInMain;
import std.services.ServiceContainer;
import std.services.ServiceDSL;
import std.services.Services;

public class UIController extends de.brilaro.cewe.applib.core.ui.UIController<AbsActivityCewe> {

    /**
     * Written only by the callback set up in performReferenceWorkarounds. It is null until
     * ServiceProjects is exported and running, so anything that reads it early gets null.
     */
    @Deprecated
    protected ServiceProjects mWorkaroundServiceProjects;

    public UIController(final ServiceActivityEvents<AbsActivityCewe> serviceActivityEvents,
                        final FutureManager futureManager,
                        final ServicePermissions<AbsActivityCewe> servicePermissions) {

        super(serviceActivityEvents, futureManager, servicePermissions);

        // Registers this controller on the standard message bus under the name
        // "STARTUPFAIL_SERVICE" for CWStartupFailService.
        MessageBusFactory.getStandardBus().registerServiceWeakly(
                "STARTUPFAIL_SERVICE", CFWModuleManager.CWStartupFailService.class, this
        );

        // Runs after the superclass is set up and the bus registration is done; from here on
        // getServiceProjects may still return null until the service callback fires.
        performReferenceWorkarounds();
    }

    public ServiceProjects getServiceProjects() {
        // May be null if ServiceProjects has not reached the Running state yet.
        return mWorkaroundServiceProjects;
    }

    @Deprecated
    private void performReferenceWorkarounds() {
        // The callback runs once, when ServiceProjects is exported and Running. Its parameter has
        // the same name as the field, so the assignment needs the explicit this.
        Services.runOnce(
                UIController.this,
                ServiceDSL.
                        ifExport(
                                ServiceProjects.class,
                                ServiceContainer.ServiceStatus.Running
                        ),
                ServiceProjects.class,
                mWorkaroundServiceProjects -> {
                    this.mWorkaroundServiceProjects = mWorkaroundServiceProjects;
                }
        );
    }

    @Override
    protected CWActConfig createActionbarConfigurator() {
        // Returns the subclass CWActConfig so states can use showCreateSuggestion. Click-through
        // is blocked on it before it is handed out.
        CWActConfig x = new CWActConfig();
        prohibitClickThroughActionMode(x);
        return x;
    }

    @Override
    public void switchToUIStateStart(final UIStates.UIDirection dir) {
        ProjectSpecifics.switchToUISStart(dir, this);
    }

    @Override
    @NotInMain
    public boolean switchToUIState(final UIStates.UIDirection dir, final CWProject<?> project) {
        // Kinds that are not listed reach the default branch and return false, which tells the
        // caller that no state was chosen.
        PhotoworldProjectType projectType = PhotoworldProjectType.fromId(project.getProjectModelKind());
        switch (projectType) {
            // All these kinds open in the shared editor flow, so they fall through to one call.
            case PRINTCREATIVE:
            case CALENDAR:
            case PHOTOBOOK:
            case PUREBOOK:
            case POSTER:
            case POSTCARD:
            case WALLDECO:
            case PHOTOSCREEN:
            case MOBILECASE:
            case ADVENT_CALENDAR:
            case GREETING_CARD:
                //jedes Editor projekt
                ProjectSpecifics.switchToUIS(dir, this, "opening editor from project manager", project, false);
                return true;
            case PHOTODESK_OMS:
                // The result depends on the user: true if a store was picked, false if the dialog
                // was cancelled.
                return goToDFMUIS(dir, (CWProjectAbstractPrints) project);
            case PHOTODESK_XTCI:
                // XTCI prints go straight to their print list with no store selection. setGoing
                // receives a factory, so the state object is built inside UIStates.
                UIStates.setGoing(dir, this, () -> {
                    return new UIS_XTCIPrintList(this, (CWProjectAbstractPrints) project);
                });
                return true;
            default:
                return false;
        }
    }

    /**
     * Shows the store dialog on the main thread and waits on cb. If a store is picked, it is saved
     * into the project and a state is chosen: the print list if the last-used settings have a
     * non-empty default article id, otherwise the settings screen for all prints. If the id is ""
     * or null, the settings screen opens. Picking returns true, cancelling returns false, and an
     * interrupt while waiting returns false.
     */
    private boolean goToDFMUIS(final UIStates.UIDirection dir, @NotNull final CWProjectAbstractPrints project) {

        final ConditionalBoolean cb = new ConditionalBoolean();

        main.runNow(() -> {
            new LocationFinderDialog(
                    getContext(), location -> {
                StoreLocation storeLocation = location;

                // The store is saved with an Auto save whose transaction writes it into the
                // project index, before the next state is scheduled.
                project.save(CWProject.SafeKind.Auto, transaction -> CWProjectIndex.writeStoreLocation(transaction, storeLocation));

                Property<LastUsedSettings> settings = project.getModel().get().lastUsedSettings();

                // The checks short-circuit in order: presence before get(), then null before
                // isEmpty(), so neither call can run on a missing value.
                if (settings.isPresent() &&
                        settings.get().defaultArticleId().get() != null &&
                        !settings.get().defaultArticleId().get().isEmpty()) {

                    UIStates.setGoing(dir, this, () -> {
                        return new UIS_DFMPrintList(this, project);
                    });

                } else {
                    UIStates.setGoing(dir, this, () -> {
                        return new UIS_SettingsForAllPrints(this, project);
                    });
                }

                // Set only after setGoing, so the waiting caller resumes once the next state is
                // already scheduled.
                cb.set(true);
            }, () -> {
                cb.set(false);
            });
        });
        try {
            // Waits until one of the two dialog callbacks sets the value.
            return cb.get();
        } catch (InterruptedException e) {
            return false;
        }
    }

    @Override
    public void switchToPriorState(final UIStates.UIDirection dir) {

        // The class of the most recent state in history, or null if there is none.
        Class<? extends AbsUserInterfaceState> lastStateFromHistory = getLastStateFromHistory();

        if (lastStateFromHistory == null) {
            // With nothing to return to, going back closes the activity.
            getActivity().finish();
            return;
        }

        if (lastStateFromHistory == UIS_Workspace.class) {
            UIStates.setGoing(dir, this, () -> {
                // The workspace state gets the field as it is at build time, which may still be
                // null.
                return new UIS_Workspace(this, mWorkaroundServiceProjects);
            });
        } else if (UIS_Shoppingcart.class.isAssignableFrom(lastStateFromHistory)) {
            UIStates.setGoing(dir, this, () -> {
                return new UIS_Shoppingcart<>(this);
            });
        } else if (lastStateFromHistory == UIS_MainStart.class ||
                lastStateFromHistory == UIS_AssistentTitleCAL.class) {

            // Also catches the calendar title assistant, which returns to the project-specific
            // start screen.
            ProjectSpecifics.switchToUISStart(dir, this, "going back"); //TODO go back in history, statt neu laden, wäre sicher besser...
        } else if (lastStateFromHistory == UIS_Photoselection.class && getCurrentUIS() instanceof AbsUIS_PrintList) {

            final CWProjectAbstractPrints project = (CWProjectAbstractPrints) ((AbsUIS_PrintList) getCurrentUIS()).getProject();

            final StoreLocation location = ((AbsUIS_PrintList) getCurrentUIS()).getCurrentStore();

            final String format;
            // XTCI projects use the XTCI default format; every other print project uses the DFM
            // one.
            if (project instanceof CWProjectXTCIPrints) {
                format = UIS_XTCIPrintList.getStandardFormat(getContext());
            } else {
                format = UIS_DFMPrintList.getStandardFormat(getContext());
            }

            UIStates.setGoing(dir, this, () -> {
                return new UIS_Photoselection<>(UIController.this,
                        "user goes back to photodesk",
                        getCurrentUIS().getClass(),
                        project, format, location);
            });


        } else if (lastStateFromHistory == UIS_Photoselection.class && getCurrentUIS() instanceof UIS_SettingsForAllPrints) {
            final CWProjectAbstractPrints project = ((UIS_SettingsForAllPrints) getCurrentUIS()).getProject();

            final StoreLocation location = UtilStoreLocation.getStoreLocation(project);

            final String format;
            if (project instanceof CWProjectXTCIPrints) {
                format = UIS_XTCIPrintList.getStandardFormat(getContext());
            } else {
                format = UIS_DFMPrintList.getStandardFormat(getContext());
            }

            UIStates.setGoing(dir, this, () -> {
                return new UIS_Photoselection<>(UIController.this,
                        "user goes back to photodesk",
                        getCurrentUIS().getClass(),
                        project, format, location);
            });

        } else if (lastStateFromHistory == UIS_SettingsForAllPrints.class) {
            // Settings, print lists and the DFM transfer screen go back by stepping through
            // history with goBackward, not by building a new state.
            goBackward();
        } else if (AbsUIS_PrintList.class.isAssignableFrom(lastStateFromHistory)) {
            goBackward();
        } else if (AbsUIS_Editor.class.isAssignableFrom(lastStateFromHistory)) {
            // Editor states are rebuilt through ProjectSpecifics using the history class itself.
            ProjectSpecifics.switchToUIS(dir, this, "user goes back to editor", lastStateFromHistory, false);
        } else if (lastStateFromHistory == UIS_MainStart.class || lastStateFromHistory == UIS_Style.class) {
            ProjectSpecifics.switchToUISStart(dir, this, "going back to startScreen");
        } else if (lastStateFromHistory == UIS_CheckoutExpress.class) {
            UIStates.setGoing(dir, this, () -> {
                return new UIS_CheckoutExpress<>(this, false);
            });
        } else if (lastStateFromHistory == UIS_MyAccount.class) {
            UIStates.setGoing(dir, this, () -> {
                return new UIS_MyAccount<>(this, "going back to my account");//TODO urspruenglichen zustand wiederherstellen
            });
        } else if (lastStateFromHistory == UIS_AutoGenConfigurePages.class) {
            UIStates.setGoing(dir, this, () -> {
                // Rebuilt with null arguments and the flag set, so its earlier arguments are not
                // restored.
                return new UIS_AutoGenConfigurePages(this, null, null, null, true);
            });
        } else if (lastStateFromHistory == UIS_DfmChooseTransfer.class) {
            goBackward();
        } else if (lastStateFromHistory == UIS_Development.class || getCEWE().getModule(CWMConfiguration.class).getPhotoworldConfiguration().isDevelopmentMode()) {
            UIStates.setGoing(dir, this, () -> {
                return new UIS_Development(this);
            });
        } else {
            ProjectSpecifics.switchToUISStart(dir, this, "going back in createPriorState()"); // fall back to the start screen
        }
    }

    @Override
    public void switchToUpState(final UIStates.UIDirection dir, final Class<? extends AbsUserInterfaceState> uisClass) {
        // uisClass is the state that asked to go up; the branches below test both it and the
        // history.
        final Class<? extends AbsUserInterfaceState> lastStateFromHistory = getLastStateFromHistory();

        // An empty history is treated as an inconsistent navigation state. It is logged with a
        // stack trace to SupportietyTracker and to the logger, and then the start screen opens.
        if (lastStateFromHistory == null) {
            String exceptionString = "#### Illegal State. This should not happen! Something went terribly wrong while changing UI-States in the past. Going back to Startscreen" + System.getProperty("line.separator") + Objects.getStackTrace();

            final HashMap<String, String> map = new HashMap<>();
            map.put("callstack", exceptionString);
            SupportietyTracker.logEvent("switching exception occured somewhere", null, map);

            Logger logger = LoggerFactory.getLogger(getClass());
            logger.error("#### Illegal State. This should not happen! Something went terribly wrong while changing UI-States in the past. Going back to Startscreen");

            ProjectSpecifics.switchToUISStart(dir, this, "going up");
        } else if (lastStateFromHistory == UIS_DfmChooseTransfer.class) {
            goBackward();
        } else if (uisClass == UIS_CheckoutExpress.class) {
            UIStates.setGoing(dir, this, () -> {
                return new UIS_Shoppingcart<>(this);
            });
        } else if (uisClass == UIS_Shoppingcart.class && lastStateFromHistory == UIS_XTCIPrintList.class) {
            ProjectSpecifics.switchToUISStart(dir, this, "going up to startscreen");
        } else if (uisClass == UIS_XTCIPrintList.class) {
            // Precondition: the current state must be both an AbsUIS_Editor and an
            // AbsUIS_PrintList, or one of the casts fails.
            final CWProjectAbstractPrints project = (CWProjectAbstractPrints) ((AbsUIS_Editor) getCurrentUIS()).getProject();
            final String format = UIS_XTCIPrintList.getStandardFormat(getContext());

            final StoreLocation location = ((AbsUIS_PrintList) getCurrentUIS()).getCurrentStore();

            UIStates.setGoing(dir, this, () -> {
                return new UIS_Photoselection<>(UIController.this,
                        "user goes back to photodesk",
                        getCurrentUIS().getClass(),
                        project, format, location);
            });

        } else if (uisClass == UIS_DFMPrintList.class) {
            // Same as the XTCI branch above but with the DFM default format, and the same casting
            // precondition.
            final CWProjectAbstractPrints project = (CWProjectAbstractPrints) ((AbsUIS_Editor) getCurrentUIS()).getProject();
            final String format = UIS_DFMPrintList.getStandardFormat(getContext());

            final StoreLocation location = ((AbsUIS_PrintList) getCurrentUIS()).getCurrentStore();

            UIStates.setGoing(dir, this, () -> {
                return new UIS_Photoselection<>(UIController.this,
                        "user goes back to photodesk",
                        getCurrentUIS().getClass(),
                        project, format, location);
            });

        } else if (lastStateFromHistory == UIS_SettingsForAllPrints.class) {
            goBackward();
        } else if (lastStateFromHistory == UIS_ReducePhotos.class && getCurrentUIS() instanceof AbsUIS_PriceList) {
            goBackward();
        } else if (AbsUIS_PrintList.class.isAssignableFrom(lastStateFromHistory)) {
            goBackward();
        } else if (lastStateFromHistory == UIS_MainStart.class) {
            ProjectSpecifics.switchToUISStart(dir, this, "going up to startscreen");
        } else if (uisClass.getSuperclass() == AbsUIS_PriceList.class && lastStateFromHistory.getSuperclass() == UIS_Editor.class) {
            final CWProject project = ((AbsUIS_PriceList) getCurrentUIS()).getProject();
            Forked.fork(() -> {
                switchToUIState(dir, project);
            });
        } else if (lastStateFromHistory == UIS_AutoGenConfigurePages.class) {
            UIStates.setGoing(dir, this, () -> {
                return new UIS_AutoGenConfigurePages(this, null, null, null, true);
            });
        } else if (UIS_Shoppingcart.class.isAssignableFrom(lastStateFromHistory)) {
            UIStates.setGoing(dir, this, () -> {
                return new UIS_Shoppingcart<>(this);
            });
        } else if (getCEWE().getModule(CWMConfiguration.class).getPhotoworldConfiguration().isDevelopmentMode()) {
            UIStates.setGoing(dir, this, () -> {
                return new UIS_Development(this);
            });
        } else {
            // Fallback when no rule matches and development mode is off.
            ProjectSpecifics.switchToUISStart(dir, this, "going up");
        }
    }

    @Override
    public void switchToUIStateShoppingCart(final UIStates.UIDirection dir) {
        // Always builds a new cart state, whatever the history.
        UIStates.setGoing(dir, this, () -> {
            return new UIS_Shoppingcart<>(this);
        });
    }

    @Override
    public CWWorkspace getWorkspace() {
        // The workspace comes from the CWMWorkspace module of the module manager.
        return getCEWE().getModule(CWMWorkspace.class).getWorkspace();
    }

    @Override
    public AbsApplicationCewe getApplication() {
        return getActivity().getWDYApplication();
    }

    public CartManager getShoppingcart() {
        return getCEWE().getModule(CWMCart.class).getCartmanager();
    }

    @Override
    public boolean isDebug() {
        // Fixed to false whatever the build.
        return false;
    }

    /**
     * true opens the developer screen and false the start screen; both use the Backward direction.
     */
    public void changeModeDev(boolean status) {
        if (status) {
            UIStates.setGoing(UIStates.UIDirection.Backward, this, () -> {
                return new UIS_Development(this);
            });
        } else {
            ProjectSpecifics.switchToUISStart(UIStates.UIDirection.Backward, this, "change dev mode");
        }
    }

    @Override
    @Deprecated
    public CFWModuleManager getCEWE() {
        // Read through the application on every call; no reference is cached here.
        return getApplication().getCEWEModuleManager();
    }

    @Override
    public void restartModules() {
        getActivity().restartModules();
    }

    @Override
    public void resetApplication() {
        // The setup kind is set and local fingerprint and design resources are cleared first; the
        // application is reset next and the activity last.
        SetupProgress.setSetupKind(SetupProgress.SetupKind.CHANGED_PARTNER);
        new ManagementTools(this).removeAdjustFingerPrint();

        UtilDesignPreviews.clearDownloadableResources(this);

        getApplication().reset();

        getActivity().reset();
    }

    /**
     * Inner, non-static class, so each instance belongs to a UIController;
     * createActionbarConfigurator returns it.
     */
    public class CWActConfig extends CWActionbarConfigurator {

        /**
         * Replaces the action bar menu with the create-photobook menu and binds the suggestion
         * item to the callback. Returns this so calls can be chained.
         */
        public CWActionbarConfigurator showCreateSuggestion(final StandardActionbarConfigurator.OnMenuItemClicked onMenuItemClicked) {
            setActionbarMenu(R.menu.main_activity_actions_create_photobook);
            addAction(R.id.action_create_sugestion, onMenuItemClicked);
            return this;
        }
    }

    /**
     * Loads the class named package name plus ".BuildConfig" and reads a public static field by
     * name. For example, a field "DEBUG" is read from that class with field.get(null). A missing
     * class, a missing field or no access all print a stack trace and return null, so a field
     * whose value is null looks the same as a failure.
     */
    public static Object getBuildConfigValue(Context context, String fieldName) {
        try {
            Class<?> clazz = Class.forName(context.getPackageName() + ".BuildConfig");
            Field field = clazz.getField(fieldName);
            return field.get(null);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return null;
    }
}
