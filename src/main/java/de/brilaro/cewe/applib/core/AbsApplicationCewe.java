/*
 * Android application base that, during onCreate, sets up logging, compression, native tracing,
 * feature flags, graphics and HTTP defaults, then declares service-container modules for the VFS
 * pool, UI properties, crash handling, cache observation and the module manager. Most accessors
 * block on ConditionalValue or TriggerValue holders until some other code sets them, or wait
 * through CWModuleWaiter until a module finishes init in the CWModuleManager that
 * ModuleInitializer obtains from the service container. Static helpers reach the shared instance
 * through the Context's application context and fall back to the static instance field. Crash
 * reports gather files through the inner DataCollector classes. Order matters in onCreate: it
 * blocks until the background init signals before initModules runs, and the module manager's
 * export is annotated to follow the DataSourcePool export.
 */
package de.brilaro.cewe.applib.core;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.libraries.places.api.Places;
import com.brilaro.wdg.FeaturesWDG;
import com.brilaro.wdg.MemoryManager;
import com.brilaro.wdg.RuntimeContext;
import com.brilaro.wdg.ffmpeg.MediaFileFactory;
import com.brilaro.wdg.internal.Native;
import com.brilaro.wiz.compression.Snappy;

import de.brilaro.android.core.app2.FeaturesWDYApp;
import de.brilaro.android.core.app2.WDYApplication;
import de.brilaro.android.core.app2.collector.CollectorAndroid;
import de.brilaro.android.core.app2.service.ServiceAndroidCrashHandler;
import de.brilaro.android.core.app2.service.ServiceAndroidCrashUI;
import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.lifecycle.UIController;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.android.views.dialogs.DefaultDialogBuilderArray;
import de.brilaro.c.Tracer;
import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.CriticalModuleException;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.modules.CWMSetup;
import de.brilaro.cewe.applib.core.modules.CWMWorkspace;
import de.brilaro.cewe.applib.core.modules.ServiceCacheObserver;
import de.brilaro.cewe.applib.core.ui.task.developercfg.NativeCrashChecker;
import de.brilaro.cewe.applib.core.ui.task.fulfillment.UnconfirmedOrdersToken;
import de.brilaro.cewe.applib.core.utils.AndroidVideoRecoderFactory;
import de.brilaro.cewe.applib.core.utils.MFont;
import de.brilaro.cewe.applib.core.utils.push.TradingPartnerPushConfig;
import de.brilaro.cewe.project.CWProjectIndex;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.address_layouts.xml.AddressFieldMappings;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.core.app.AbsModuleManager;
import de.brilaro.core.app.IModule;
import de.brilaro.core.collections.TypedMap;
import de.brilaro.core.concurrent.ConditionalValue;
import de.brilaro.core.concurrent.ExceptionCallback;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.SimpleCondition;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.concurrent.TriggerValue;
import de.brilaro.core.concurrent.executors.ForkedExecutorService;
import de.brilaro.core.io.UtilIO;
import de.brilaro.core.io.files.Filesystem;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.lang.InterruptedRuntimeException;
import de.brilaro.core.net.HTTPClient;
import de.brilaro.ds.mediastore.MediaStoreStaticInit;
import de.brilaro.ds.picasa.DataSourcePicasa;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.projectmanager.Workspaces;
import de.brilaro.slf4jandroidlogback.Logback;
import de.brilaro.wdg.android.AndroidGraphics;
import de.brilaro.wdg.android.AndroidMemoryInterceptor;
import de.brilaro.wdg.android.AndroidRuntimeContext;
import de.brilaro.wdg.android.BitmapPoolFactory;
import de.brilaro.xml.serializer.reflection.XMLHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.slf4j.LoggerFactory;

import std.Features;
import std.FeaturesLang;
import std.Procedure;
import std.annotations.NotInMain;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;
import std.services.ServiceContainer;
import std.services.ServiceDSL;
import std.services.Services;
import std.services.collectors.CollectorSystem;
import std.services.services.ServiceCrashDataCollector;
import std.services.services.ServiceCrashHandler;

/**
 * Base class using {@link AppLibSpecificsFactory#getAppSpecifics()}
 */
public abstract class AbsApplicationCewe extends WDYApplication implements IApplicationCewe {

    /**
     * Single-thread executor created in onCreate; onModule queues its waits here, so they run one
     * after another and a wait blocked on the module manager delays every later one.
     */
    protected ExecutorService mModuleExec;

    static {
        // Runs once at class load, before any instance exists, so these settings apply to
        // everything created later.
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "TRACE");

        DialogBuilderFactory.getInstance().setDialogBuilderArray(DefaultDialogBuilderArray.class);
        // Installed before Exec.init() is called; every Exec-created service becomes a
        // ForkedExecutorService.
        Exec.setExecutorServiceFactory(new Exec.ExecutorServiceFactory() {
            @Override
            public ExecutorService create(int i, int i1, int i2, TimeUnit timeUnit, BlockingQueue<Runnable> blockingQueue, ThreadFactory threadFactory) {
                // Only the second argument is used as the thread count; core size, keep-alive,
                // queue and thread factory are ignored. Threads join a group named after Exec
                // under the topmost thread group.
                return new ForkedExecutorService(i1, new ThreadGroup(ThreadUtils.getUppermostThreadGroup(), Exec.class.getName()));
            }
        });
        Exec.init();
    }



    /**
     * Feature flags local to this app; isActive asks the global Features registry for the current
     * state.
     */
    public enum FeaturesCEWE implements Features.Feature {

                /**
                 * Switched off during onCreate's background init.
                 */
                ShowProjectFSCHK;

        @Override
        public boolean isActive() {
            return Features.isActive(this);
        }

    }

    /**
     * Signaled in the finally block of onCreate's forked init, so onCreate stops waiting even when
     * a step there throws.
     */
    private SimpleCondition mMiscStuffInited = new SimpleCondition();
    /**
     * Filled in onCreate by a background task; getUIProperties and the UIProperties export block
     * on it.
     */
    Future<UIProperties> mUiProperties;
    /**
     * Assigned by the DataSourcePool export declared in initModules; null until that export has
     * run.
     */
    private DataSourcePool mVFSPool;

    /**
     * Start point for getElapsedTime; set near the end of onCreate and again by reset.
     */
    private long mStartElapsedTime;

    /**
     * Four-thread pool for the module manager, assigned in onCreate only after initModules has
     * declared the export that reads it.
     */
    private ExecutorService mExec;
    private CFWModuleManager mCeweModuleManager;
    /**
     * Obtains one module through the service container and caches it. The first caller starts
     * setup, and concurrent callers wait on setupRunning until the declared module's code stores
     * the value and notifies.
     */
    protected static class ModuleInitializer<T>{
        ConditionalValue<T> module = new ConditionalValue<>();
        AtomicBoolean setupRunning = new AtomicBoolean();
        AbsApplicationCewe app;
        Class<T> moduleClass;
        public ModuleInitializer(final AbsApplicationCewe ctx, final Class<T> clazz) {
            this.app = ctx;
            this.moduleClass = clazz;
        }

        /**
         * Example with threads A and B: A finds nothing cached and sets setupRunning; B waits in
         * the loop. Once the code block stores the module and clears the flag, A's recursive call
         * and B both return the cached value.
         */
        T get() throws InterruptedException {
            synchronized (setupRunning) {
                while (setupRunning.get()) {
                    setupRunning.wait();
                }
                synchronized (module) {
                    if (module.isSet()) {
                        return module.get();
                    }
                }
                setupRunning.set(true);

            }
            // Runs outside the synchronized block, so setupRunning's monitor isn't held while the
            // container starts and declares modules.
            app.getServiceContainer().start(moduleClass);
            app.getServiceContainer().declare(new ServiceDSL.Module() {
                ServiceDSL.require<T> require = new ServiceDSL.DeclRequire<T>(moduleClass);
                Executor ri = Exec.inBackground();

                // Stores the required module before clearing the flag, so woken waiters always
                // find module set.
                ServiceDSL.run code = ()->{
                    module.set(require.require());
                  synchronized (setupRunning){
                      setupRunning.set(false);
                      setupRunning.notifyAll();
                  }
                };
            }).start();
            // Recursive call that waits for the flag to clear and then returns the value the code
            // block stored.
            return get();
        }
    }

    /**
     * Blocking; must run off the main thread. The first caller signals mAnalyticsSetup under its
     * lock and declares MAnalyticsInit, so the init module is declared only once while the signal
     * stays set. All callers then block until mAnalytics has a value.
     */
    @NotInMain
    public AbsAnalyticsCewe getAnalytics() throws InterruptedException {
        synchronized (mAnalyticsSetup){
            if (!mAnalyticsSetup.isSignaled()){
                mAnalyticsSetup.signal();
                getServiceContainer().declare(new MAnalyticsInit()).start();
            }
        }
        return mAnalytics.get();
    }

    /**
     * Adds the native trace file written by Tracer to the crash report, then deletes the native
     * crash checker file. Any failure is written into the report as a stack trace.
     */
    private class CollectorSignals implements ServiceCrashDataCollector.DataCollector {
        @Override
        public void collect(ServiceCrashDataCollector.CollectorContext collectorContext) {
            collectorContext.write("signal.log", new Procedure<OutputStream>() {

                @Override
                public void apply(@NotNull OutputStream outputStream) {
                    try {
                        File file = new File(getFilesDir(), "signal.log");
                        if (file.exists()) {
                            UtilIO.transfer(new FileInputStream(file), outputStream);
                        }
                        NativeCrashChecker.deleteCheckerFile(AbsApplicationCewe.this);
                    } catch (Exception e) {
                        // Closing this PrintStream also closes the report's output stream.
                        try (PrintStream ps = new PrintStream(outputStream)) {
                            e.printStackTrace(ps);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Imports up to two zipped project exports that sit beside the projects folder. A missing file
     * is skipped, so zero, one or both end up in the report.
     */
    private class CollectorExportedProjects implements ServiceCrashDataCollector.DataCollector {
        private File mProjectFolder;

        public CollectorExportedProjects(File projectFolder) {
            mProjectFolder = projectFolder;
        }

        @Override
        public void collect(ServiceCrashDataCollector.CollectorContext collectorContext) {
            File part0 = new File(mProjectFolder.getParentFile(), "cewe_crash_log_projects0.zip");
            if (part0.exists()) {
                collectorContext.importFile("cewe_crash_log_projects0.zip", part0, true);
            }

            File part1 = new File(mProjectFolder.getParentFile(), "cewe_crash_log_projects1.zip");
            if (part1.exists()) {
                collectorContext.importFile("cewe_crash_log_projects1.zip", part1, true);
            }
        }
    }

    /**
     * Imports the same cewe.cfg that getConfigurationFile points to.
     */
    private class CollectorCeweConfig implements ServiceCrashDataCollector.DataCollector {
        @Override
        public void collect(ServiceCrashDataCollector.CollectorContext collectorContext) {
            collectorContext.importFile("cewe.cfg", getConfigurationFile(), false);
        }
    }

    /**
     * Runs logcat with -d, which dumps the current log and exits, so the copy ends once the dump
     * is read.
     */
    private class CollectorLogcat implements ServiceCrashDataCollector.DataCollector {
        @Override
        public void collect(ServiceCrashDataCollector.CollectorContext collectorContext) {
            collectorContext.write("logcat.log", new Procedure<OutputStream>() {

                @Override
                public void apply(@NotNull OutputStream outputStream) {
                    try {
                        Process logcat = Runtime.getRuntime().exec(new String[]{"/system/bin/logcat", "-d"});
                        UtilIO.transfer(logcat.getInputStream(), outputStream);
                    } catch (Exception e) {
                        try (PrintStream ps = new PrintStream(outputStream)) {
                            e.printStackTrace(ps);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * A data collector to provide information about how the app is configured at the moment.
     */
    private class CollectorBuildConfig implements ServiceCrashDataCollector.DataCollector {
        @Override
        public void collect(ServiceCrashDataCollector.CollectorContext collectorContext) {
           // The JSON comes from the subclass's describeBuildConfig.
           collectorContext.write("buildConfig.json",describeBuildConfig());
        }
    }

    protected abstract JSONObject describeBuildConfig();

    /**
     * Wraps interruption in an unchecked exception for callers that can't declare
     * InterruptedException.
     */
    @Deprecated()
    public static CWResourcesFactory getCeweResourcesInMain(final Context ctx){
        try {
            return getInstance(ctx).getCeweResources();
        } catch (InterruptedException e) {
            throw new InterruptedRuntimeException(e);
        }
    }

    public static CWResourcesFactory getCeweResources(final Context ctx) throws InterruptedException {
        return getInstance(ctx).getCeweResources();
    }
    /**
     * Depends on mCeweModuleManager, which stays null until the module manager export has run.
     */
    public CWResourcesFactory getCeweResources() throws InterruptedException {
        CWMResources mResources = getCEWEModuleManager().getModule(CWMResources.class);
        return mResources.getFactory();
    }


    public static CWWorkspace getWorkspace(Context context) {
        return getInstance(context).getWorkspace();
    }

    /**
     * Goes through the module manager like getCeweResources, so the same precondition holds.
     */
    public CWWorkspace getWorkspace() {
        CWMWorkspace mWorkspace = getCEWEModuleManager().getModule(CWMWorkspace.class);
        return mWorkspace.getWorkspace();
    }

    public CFWModuleManager getCEWEModuleManager() {
        return mCeweModuleManager;
    }

    protected abstract List<CWModule> configureCEWE(ServiceCacheObserver cacheObserver);

    public abstract String getBuildPackageName();

    public abstract String getBuildFlavor();

    public abstract String getBuildAppstore();

    public abstract String getCEWEVersionName();

    public abstract int getAppNameResource();

    /**
     * Version of the blob store. If the marker file for this version is missing, legacy cache
     * folders are removed on start.
     */
    protected abstract int getBlobStoreVersion();

    /**
     * Creates the analytics module.
     *
     * @param cacheObserver the cache observer service
     * @return the analytics module
     */
    protected abstract CWMAnalytics createAnalytics(ServiceCacheObserver cacheObserver);

    /**
     * Same file that CollectorCeweConfig adds to crash reports.
     */
    public File getConfigurationFile() {
        return new File(getFilesDir(), "cewe.cfg");
    }

    public File getReloadableResourceCache() {
        return new File(getFilesDir(), "reloadable.cache");
    }

    public DataSourcePool getVFSPool() {
        return mVFSPool;
    }


    /**
     * Example: if onCreate set the start to 5000 ms and elapsed realtime is now 8000 ms, the
     * result is 3000. Before the start is set, the field is 0 and the raw elapsed realtime comes
     * back.
     */
    @Override
    public long getElapsedTime() {
        return SystemClock.elapsedRealtime() - mStartElapsedTime;
    }

    /**
     * Set by setAnalytics or by the runOnce hook in initModules; getAnalytics blocks on it.
     */
    ConditionalValue<AbsAnalyticsCewe> mAnalytics = new ConditionalValue<>();

    /**
     * Thread group for onCreate's forked background init.
     */
    protected ThreadGroup mThreads = new ThreadGroup(AbsAnalyticsCewe.class.getName());
    /**
     * Creates the analytics module in background, unless analytics have already been set.
     */
    class MAnalyticsInit extends ServiceDSL.Module {
        ServiceDSL.export<MAnalyticsInit> _export = () -> {
            ServiceCacheObserver observer = this.cacheObserverr.require();
            Forked.fork(()->{
                if (mAnalytics.isSet()) {
                    return;
                }
                try {
                    createAnalytics(observer).cwModuleCreate(null);
                } catch (CriticalModuleException e) {
                    throw new RuntimeException(e);
                }
            });
            return this;
        };


        /**
         * Filled in by the service container before the export runs.
         */
        ServiceDSL.require<ServiceCacheObserver> cacheObserverr;
    }
    /**
     * Guards the one-time declaration in getAnalytics; setAnalytics(null) resets it, so the next
     * getAnalytics declares init again.
     */
    SimpleCondition mAnalyticsSetup = new SimpleCondition();
    /**
     * Static, so a process submits the Logback setup only once, even if another instance runs
     * onCreate.
     */
    static Future<Logback> mLogback;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so getInstance's fallback works for code running during the rest of
        // onCreate.
        instance = this;
        registerXMLConverters();
        mModuleExec = Executors.newSingleThreadExecutor();
        if (mLogback == null) {
            // Setup runs in background; onCreate blocks on this future before providing Logback to
            // Services, and the UI properties task waits on it too.
            mLogback = GCD.submit("setupLogback", () -> Logback.setup(AbsApplicationCewe.this, "mps.log", 2).forwardPrintln());
        }
        // Plugs the project's Snappy codec into the compression layer. Any exception from the
        // codec is wrapped as IOException, so callers only handle that checked type.
        Snappy.setSnappy(new Snappy.CompDecomp() {
            @Override
            public byte[] uncompress(byte[] buffer, int offset, int size) throws IOException {
                try {
                    return de.brilaro.cewe.snappy.Snappy.decode2(buffer, offset, size);
                }catch (Exception e){
                    throw new IOException(e);
                }
            }
            @Override
            public int compress(byte[] uncompressed, int compI, int compS, byte[] buffer, int offset) throws IOException {
                try {
                    return de.brilaro.cewe.snappy.Snappy.encode1(uncompressed, compI, compS, buffer, offset);
                }catch (Exception e){
                    throw new IOException(e);
                }
            }
            @Override
            public int getMaxCompressedLength(int uncompressed) {
                return org.iq80.snappy.Snappy.maxCompressedLength(uncompressed);
            }
            @Override
            public int uncompress(byte[] buffer, int offset, int compressed, byte[] uncompressed, int endOffset) throws IOException {
                try {
                    return de.brilaro.cewe.snappy.Snappy.decode1(buffer, offset, compressed, uncompressed, endOffset);
                }catch (Exception e){
                    throw new IOException(e);
                }
            }

        });


        try {
            // Sends native traces to signal.log, the file CollectorSignals later copies into crash
            // reports. A failure is only logged and startup goes on without traces.
            Tracer.setup(new File(getFilesDir(), "signal.log"), 6, 7, 8, 11);
        } catch (Throwable e) {
            Log.e(getClass().getName(), "Could not setup tracer - no traces from this", e);
        }
        try {
            // Blocks the calling thread until Logback setup finishes; on failure the stack trace
            // is printed and Logback isn't provided.
            Services.provide(this, mLogback.get());
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        MediaStoreStaticInit.init();

        // Background init on mThreads; onCreate waits for mMiscStuffInited before initModules, so
        // everything set here is in place before any module is declared.
        Forked.forkInto(mThreads, ()->{
            try {
                ViewImage2.setDefaultErrorHandlerAction(new ViewImage2ErrorHandlerAction(ViewImage2.getDefaultErrorHandlingAction()));
                BitmapPoolFactory.disablePooling();
                Native.ensure();
                CWProjectIndex.getDefaultIndex("<init>");
                try {
                    // Any Throwable from this call is ignored.
                    Workspaces.fromDirectory(null);
                }catch (Throwable e){
                }
                DataSourcePicasa ds = new DataSourcePicasa();

                UnconfirmedOrdersToken.setDataDirectory(getFilesDir());

                // 30 * 1000 gives 30000 ms, used for both timeout values on both HTTP helpers.
                HTTPRequestBuilder.setDefaultTimeouts(30 * 1000L, 30 * 1000L);
                HTTPRequestBuilder.setForceTimeoutDefault(true);
                HTTPClient.setDefaultTimeouts(30 * 1000, 30 * 1000);


                //======================  FEATURE FLAGS =================================================
                Features.setActive(FeaturesLang.SyncAnnotations, true);
                // Feature flags are set before initModules runs, because onCreate waits for this
                // task.
                Features.setActive(FeaturesLang.Debug, true);
                Features.setActive(ServiceContainer.FeaturesContainer.Debug, true);
                Features.setActive(FeaturesLang.AssertResultErrConsumption, false);
                Features.setActive(FeaturesCEWE.ShowProjectFSCHK, false);
                Features.setActive(UIController.FeaturesUIController.ClearFragmentsBackstackOnNewUIS, true);
                Features.setActive(UIController.FeaturesUIController.DestroyRecursivly, true);
                Features.setActive(UIController.FeaturesUIController.FixLeakingFocusViewInToolbar, true);
                Features.setActive(FeaturesWDYApp.ClearFragmentManagerOnSavedInstance, true);
                Features.setActive(FeaturesWDG.PrintSrcAnalyzeIfDecodingFailed, true);
                // Turns on tracking in the service container before any module is declared.
                getServiceContainer().setTracking(true);


                // Font temp files go to the external cache dir, or the internal cache dir when
                // external storage is unavailable.
                AndroidGraphics.getInstance().setTemporaryFolder(getFontCache());
                ViewImage2.setTrackAllocations(false);
                ((BitmapPoolFactory.AbsAndroidPool) BitmapPoolFactory.getDefaultPool()).setDebug(false);
                AndroidMemoryInterceptor interceptor = new AndroidMemoryInterceptor();
                // Memory interceptor given a 20 second timeout.
                interceptor.setTimeout(20L, TimeUnit.SECONDS);
                MemoryManager.setMallocInterceptor(interceptor);
                MediaFileFactory.setDefaultVideoRecoderFactory(new AndroidVideoRecoderFactory(this));


            }finally {
                mMiscStuffInited.signal();
            }
        });



        // Returns only after the parser holds the mappings' lock, so code that synchronizes on the
        // mappings object afterwards waits until parsing is done.
        setupAddressFieldMappings();
        // Waits for Logback first, then builds the button styling from resources.
        mUiProperties = GCD.submit("setupUIProperties", ()->{
            mLogback.get();
            UIProperties.Builder builder = new UIProperties.Builder(AbsApplicationCewe.this, getResources().getColorStateList(R.color.btn_action_text_color));
            builder.setBtnActionTypeface(Typeface.DEFAULT_BOLD)
            .setBtnActionTextColor(getResources().getColorStateList(R.color.btn_action_text_color));
             Thread.sleep(100);
            return UIProperties.create(builder);
        });
        MFont.init(this);


        try {
            // onCreate can't throw checked exceptions, so an interrupt becomes an unchecked one.
            mMiscStuffInited.await();
        } catch (InterruptedException e) {
            throw new InterruptedRuntimeException();
        }

        // Runs after background init, so feature flags and container tracking are already set.
        initModules();

        AndroidRuntimeContext ctx = (AndroidRuntimeContext) RuntimeContext.getInstance();
        ctx.init(this);
        ctx.setCacheDirectory(getCacheDir());

        // Set after the module declarations, so getElapsedTime counts from this point rather than
        // from process start.
        mStartElapsedTime = SystemClock.elapsedRealtime();
        ThreadGroup group = new ThreadGroup(ThreadUtils.getUppermostThreadGroup(), getClass().getName());
        mExec = new ForkedExecutorService(4, group);

        try {
            long time = System.currentTimeMillis();
            // Timed only for the debug log line. Any exception is rethrown unchecked and aborts
            // onCreate.
            clearLegacyStuff();
            long diff = System.currentTimeMillis() - time;
            de.brilaro.core.log.Log.d(getClass(), "needed for setup persistence " + diff + "ms");

        } catch (Exception e) {

            throw new RuntimeException(e);
        }

        // Initializes the Places SDK with a key taken from resources.
        Places.initialize(getApplicationContext(), getResources().getString(R.string.libwdy1_api_key));
    }

    /**
     * Blocks until the background UI properties task finishes; its failure is rethrown unchecked.
     */
    public UIProperties getUIProperties() {
        try {
           return mUiProperties.get();
        } catch (InterruptedException e) {
            throw new InterruptedRuntimeException(e);
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Declares the core service modules. Only the first declaration, the DataSourcePool export, is
     * started here.
     */
    public void initModules(){
        getServiceContainer().declare(new ServiceDSL.Module() {
            // Initializes the SourceManager, keeps its pool in mVFSPool and attaches the VFS cache
            // before the pool is exported.
            ServiceDSL.export<DataSourcePool> pool = () -> {
                ISourceManager sourceManager = SourceManager.init();
                mVFSPool = sourceManager.getDataSourcePool();

                initCache(mVFSPool);
                return mVFSPool;
            };
        }).start();

        getServiceContainer().declare(new ServiceDSL.Module() {
            // Export that blocks on the UI properties future.
            ServiceDSL.export<UIProperties> props = AbsApplicationCewe.this::getUIProperties;
        });
        getServiceContainer().declare(new ServiceDSL.Module(){
            ServiceDSL.export<ServiceAndroidCrashHandler> handler = ServiceAndroidCrashHandler::new;
        });
        getServiceContainer().declare(new ServiceDSL.Module(){
            ServiceDSL.require<Application> app;
            ServiceDSL.require<ServiceCrashHandler> handler;
            ServiceDSL.require<Logback> logback;
            // Crash data is stored under files/crashes. Each collector adds its part of the
            // report: system, Android, config, exported projects, build config, Logback, logcat
            // and native traces.
            ServiceDSL.export<ServiceCrashDataCollector> collector = ()->new ServiceCrashDataCollector(
                        new File(app.require().getFilesDir(), "crashes"),
                        handler.require(),
                        new CollectorSystem(),
                        new CollectorAndroid(AbsApplicationCewe.this),
                        new CollectorCeweConfig(),
                        new CollectorExportedProjects(new File(Environment.getExternalStorageDirectory(), AppLibSpecificsFactory.getAppSpecifics().getProjectsFolder())),
                        new CollectorBuildConfig(),
                        logback.require().getDataCollector(),
                        new CollectorLogcat(),
                        new CollectorSignals()
                );
        });
        getServiceContainer().declare(new ServiceDSL.Module(){
            ServiceDSL.require<Application> app;
            ServiceDSL.export<ServiceCacheObserver> cacheObserver = ()-> new ServiceCacheObserver(app.require());
        });
        getServiceContainer().declare(new ServiceDSL.Module(){
            ServiceDSL.require<ServiceCacheObserver> cacheObserver;
            Executor is = Exec.inMain();

            // Annotated to follow the DataSourcePool export. It builds the manager from the
            // subclass's module list, starts it and keeps it in mCeweModuleManager.
            @ServiceDSL.After(DataSourcePool.class)
            ServiceDSL.export<CFWModuleManager> manager= ()->{
                mCeweModuleManager = new CFWModuleManager(mExec, configureCEWE(cacheObserver.require()));
                mCeweModuleManager.start();
                return mCeweModuleManager;
            };

        });

        // When an AbsAnalyticsCewe export is running, signals mAnalyticsSetup first, so
        // getAnalytics won't declare MAnalyticsInit afterwards. It then stores the value, which
        // wakes blocked getAnalytics callers.
        Services.runOnce(this,
                ServiceDSL.ifExport(AbsAnalyticsCewe.class, ServiceContainer.ServiceStatus.Running),
                AbsAnalyticsCewe.class, cewe->{
                    mAnalyticsSetup.signal();
                    mAnalytics.set(cewe);
                }
        );


    }
    /**
     * getServicePermissions blocks until setServicePermissions has supplied a value.
     */
    ConditionalValue<ServicePermissions> mServicePermissions = new ConditionalValue<>();
    public ServicePermissions getServicePermissions()throws InterruptedException{
        return mServicePermissions.get();
    }
    public void setServicePermissions(ServicePermissions servicePermissions) {
        mServicePermissions.set(servicePermissions);
    }



    /**
     * Registers conversion for Id in both directions: parse with Id.parse and unwrap with get,
     * write with toJson.
     */
    protected static void registerXMLConverters(){
        XMLHelper.addTypeConverter(Id.class, new XMLHelper.TypeConverter<Id>() {
            @Override
            public Id fromString(String string) {
                return Id.parse(string).get();
            }

            @Override
            public String toString(Id id) {
                return id.toJson();
            }
        });
    }
    private void initCache(DataSourcePool ds) {
        ds.setCache(VFS.getCache());
    }

    /**
     * Same fallback as clearLegacyStuff: external cache dir, else internal cache dir.
     */
    private File getFontCache() {
        File dir = getExternalCacheDir();
        if (dir == null) {
            dir = getCacheDir();
        }
        return dir;
    }

    /**
     * Restarts the elapsed clock, resets the XTCI and datasource holders and clears the push
     * cache. CREFs are killed through the customization module while the manager still holds it;
     * only then is the manager reset and started again.
     */
    public void reset() {
        mStartElapsedTime = SystemClock.elapsedRealtime();
        mXtciService.reset();
        mDatasourcePool.reset();
        TradingPartnerPushConfig.clearHpPushCache();
        getCEWEModuleManager()
                .getModule(CWMCustomization.class)
                .killallCREFs(getCEWEModuleManager());

        getCEWEModuleManager().reset();
        getCEWEModuleManager().start();
    }

    /**
     * Removes the old cache folders in legacy format
     */
    private void clearLegacyStuff() throws IOException {
        // Marker file name built from the blob store version, e.g. version 3 gives
        // files/VERSION_3. When the marker is missing, the cleanup is submitted in background.
        File mustDo = new File(getFilesDir(), "VERSION_" + getBlobStoreVersion());
        if (!mustDo.exists()) {
            GCD.submit("cleaner", new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    File dir = getExternalCacheDir();
                    if (dir == null) {
                        dir = getCacheDir();
                    }
                    if (dir == null) {
                        return null;
                    }

                    // Each entry of the cache dir is checked by name.
                    for (File f : dir.listFiles()) {
                        // && binds tighter than ||, so this matches directories whose names start
                        // with nfs, plus any entry, file or directory, named istore, photiety or
                        // ksp.
                        if (f.isDirectory() && f.getName().startsWith("nfs") || f.getName().equals("istore") || f.getName().equals("photiety") || f.getName().equals("ksp")) {
                            de.brilaro.core.log.Log.w(getClass(), "Removing old cache: " + f);
                            Filesystem.getInstance().deleteRecursive(f);
                        }
                    }
                    return null;
                }
            }).addCallback(new ExceptionCallback());
            // The marker is created right after submitting, not after cleaning finishes, so a
            // cleanup cut short isn't repeated on the next start.
            mustDo.createNewFile();
        }
    }

    @NotInMain
    public static AbsAnalyticsCewe getAnalytics(Context ctx) throws InterruptedException {
        return getInstance(ctx).getAnalytics();
    }

    /**
     * A non-null value marks setup done. null resets the guard, so the next getAnalytics declares
     * MAnalyticsInit again.
     */
    public void setAnalytics(AbsAnalyticsCewe analytics){
        mAnalytics.set(analytics);
        if (analytics != null){
            mAnalyticsSetup.signal();
        }else{
            mAnalyticsSetup.reset();
        }
    }


    /**
     * Returns null while the module manager hasn't been created yet.
     */
    public TypedMap getConfiguration() {
        TypedMap conf = null;
        if (getCEWEModuleManager() != null) {
            conf = getCEWEModuleManager().getModule(CWMConfiguration.class).getConfiguration();
        }
        return conf;
    }



    /**
     * CRASH HANDLING =======================================================================
     */
    public static void crashOnce(Context context, String type, Throwable t) {
        onModule(context, CWMConfiguration.class, cfg -> {
             LoggerFactory.getLogger(AbsApplicationCewe.class)
                    .error(type, t);
            if (!cfg.addTagIfAbsent("HIDDEN_CRASH_TAGS", type)) {
                // tag already present, this crash has been reported before
                return;
            }

            onModule(context, ServiceAndroidCrashUI.class, svc -> {
                svc.submit(context, Thread.currentThread(), t);
            });

        });
    }

    private static AbsApplicationCewe instance;

    /**
     * Uses the Context's application context. If that isn't this class, it falls back to the
     * static instance and reports the failure once under GET_APP_INSTANCE_FAILURE. It returns null
     * when no instance has been created yet.
     */
    public static AbsApplicationCewe getInstance(Context context) {
        try {
            return (AbsApplicationCewe) context.getApplicationContext();
        } catch (ClassCastException e) {
            if (instance != null) {
                crashOnce(instance, "GET_APP_INSTANCE_FAILURE", e);
            }
            return instance;
        }
    }


    /**
     * Parses the address field mappings in background and returns once the parser holds the lock
     * on the mappings.
     */
    private void setupAddressFieldMappings() {
        // initDone is signaled inside the synchronized block, before parse starts, so the caller
        // resumes while parsing still holds the lock.
        SimpleCondition initDone = new SimpleCondition();
        Forked.fork(() -> {
            try {
                AddressFieldMappings ma = AddressFieldMappings.get();
                synchronized (ma) {
                    initDone.signal();
                    ma.parse(getResources().openRawResource(R.raw.address_field_mappings));
                }
            } catch (Exception e) {
                // Rethrows parse errors on the main thread.
                main.run(() -> {
                    throw new RuntimeException(e);
                });
            }
        });
        try {
            initDone.await();
        } catch (InterruptedException e) {
            // On interrupt it returns without knowing whether the parser holds the lock.
            return;
        }
    }



    /**
     * Lazy, shared handle on the CWModuleManager service, used by every module getter below.
     */
    ModuleInitializer<CWModuleManager> miModuleManager = new ModuleInitializer<>(this, CWModuleManager.class);

    /**
     * TriggerValue holders: get blocks until a value is set, and then registers a callback for the
     * value.
     */
    TriggerValue<CWMCart> mCWMCart = new TriggerValue<>();
    TriggerValue<TypedMap> mConfiguration = new TriggerValue<>();
    protected TriggerValue<XTCIService> mXtciService = new TriggerValue<>();


    /**
     * Set from outside through setDatasourcePool; getDatasourcePool blocks on it.
     */
    ConditionalValue<DataSourcePool> mDatasourcePool = new ConditionalValue<>();



    /**
     * First ensures the module manager service exists, then blocks until a pool has been set.
     */
    public DataSourcePool getDatasourcePool() throws InterruptedException {
        miModuleManager.get();
        return mDatasourcePool.get();

    }

    public static DataSourcePool getDatasourcePool(Context ctx) throws InterruptedException{
        return getInstance(ctx).getDatasourcePool();
    }
    public static void setDatasourcePool(Context ctx, DataSourcePool pool){
        getInstance(ctx).mDatasourcePool.set(pool);
    }


    public static XTCIService getXtciService(Context ctx) throws InterruptedException {
        return getInstance(ctx).mXtciService.get();
    }
    public static void setXtciService(Context ctx, XTCIService service) {
        getInstance(ctx).mXtciService.set(service);
    }
    public static void onXtciService(Context ctx, Procedure<XTCIService> callback) {
        getInstance(ctx).mXtciService.then(callback);
    }


    public static TypedMap getConfiguration(final Context context) throws InterruptedException {
        return getInstance(context).mConfiguration.get();
    }
    public static void setConfiguration(Context context ,TypedMap conf) {
        getInstance(context).mConfiguration.set(conf);
    }
    public static void onConfiguration(Context context , Procedure<TypedMap> callback) {
        getInstance(context).mConfiguration.then(callback);
    }

    /**
     * Gets the manager, then blocks until a CWMConfiguration module reports init complete.
     */
    public CWMConfiguration getMConfiguration() throws InterruptedException{
        CWModuleManager manager = miModuleManager.get();
        return new CWModuleWaiter<CWMConfiguration>(manager, CWMConfiguration.class).await();
    }

    public static CWMConfiguration getMConfiguration(Context context) throws InterruptedException{
         return getInstance(context).getMConfiguration();
    }

    public CWMXTCIService getMXtciService() throws InterruptedException{
        CWModuleManager manager = miModuleManager.get();
        return new CWModuleWaiter<CWMXTCIService>(manager, CWMXTCIService.class).await();
    }
    public static CWMXTCIService getMXtciService(Context context) throws InterruptedException{
        return getInstance(context).getMXtciService();
    }
    /**
     * Registers itself with the manager when constructed. The first module whose class is
     * assignable to moduleClass completes the TriggerValue and removes the listener. The
     * TriggerValue passes callback work to Forked.fork, so callbacks don't run on the notifying
     * thread.
     */
    protected static class CWModuleWaiter<T> implements AbsModuleManager.ModuleListener{
        TriggerValue<T> condition = new TriggerValue<>(suc->{
            Forked.fork(suc);
        });
        CWModuleManager manager;
        Class<T> moduleClass;
        public CWModuleWaiter(final CWModuleManager manager, final Class<T> clazz) {
            this.manager = manager;
            this.moduleClass = clazz;
            manager.registerModuleListener(this,true);
        }
        public void on(Procedure<T> e){
            condition.then(e);
        }
        public T await() throws InterruptedException {
            return condition.get();

        }

        @Override
        public void onModuleInitStarted(AbsModuleManager<?> absModuleManager, IModule iModule) {
        }
        @Override
        public void onModuleInitComplete(AbsModuleManager<?> absModuleManager, IModule iModule) {
            // isAssignableFrom also matches subclasses. Since the listener is then unregistered,
            // only the first matching module is kept.
            if (moduleClass.isAssignableFrom(iModule.getClass())){
                condition.set((T) iModule);
                manager.unregisterModuleListener(this);
            }
        }
    }


    /**
     * Scans every declared module's exported types each round and sleeps 5 ms between rounds, with
     * no timeout; only an interrupt during sleep ends the wait early.
     */
    public void waitForServiceDeclaration(Class clazz) throws InterruptedException{
        // polls until a module exporting the given type has been declared
        while(true){
            for (ServiceContainer.DeclaredModule m: getServiceContainer().getModules()){
                for (Class c :m.getExportedTypes()){
                    if (clazz.isAssignableFrom(c)){
                        return;
                    }
                }
            }
            Thread.sleep(5);
        }
    }


    public CWMSetup getMSetup() throws InterruptedException{
        // Blocks until a CWMSetup module has finished init.
        return new CWModuleWaiter<CWMSetup>(miModuleManager.get(), CWMSetup.class).await();
    }

    public static CWMSetup getMSetup(Context context) throws InterruptedException{
        return getInstance(context).getMSetup();
    }

        /**
         * Returns at once; the wait for the manager runs on mModuleExec, and the callback runs
         * when the module completes. An interrupt during the wait drops the callback silently.
         */
        public static <T> void onModule(Context context, Class<T> clazz, Procedure<T> callback){
            AbsApplicationCewe app = getInstance(context);
            app.mModuleExec.submit(()->{
               try{
                   new CWModuleWaiter<T>(app.miModuleManager.get(), clazz).on(callback);
               }catch (InterruptedException e){
               }
            });
        }

    public static void onMConfiguration(Context context, Procedure<CWMConfiguration> callback) {
        onModule(context, CWMConfiguration.class, callback);
    }

    public static CWMCart getMCart(Context ctx) throws InterruptedException {
        return getInstance(ctx).mCWMCart.get();
    }
    public static void setMCart(Context ctx, CWMCart cart) {
        getInstance(ctx).mCWMCart.set(cart);
    }
    public static void onMCart(Context ctx, Procedure<CWMCart> procedure) {
        getInstance(ctx).mCWMCart.then(procedure);
    }

    /**
     * Runs the callback only when the configuration reports development mode; otherwise nothing
     * happens.
     */
    public static void onDevelopmentMode(Context ctx, Runnable callback) {
        onMConfiguration(ctx, cwmConfiguration -> {
            if (cwmConfiguration.getPhotoworldConfiguration().isDevelopmentMode()) {
                callback.run();
            }
        });
    }
    public static final String VFS_UID_CIFS="cifs";
    /**
     * Same name as the native trace file used by Tracer and CollectorSignals.
     */
    public static final String nativeCrashLoggerFile = "signal.log";
}
