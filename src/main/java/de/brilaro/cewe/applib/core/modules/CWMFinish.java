/*
 * Finishes application start-up once the other modules exist. It customizes the resource factory
 * for the client's locale, starts loading the terms in the background and updates the key-account
 * name. It then rebuilds the cloud photo sources from the service API resources and re-registers
 * the online-asset and resource sources with the shared SourceManager. Finally it registers itself
 * as a service and hands the data-source pool and XTCI service to the application. It also decodes
 * the two partner logos on first request and caches them, each under its own lock.
 */
package de.brilaro.cewe.applib.core.modules;

import android.graphics.Bitmap;
import android.util.Log;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;

import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.CriticalModuleException;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.IApplicationCewe;
import de.brilaro.cewe.applib.core.dlc.DLCManagerFactory;
import de.brilaro.cewe.applib.core.sources.SourceAmazonCloudDrive;
import de.brilaro.cewe.applib.core.sources.SourceCWCloud;
import de.brilaro.cewe.applib.core.sources.SourceCWResources;
import de.brilaro.cewe.applib.core.sources.SourceDropbox;
import de.brilaro.cewe.applib.core.sources.SourceGooglePhotos;
import de.brilaro.cewe.applib.core.sources.SourceOnlineAssets;
import de.brilaro.cewe.applib.core.sources.SourcePicasa;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.info.TimedCacheTerms;
import de.brilaro.cewe.applib.core.utils.AuthCache;
import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.resources.ServiceProvider;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIClientData;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.cewe.xtci.model.ServiceApiResource;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.concurrent.ConditionalValue;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.ds.onlineassets.CWClient;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.Result;
import std.datasource.abstractions.dao.DTMimeType;
import std.services.ServiceContainer;
import std.services.Services;

public class CWMFinish extends CWModule {
    /**
     * Canonical class name, passed to the base class as this module's id.
     */
    public static final String ID =  CWMFinish.class.getCanonicalName();
    private ServiceContainer.DeclaredModule mRef;

    /**
     * Filled in cwModuleCreate with this package's resources module; both logo getters read the
     * resource factory through it.
     */
    private ConditionalValue<CWMResources> mResources = new ConditionalValue<>();

    /**
     * Decoded logos cached after the first successful load; null means not yet decoded (or last
     * attempt failed).
     */
    private Bitmap mMenubarPartnerLogo;
    private Bitmap mLandscapePartnerLogo;


    /**
     * Separate locks, so decoding one logo does not block a caller waiting for the other.
     */
    private Object mMenubarLogoLock = new Object();
    private Object mLsndscapeLogoLock = new Object();

    protected IApplicationCewe mApp;

    public CWMFinish(IApplicationCewe mApp, ModuleDependency... ms) {
        super(ID, ms);
        this.mApp = mApp;
    }

    @Override
    protected void cwModuleCreate(CWModuleManager moduleManager) throws CriticalModuleException {
        // Clearing the caches on every create makes a re-created module decode the logos again
        // from the current resource factory.
        mMenubarPartnerLogo = null;
        mLandscapePartnerLogo = null;


        XTCIClientData clientData = moduleManager.getModule(CWMXTCIService.class).getConfigurationAbstraction().getXTCIClientData();
        final UIController uiController = UIController.getInstance(mApp.getApplicationContext());
        de.brilaro.cewe.resources.module.CWMResources rModule = moduleManager.getModule(de.brilaro.cewe.resources.module.CWMResources.class);
        // Customizes the factory with a fixed version string, the resource id from getResId and
        // the XTCI client locale.
        rModule.getFactory().customize("3.4.0", getResId(moduleManager), clientData.getLocale());
        final XTCIService xtci = moduleManager.getModule(CWMXTCIService.class).getXTCI();

        moduleManager.getModule(CWMXTCIService.class).getReloadableResourceCache();
        mResources.set(moduleManager.getModule(CWMResources.class));
        // Terms loading is handed to Forked.fork instead of being run inline in this create step.
        Forked.fork(() -> TimedCacheTerms.loadOrFetchTerms(uiController, xtci));

        // The pooled connection is closed by try-with-resources; SQL and XTCI failures are only
        // logged, so module creation carries on with the old name.
        try (java.sql.Connection c = rModule.getFactory().getConnectionPool().getConnection()) {
            rModule.getFactory().getArticleProvider().updateName(c, xtci);
        } catch (SQLException | XTCIServiceException | XTCIException e) {
            Log.e(getClass().getSimpleName(), "Could not update keyaccount name and/or logos");
        }

        try {
            // Existing cloud sources are removed by id before new ones are added below, so running
            // create again does not leave stale instances registered next to fresh ones.
            SourceManager.get().removeSourceBySourceId("SourceCWCloud");
            SourceManager.get().removeSourceBySourceId("SourceDropbox");
            SourceManager.get().removeSourceBySourceId("SourcePicasa");
            SourceManager.get().removeSourceBySourceId("google");
            SourceManager.get().removeSourceBySourceId("SourceAmazonCloudDrive");
            List<ServiceApiResource> serviceApiResources = rModule.getFactory().getArticleProvider().getServiceApiResources();
            for (ServiceApiResource resource : serviceApiResources) {
                // Dispatches on service type; types other than the four handled here are skipped.
                // Each added source is limited to image MIME types.
                if (resource.getServiceType().equals("myphotos")) {


                    SourceCWCloud cwCloud = new SourceCWCloud(mApp.getApplicationContext(), resource);
                    cwCloud.setFilterMimeType(DTMimeType.MimeType.Filter.is(DTMimeType.MimeType.Image));



                    SourceManager.get().addSource(cwCloud);
                    CWMConfiguration configuration = moduleManager.getModule(CWMConfiguration.class);
                    // The API URL override must be set before getCMPApi sets up the API on the
                    // next line.
                    API.apiURLOverride = configuration.getPhotoworldConfiguration().getCmpApiUrlOverride();
                    // called for its side effect of setting up the API; the result is not needed
                    SourceCWCloud.getCMPApi(mApp.getApplicationContext());
                    // Checks online state, with a supplier that builds the auth cache and false as
                    // the second argument.
                    cwCloud.isOnline(() -> AuthCache.createAuthCache(mApp.getApplicationContext()), false);



                } else if (resource.getServiceType().equals("dropbox")) {
                    ISourceManager.ISource dropbox = new SourceDropbox(mApp.getApplicationContext(), resource);
                    dropbox.setFilterMimeType(DTMimeType.MimeType.Filter.is(DTMimeType.MimeType.Image));


                    SourceManager.get().addSource(dropbox);
                } else if (resource.getServiceType().equals("picasa")) {
                    ISourceManager.ISource google = new SourcePicasa(mApp.getApplicationContext(), resource);
                    google.setFilterMimeType(DTMimeType.MimeType.Filter.is(DTMimeType.MimeType.Image));
                    SourceManager.get().addSource(google);
                    // A "picasa" resource registers two sources from the same resource: Picasa and
                    // Google Photos.
                    google = new SourceGooglePhotos(mApp.getApplicationContext(), resource);
                    google.setFilterMimeType(DTMimeType.MimeType.Filter.is(DTMimeType.MimeType.Image));
                    SourceManager.get().addSource(google);
                } else if (resource.getServiceType().equals("amazon")) {
                    ISourceManager.ISource amazon = new SourceAmazonCloudDrive(mApp.getApplicationContext(), resource, false);
                    amazon.setFilterMimeType(DTMimeType.MimeType.Filter.is(DTMimeType.MimeType.Image));
                    SourceManager.get().addSource(amazon);
                }
            }
        } catch (Exception e) {
            de.brilaro.core.log.Log.e(getClass(), e);
            //this is not necessarily fatal
        }

        // Outside the try block, so a failure from here on aborts cwModuleCreate.
        SourceManager.get().removeSourceBySourceId("SourceOnlineAssets");
        CWClient client = DLCManagerFactory.createCWClient(mApp.getApplicationContext());
        ISourceManager.ISource onlineAssets = new SourceOnlineAssets(client);
        ((SourceOnlineAssets) onlineAssets).setProductType("x");
        ((SourceOnlineAssets) onlineAssets).setCategoryId("x");
        SourceManager.get().addSource(onlineAssets);

        ISourceManager.ISource aSource = new SourceCWResources(rModule.getFactory());
        SourceManager.get().addSource(aSource);

        // Elapsed time in milliseconds converted to seconds, e.g. 2500 becomes 2.5.
        float dur = mApp.getElapsedTime() / 1000f;
        LoggerFactory.getLogger(getClass()).info("Good job, the CWModulmanager completed in {}s", dur);


        // The registration handle is kept so reset and cwModuleDestroy can remove it.
        mRef = Services.provide((AbsApplicationCewe) mApp, this);
        mRef.start();
        // Published only after all sources above are registered, so the pool handed over contains
        // them.
        AbsApplicationCewe.setDatasourcePool(mApp.getApplicationContext(), SourceManager.get().getDataSourcePool());
        AbsApplicationCewe.setXtciService(mApp.getApplicationContext(), xtci);
    }

    @Override
    public void reset(CWModuleManager moduleManager) {
        super.reset(moduleManager);
        // mRef is only set at the end of cwModuleCreate, so it is null if reset runs before create
        // has completed.
        if (mRef != null) {
            mRef.remove();
        }

    }

    /**
     * Decodes the menubar logo on first call and caches it under the lock. On any failure it
     * returns a fresh 1x1 ARGB_8888 bitmap without caching it, so the next call tries again. If an
     * interrupt appears in the failure's trace, it is rethrown as InterruptedException instead.
     */
    public Bitmap getMenubarPartnerLogo() throws InterruptedException {
        synchronized (mMenubarLogoLock) {
            if (mMenubarPartnerLogo == null) {
                try {
                    Result<IBitmap, DecErr> res = UtilBitmap.decodeBitmap(AndroidGraphics.getInstance(), mResources.get().getFactory().getResources(), mResources.get().getFactory().getServiceProvider().getKeyaccountLogo(ServiceProvider.LogoType.Menubar), Scale.none());
                    // Turns a decode error into an exception, which the catch below handles.
                    res.assertOk();
                    mMenubarPartnerLogo = (AndroidBitmap.createAndroidBitmap(res.get())).unwrap();

                } catch (Throwable e) {
                    if (Interrupt.traceContainsInterrupt(e)) {
                        throw new InterruptedException();
                    }
                    LoggerFactory.getLogger(getClass()).warn("failed to load menubar bitmap", e);
                    return Bitmap.createBitmap(1,1, Bitmap.Config.ARGB_8888);
                }
            }
            return mMenubarPartnerLogo;
        }
    }

    /**
     * Works like getMenubarPartnerLogo, but for the landscape logo and with its own lock and cache
     * field.
     */
    public Bitmap getLandscapePartnerLogo() throws InterruptedException {
        synchronized (mLsndscapeLogoLock) {
            if (mLandscapePartnerLogo == null) {
                try {
                    Result<IBitmap, DecErr> res = UtilBitmap.decodeBitmap(AndroidGraphics.getInstance(), mResources.get().getFactory().getResources(), mResources.get().getFactory().getServiceProvider().getKeyaccountLogo(ServiceProvider.LogoType.Landscape), Scale.none());
                    res.assertOk();
                    mLandscapePartnerLogo = (AndroidBitmap.createAndroidBitmap(res.get())).unwrap();

                } catch (Throwable e) {
                    if (Interrupt.traceContainsInterrupt(e)) {
                        throw new InterruptedException();
                    }
                    LoggerFactory.getLogger(getClass()).warn("failed to load menubar bitmap", e);
                    return Bitmap.createBitmap(1,1, Bitmap.Config.ARGB_8888);
                }
            }
            return mLandscapePartnerLogo;
        }
    }

    /**
     * Takes the customization id, except that "multicustomer" maps to "mps"; e.g. "multicustomer"
     * gives "mps", while any other id is returned unchanged.
     */
    private String getResId(CWModuleManager moduleManager) {
        CWMCustomization customization = moduleManager.getModule(CWMCustomization.class);
        String id = customization.getCustomization().getId();
        if ("multicustomer".equals(id)) {
            return "mps";
        }
        return id;
    }


    @Deprecated
    private boolean isSPENKeyaccount(XTCIClientData clientData) {
        return true;
    }

    @Override
    protected void cwModuleDestroy(CWModuleManager moduleManager) {
        mRef.remove();
    }
}
