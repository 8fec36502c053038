/*
 * Registers the startup flow of an activity as one-shot callbacks, each of which fires once a
 * named service is exported and running. Once the finish module runs, the workspace migration
 * check either publishes a WorkspaceMigrationDone service or queues the migration screen. A
 * separate chain waits for that service, then for the XTCI service, then for resource prefetching,
 * and finally either queues resource cleanup or signals compaction completion. Other callbacks
 * queue partner selection while setup is incomplete, load analytics filter rules, and forward
 * buffered activity resume and pause events to analytics. Push setup starts at once, without
 * waiting for any service.
 */
package de.brilaro.cewe.cewefotowelt;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;

import de.brilaro.android.core.app2.service.ServiceActivityEvents;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.analytics.AnalyticsOmniture;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.modules.CWMFinish;
import de.brilaro.cewe.applib.core.modules.CWMFonts;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.modules.CWMSetup;
import de.brilaro.cewe.applib.core.modules.CWMWorkspace;
import de.brilaro.cewe.applib.core.modules.ResourcesWizCompacter;
import de.brilaro.cewe.applib.core.modules.ServicePrefetchDLC;
import de.brilaro.cewe.applib.core.ui.task.UIS_CleanupCeweResources;
import de.brilaro.cewe.applib.core.ui.task.UtilCountrySelection;
import de.brilaro.cewe.applib.core.ui.task.appsetup.UIS_PartnerChoose;
import de.brilaro.cewe.applib.core.ui.task.appsetup.UIS_WorkspaceMigrate;
import de.brilaro.cewe.applib.core.utils.push.TradingPartnerPushConfig;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.provider.keyaccountgroupprovider.KeyaccountGroupProvider;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.core.concurrent.Forked;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.LoggerFactory;

import std.Lang;
import std.services.ServiceContainer;
import std.services.ServiceDSL;
import std.services.Services;

public class EventHandlerInitializer {

    /**
     * Only registers callbacks and starts push setup; the caller does not wait for any of the
     * callbacks to run.
     */
    public void init(AbsActivityCewe context) {
        Services.runOnce(context, ServiceDSL.ifExport(CWMFinish.class, ServiceContainer.ServiceStatus.Running),
                UIController.class,
                CWMFinish.class,
                (controller, finish) -> {
                    CWMSetup setupModule = controller.getCEWE().getModule(CWMSetup.class);
                    CWMWorkspace workspaceModule = controller.getCEWE().getModule(CWMWorkspace.class);
                    // The legacy layouts are checked in this order: MPS_2014 first, then MPS_2x.
                    List<CWWorkspace.LegacyWorkspace> legacyWorkspaces = new ArrayList<>();
                    legacyWorkspaces.add(CWWorkspace.LegacyWorkspace.MPS_2014);
                    legacyWorkspaces.add(CWWorkspace.LegacyWorkspace.MPS_2x);

                    // When there is no external storage the check is skipped and the stored
                    // migration flag alone decides below.
                    boolean needsImport = false;
                    final File externalStorage = Environment.getExternalStorageDirectory();
                    if (externalStorage != null) {
                        // Stops at the first legacy workspace that still needs importing; one is
                        // enough to keep the migration open.
                        for (CWWorkspace.LegacyWorkspace ws : legacyWorkspaces) {
                            if (workspaceModule.getWorkspace().doesWorkspaceNeedImport(ws, externalStorage)) {
                                needsImport = true;
                                break;
                            }
                        }

                        // nothing left to import: mark the migration as completed
                        if (!needsImport && !setupModule.getConfiguration().isWorkspaceMigrateComplete()) {
                            setupModule.getConfiguration().setWorkspaceMigrateComplete(true);
                            try {
                                // If the commit fails the error is only logged; the flag stays
                                // true in memory, so this run still counts the migration as
                                // complete.
                                setupModule.commit();
                            } catch (IOException e) {
                                Log.e(AbsActivityCewe.class.getSimpleName(), "Not able to commit config!");
                            }
                        }
                    }

                    // Publishing WorkspaceMigrationDone is what releases the cleanup chain
                    // registered further down; otherwise the migration screen is queued.
                    if (setupModule.getConfiguration().isWorkspaceMigrateComplete()) {
                        Services.provide(controller, new UIS_WorkspaceMigrate.WorkspaceMigrationDone()).start();
                    } else {
                        controller.setGoingForward(() -> new UIS_WorkspaceMigrate(controller, setupModule, workspaceModule.getWorkspace(), legacyWorkspaces));
                    }
                }
        );

        // Nested wait: analytics must run, then customization; the Omniture filter rules are then
        // handed to Forked.fork with the customization configuration.
        Services.runOnce(context, ServiceDSL.ifExport(AbsAnalyticsCewe.class, ServiceContainer.ServiceStatus.Running), () -> {
            Services.runOnce(context, ServiceDSL.ifExport(CWMCustomization.class, ServiceContainer.ServiceStatus.Running),
                    CWMCustomization.class, (customization) -> {
                        Forked.fork(() -> AnalyticsOmniture.FilterRuleFile.manageOmnitureRules(context.getApplicationContext(), customization.getConfiguration()));
                    });
        });

        // Four waits in a row: finish, then WorkspaceMigrationDone, then the XTCI service, then
        // PrefetchingDone, and only the innermost step acts.
        Services.runOnce(context, ServiceDSL.ifExport(CWMFinish.class, ServiceContainer.ServiceStatus.Running), CWMFinish.class, finish -> {
            try {
                Services.runOnce(context,
                        ServiceDSL.ifExport(UIS_WorkspaceMigrate.WorkspaceMigrationDone.class, ServiceContainer.ServiceStatus.Running),
                        UIController.class, CWMConfiguration.class,
                        CWMFinish.class,
                        (controller, configuration, finishModule
                        ) -> Services.runOnce(context,
                                ServiceDSL.ifExport(CWMXTCIService.class, ServiceContainer.ServiceStatus.Running),
                                CWWorkspace.class, CWMFonts.class, CWMXTCIService.class, CWMResources.class,
                                (workspace, fonts, xtciService, resources) -> Services.runOnce(context,
                                        ServiceDSL.ifExport(ServicePrefetchDLC.PrefetchingDone.class, ServiceContainer.ServiceStatus.Running),
                                        () -> {
                                            // The cleanup screen is queued only if it has not
                                            // already run during this app start; otherwise
                                            // completion is signalled to the compacter straight
                                            // away.
                                            if (!UIS_CleanupCeweResources.hasAlreadyRunDuringAppStart()) {
                                                controller.setGoingForward(() -> new UIS_CleanupCeweResources(controller, workspace, resources));
                                            } else {
                                                ResourcesWizCompacter.signalCompletion(controller);

                                            }
                                        })));
            } catch (IllegalStateException e) {
                // The IllegalStateException from registering the callbacks is logged at info
                // level, as the activity may already have gone.
                LoggerFactory.getLogger(AbsActivityCewe.class).info("activity is already gone, which may be normal: ", e);
            }
        });

        // Once customization runs, builds a setup view over the configuration; if setup is not
        // complete, the partner and country selection screen is queued.
        Services.runOnce(context, ServiceDSL.ifExport(CWMCustomization.class, ServiceContainer.ServiceStatus.Running), UIController.class, CWMCustomization.class, CWMConfiguration.class, (controller, cust, config) -> {
            Lang.println("###### customization is done");

            CWMSetup.CWCSetup setup = new CWMSetup.CWCSetup(config.getConfiguration());
            if (!setup.isSetupComplete()) {
                //always open country selection, when setup was not done / complete yet

                Locale detectedLocale = UtilCountrySelection.getDefaultLocaleForPartnerSelection(controller, cust.getConfiguration().getKeyaccountGroup(), cust
                        .getCustomization().getDeactivatedCountries());
                KeyaccountGroupProvider.Entry keyaccountGroup =
                        UtilCountrySelection.getDefaultEntryForPartnerSelection(cust.getConfiguration().getKeyaccountGroup(), controller, detectedLocale);

                controller.setGoingForward(() ->
                        new UIS_PartnerChoose(controller, keyaccountGroup, cust.getConfiguration().getKeyaccountGroup(), cust.getCustomization()
                                .getDeactivatedCountries(), null));
            }
        });


        // Once analytics runs, registers a callback that forwards buffered activity resume and
        // pause events to the analytics module.
        Services.runOnce(context, ServiceDSL.ifExport(AbsAnalyticsCewe.class, ServiceContainer.ServiceStatus.Running),
                AbsAnalyticsCewe.class, ServiceActivityEvents.class, (analytics, itf) -> {
                    itf.register(new ServiceActivityEvents.AbsActivityEventCallback() {
                        @Override
                        public void onBufferedResume(Activity activity) {
                            analytics.eventActivityResume(activity);
                        }

                        @Override
                        public void onBufferedPause(Activity activity) {
                            analytics.eventActivityPause(activity);
                        }
                    });
                });

        // Runs directly, not behind any service condition, so push setup starts during init
        // itself.
        TradingPartnerPushConfig.initPush(context);
    }



}
