/*
 * Sets up the fulfillment (order) processor from the configuration, the workspace and the resource
 * factory. It exposes the processor and its interrupted purchases to callers. The nested
 * configuration class reads the fulfillment folder and the keep-purchases flag. Its default folder
 * is external app storage, with internal storage as the fallback.
 */
package de.brilaro.cewe.applib.core.modules;

import android.content.Context;

import de.brilaro.cewe.app.AbsCWConfigAbstraction;
import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.CriticalModuleException;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.collections.TypedMap;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import org.slf4j.LoggerFactory;

public class CWMFulfillment extends CWModule {
    public static final String ID = CWMFulfillment.class.getCanonicalName();

    private CWCFulfillment mConfig;
    private XTCIFulfillmentProcessor mFulfillmentProcessor;
    private Context mContext;

    public CWMFulfillment(Context context, ModuleDependency... ms) {
        // The caller's dependencies are merged with configuration, workspace and resources, which
        // must all exist because cwModuleCreate reads all three.
        super(ID, ModuleDependency.mergeVar(ms
                , new ModuleDependency(CWMConfiguration.ID)
                , new ModuleDependency(AbsCWMWorkspace.ID)
                , new ModuleDependency(de.brilaro.cewe.resources.module.CWMResources.ID)
        ));
        mContext = context;


    }

    /**
     * Only valid after cwModuleCreate has set mConfig.
     */
    public File getFulfillmentFolder() {
        return mConfig.getFulfillmentFolder();
    }

    @Override
    protected void cwModuleCreate(CWModuleManager moduleManager) throws CriticalModuleException {
        CWMConfiguration configuration = moduleManager.getModule(CWMConfiguration.class);
        mConfig = new CWCFulfillment(mContext, configuration.getConfiguration());

        AbsCWMWorkspace workspace = moduleManager.getModule(AbsCWMWorkspace.class);
        de.brilaro.cewe.resources.module.CWMResources cwmResources = moduleManager.getModule(de.brilaro.cewe.resources.module.CWMResources.class);
        // On re-create, the previous processor is destroyed before a new one takes its place.
        if (mFulfillmentProcessor != null) {
            mFulfillmentProcessor.destroy();
            mFulfillmentProcessor = null;
        }
        try {
            // A processor construction failure is fatal for the module and is rethrown as
            // CriticalModuleException.
            mFulfillmentProcessor = new XTCIFulfillmentProcessor(mConfig.getFulfillmentFolder(), workspace.getWorkspace(), cwmResources.getFactory(), mConfig.keepPurchases());
        } catch (XTCIFulfillmentProcessor.FulfillmentException e) {
            throw new CriticalModuleException(e);
        }
    }

    /**
     * Delegates to the processor, which is null until cwModuleCreate has run.
     */
    public ListenableFuture<Void> removeAllInterrupted() {
        return mFulfillmentProcessor.removeAllInterruptedPurchases();
    }

    @Override
    protected void cwModuleDestroy(CWModuleManager moduleManager) {

    }

    public XTCIFulfillmentProcessor getFulfillmentProcessor() {
        return mFulfillmentProcessor;
    }

    public ListenableFuture<List<String>> getInterruptedPurchases() {
        // Runs the collection on GCD under a descriptive label and returns the future at once.
        return GCD.submit("collect interrupted purchases", new Callable<List<String>>() {
            @Override
            public List<String> call() throws Exception {
                return mFulfillmentProcessor.getInterruptedPurchases();
            }
        });
    }


    /**
     * Configuration view over the typed map with two entries: the fulfillment folder and whether
     * purchases are kept.
     */
    public static class CWCFulfillment extends AbsCWConfigAbstraction {
        public static final String FULFILLMENT_FOLDER = "PHOTOWORLD_FULFILLMENT_FOLDER";
        public static final String KEEP_PURCHASES = "KEEP_PURCHASES";
        private Context mContext;

        public CWCFulfillment(Context context, TypedMap typedMap) {
            super(typedMap);
            mContext = context;
        }

        /**
         * Creates the configured folder if missing and throws if it still does not exist
         * afterwards, so callers get either an existing directory or an exception.
         */
        public File getFulfillmentFolder() {
            String path = getEntry(FULFILLMENT_FOLDER).getDerivedValue();
            File f = new File(path);
            if (!f.exists()) {
                f.mkdirs();
            }
            if (!f.exists()) {
                throw new RuntimeException("the fulfillment folder does not exist and cannot be created: " + f);
            }
            return f;
        }

        public boolean keepPurchases() {
            // Passes false as the fallback for the flag.
            return getEntry(KEEP_PURCHASES).getBoolean(false);
        }

        @Override
        public String getAbstractionName() {
            return "basicConfig";
        }

        @Override
        protected Field[] getDeclaredFields() {
            // The default values are strings; the folder default is computed here by
            // getDefaultFulfillmentFolder, which may create directories.
            return new Field[]{
                    new Field(KEEP_PURCHASES, Boolean.toString(false), Boolean.TYPE, "If set to true, the fulfillment order processor will keep all orders (failed and completed guys)")
                    , new Field(FULFILLMENT_FOLDER, getDefaultFulfillmentFolder().getAbsolutePath(), File.class, "The directory where temporary stuff of orderings are saved.")};
        }

        /**
         * Prefers the app's external "order" directory; getExternalFilesDir returns null when
         * external storage is unavailable. In that case, or if the directory cannot be created, it
         * falls back to "order" under the internal files dir. The fallback is returned even when
         * it cannot be created; that case is only logged as an error.
         */
        private File getDefaultFulfillmentFolder() {
            File fulfillmentFolder = mContext.getExternalFilesDir("order");
            if (fulfillmentFolder != null && !fulfillmentFolder.exists()) {
                fulfillmentFolder.mkdirs();
            }

            if (fulfillmentFolder == null || !fulfillmentFolder.exists()) {
                LoggerFactory.getLogger(getClass()).warn("a-oh: my fulfillment order folder {} is not accessible", fulfillmentFolder);
                fulfillmentFolder = new File(mContext.getFilesDir(), "order");
                if (!fulfillmentFolder.exists()) {
                    fulfillmentFolder.mkdirs();
                }
                if (!fulfillmentFolder.exists()) {
                    LoggerFactory.getLogger(getClass()).error("a-oh2: my fulfillment order fallback-folder {} is also not accessible", fulfillmentFolder);
                }
            }
            return fulfillmentFolder;

        }
    }


}
