/*
 * Application class that builds the ordered module list for the module manager, describes the
 * build, and sets up the MAIC event switch. configureCEWE creates each module and links it to the
 * modules it waits on through ModuleDependency objects keyed by module ID. The XTCI module is an
 * anonymous subclass that registers itself as a service and hands itself to the resources article
 * provider. onCreate installs management-console entries and then calls setupMaic, which copies
 * the MAIC flag from the configuration module once that module runs and installs a console toggle
 * for it. The MaicService instance is stored through setMaicService and read back through
 * getMaicService.
 */
package de.brilaro.cewe.cewefotowelt;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.Toast;

import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.applib.calendar.ui.task.assistent.UIS_AssistentStyleCAL;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.IApplicationCewe;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMCache;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.modules.CWMFinish;
import de.brilaro.cewe.applib.core.modules.CWMFonts;
import de.brilaro.cewe.applib.core.modules.CWMFulfillment;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.modules.CWMSetup;
import de.brilaro.cewe.applib.core.modules.CWMWorkspace;
import de.brilaro.cewe.applib.core.modules.ServiceCacheObserver;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.developercfg.ViewManagementConsole;
import de.brilaro.cewe.applib.core.utils.push.PushNotificationManager;
import de.brilaro.cewe.applib_book.MaicApplication;
import de.brilaro.cewe.applib_book.maic.model.MaicService;
import de.brilaro.cewe.applib_book.utils.UtilPhotobook;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards.DesignTests;
import de.brilaro.cewe.resources.Version;
import de.brilaro.cewe.resources.module.CWMResourcesUpdateXTCIData;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.enums.ShippingGroup;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.concurrent.ConditionalValue;
import de.brilaro.core.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.slf4j.LoggerFactory;

import std.annotations.NotInMain;
import std.services.ServiceContainer;
import std.services.ServiceDSL;
import std.services.Services;

public class ApplicationCeweFotowelt extends AbsApplicationCewe implements IApplicationCewe, MaicApplication {
    /**
     * Holder shared by setMaicService, which stores the service, and getMaicService, which reads
     * it; its get can throw InterruptedException, which getMaicService passes on to the caller.
     */
    ConditionalValue<MaicService> mMaicService = new ConditionalValue<>();


    /**
     * Builds the analytics module from the same configuration file as CWMConfiguration and from
     * GlobalConfig.BUILD; configureCEWE calls this first, so analytics heads the module list.
     */
    @Override
    protected CWMAnalytics createAnalytics(ServiceCacheObserver serviceCacheObserver) {
        final File configurationFile = getConfigurationFile();
        return new CWMAnalytics(serviceCacheObserver, GlobalConfig.BUILD, this, configurationFile);

    }

    /**
     * Returns the modules in the order they are added; the ModuleDependency arguments name the IDs
     * each module depends on. The resources dependency always uses the ID from
     * de.brilaro.cewe.resources.module.CWMResources, not from the imported applib CWMResources.
     */
    @Override
    protected List<CWModule> configureCEWE(ServiceCacheObserver serviceCacheObserver) {
        final File configurationFile = getConfigurationFile();
        List<CWModule> modules = new ArrayList<CWModule>();
        modules.add(createAnalytics(serviceCacheObserver));
        modules.add(new CWMConfiguration(this, configurationFile));
        modules.add(new CWMCache(serviceCacheObserver, new ModuleDependency<>(CWMConfiguration.ID)));
        // The resource database is described by the zip name, database file name, MD5, size and
        // compressed size, all read from Version.
        modules.add(new CWMResources(this,
                new de.brilaro.cewe.resources.module.CWMResources.ResourceDatabase(Version.getZipFilename(),
                        Version.getDatabaseFilename(),
                        Version.getDatabaseMD5(),
                        Version.getDatabaseSize(),
                        Version.getDatabaseCompressedSize()), null));

        modules.add(new CWMCustomization(getApplicationContext(),
                new ModuleDependency<>(de.brilaro.cewe.resources.module.CWMResources.ID),
                new ModuleDependency<>(CWMAnalytics.ID)));
        modules.add(new CWMFonts(this, new ModuleDependency<>(de.brilaro.cewe.resources.module.CWMResources.ID)));
        modules.add(new CWMSetup(this,ShippingGroup.PHOTOBOOK.getId(), new ModuleDependency<>(CWMConfiguration.ID), new ModuleDependency<>(CWMCustomization.ID)));
        // The cart gets the workspace class and ID directly rather than a ModuleDependency,
        // although the workspace module is only added further down.
        modules.add(new CWMCart(this, CWMWorkspace.class, CWMWorkspace.ID));
        // Anonymous XTCI module that waits for setup and resources and, besides its normal work,
        // exports itself as an application service for as long as it is created.
        modules.add(new CWMXTCIService(getReloadableResourceCache(), new ModuleDependency<>(CWMSetup.ID), new ModuleDependency<>(de.brilaro.cewe.resources.module.CWMResources.ID)) {


            // Handle of this module's service registration; create, reset and destroy each remove
            // and null it, so the module holds at most one registration at a time.
            ServiceContainer.DeclaredModule mService = null;

            @Override
            protected void cwModuleCreate(CWModuleManager cwModuleManager) {
                // The finally block makes the article provider receive this XTCI module even when
                // the parent create or the service registration throws.
                try {
                    super.cwModuleCreate(cwModuleManager);
                    // Drops a registration left from an earlier create before providing a new one,
                    // so repeated creates do not stack registrations.
                    if (mService != null) {
                        mService.remove();
                        mService = null;
                    }
                    // register this module itself as a service of the application
                    mService = Services.provide(ApplicationCeweFotowelt.this, this);
                    mService.start();
                } finally {
                    cwModuleManager.getModule(de.brilaro.cewe.resources.module.CWMResources.class).getFactory().getArticleProvider().setXTCI(this);
                }
            }

            // After the parent reset the service registration is withdrawn; it comes back only
            // with the next cwModuleCreate.
            @Override
            public void reset(CWModuleManager manager) {
                super.reset(manager);
                if (mService != null) {
                    mService.remove();
                    mService = null;
                }
            }

            @Override
            public void onModuleDestroy(CWModuleManager cwModuleManager) {
                super.onModuleDestroy(cwModuleManager);
                if (mService != null) {
                    mService.remove();
                    mService = null;
                }
            }

            @Override
            public XTCIService getXTCI() {
                return super.getXTCI();
            }

            // Reads the push token through the UIController context; returns null when there is no
            // controller, when the lookup fails with ExecutionException (logged), or when the
            // thread is interrupted.
            @NotInMain
            @Override
            public String getInitialPushToken() {
                UIController controller = UIController.getInstance(ApplicationCeweFotowelt.this);
                if (controller != null) {
                    try {
                        return PushNotificationManager.getPushToken(controller.getContext());
                    } catch (ExecutionException e) {
                        LoggerFactory.getLogger(PushNotificationManager.class)
                                .error("failed to init xtci service push token on first try", e);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag so callers further up can still see the
                        // interruption after null is returned.
                        Thread.currentThread().interrupt();
                    }
                }
                return null;
            }
        });
        // The workspace waits for resources, customization and the XTCI service, so it starts only
        // after the anonymous module above.
        modules.add(new CWMWorkspace(this, new ModuleDependency<>(de.brilaro.cewe.resources.module.CWMResources.ID), new ModuleDependency<>(CWMCustomization.ID), new ModuleDependency<>(CWMXTCIService.ID)));

        modules.add(new CWMResourcesUpdateXTCIData());
        modules.add(new CWMFulfillment(this));
        // Finish depends on fonts, cart and fulfillment and is the last module in the list.
        modules.add(new CWMFinish(this, new ModuleDependency<CWMFonts>(CWMFonts.ID), new ModuleDependency<CWMCart>(CWMCart.ID), new ModuleDependency<CWMFulfillment>(CWMFulfillment.ID)));
        return modules;
    }


    /**
     * Copies the BuildConfig constants into a JSON object; note that the "repoversion" and
     * "shortrepoversion" keys carry the REPOREVISION and SHORTREPOREVISION values.
     */
    @Override
    protected JSONObject describeBuildConfig() {
        JSONObject buildConfig = new JSONObject();
        buildConfig.put("debug", BuildConfig.DEBUG);
        buildConfig.put("application_id", BuildConfig.APPLICATION_ID);
        buildConfig.put("build_type", BuildConfig.BUILD_TYPE);
        buildConfig.put("flavor", BuildConfig.FLAVOR);
        buildConfig.put("version_code", BuildConfig.VERSION_CODE);
        buildConfig.put("version_name", BuildConfig.VERSION_NAME);
        buildConfig.put("appstore", BuildConfig.APPSTORE);
        buildConfig.put("branch", BuildConfig.BRANCH);
        buildConfig.put("build_date", BuildConfig.BUILDDATE);
        buildConfig.put("build_repoid", BuildConfig.BUILDREPOID);
        buildConfig.put("host", BuildConfig.HOST);
        buildConfig.put("projects_folder", BuildConfig.PROJECTS_FOLDER);
        buildConfig.put("repoversion", BuildConfig.REPOREVISION);
        buildConfig.put("shortrepoversion", BuildConfig.SHORTREPOREVISION);
        return buildConfig;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public String getCEWEVersionName() {
        return GlobalConfig.getCEWE_VERSION_NAME();
    }

    @Override
    protected int getBlobStoreVersion() {
        return GlobalConfig.BLOB_STORE_VERSION;
    }

    @Override
    public String getBuildFlavor() {
        return BuildConfig.FLAVOR;
    }

    @Override
    public String getBuildPackageName() {
        return BuildConfig.APPLICATION_ID;
    }

    @Override
    public String getBuildAppstore() {
        return BuildConfig.APPSTORE;
    }

    @Override
    public int getAppNameResource() {
        return R.string.app_name;
    }


    /**
     * The base setup runs first, then console entries and cheat codes are registered, and
     * setupMaic runs last.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        UtilPhotobook.setupManagementConsole();
        UIS_AssistentStyleCAL.setupManagementConsole();
        DesignTests.initCheatCodes();
        setupMaic();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }


    /**
     * Checks the MAIC flag before reading the holder, so a disabled MAIC fails at once with
     * IllegalStateException instead of reaching the wait.
     */
    @Override
    public synchronized MaicService getMaicService() throws InterruptedException {
        if (!MaicService.isMaicEnabled(this)) {
            throw new IllegalStateException("maic service not enabled");
        }
        return mMaicService.get();
    }

    @Override
    public void setMaicService(MaicService service) {
        mMaicService.set(service);
    }

    /**
     * Has two parts: a one-shot callback that syncs the MAIC flag from configuration once
     * CWMConfiguration is running, and a static console toggle installed right away.
     */
    @SuppressLint("MissingPermission")
    public synchronized void setupMaic() {
        Services.runOnce(this,
          ServiceDSL.ifExport(
            CWMConfiguration.class,
            ServiceContainer.ServiceStatus.Running),
          () -> {
              CWMConfiguration config = getCEWEModuleManager().getModule(CWMConfiguration.class);
              MaicService.setMaicEnabled(this, config.getPhotoworldConfiguration().isMAICEventsEnabled());
          });

        // Console toggle: flips the photoworld MAIC flag, pushes the new value to MaicService, and
        // shows a short toast with the resulting state.
        ViewManagementConsole.sToggleMaicEvents = (controller) -> {
            CWMConfiguration.CWCConfigPhotoworld cfg = controller
              .getCEWE()
              .getModule(CWMConfiguration.class)
              .getPhotoworldConfiguration();
            cfg.setMAICEventsEnabled(!cfg.isMAICEventsEnabled());
            MaicService.setMaicEnabled(this, cfg.isMAICEventsEnabled());
            // The text is built from MaicService.isMaicEnabled, so the toast shows the state
            // MaicService reports after the update.
            String enableText = "MAIC events " + (MaicService.isMaicEnabled(this) ? "ON" : "OFF");
            Toast.makeText(UIController.getInstance(this).getActivity(), enableText, Toast.LENGTH_SHORT).show();
        };
    }
}
