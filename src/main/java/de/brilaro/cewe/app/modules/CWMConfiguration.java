package de.brilaro.cewe.app.modules;

import de.brilaro.cewe.app.CWCCore;
import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.collections.TypedMap;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * A module which makes config values available. The configuration is loaded when the module
 * is created; changes are written back to the file with {@link #commit()}.
 */
public class CWMConfiguration extends CWModule {
    /**
     * the unique id: de.brilaro.cewe.app.modules.CWMConfiguration
     */
    public static final String ID = CWMConfiguration.class.getName();
    // the current configuration
    private TypedMap config;
    // the default/common configuration abstraction for the whole app/logic
    private CWCCore coreAbstraction;
    //the file to the config file (if not existing, it will be created empty)
    private File file;

    /**
     * Creates a new config module, which reads from and writes to the {@link File} file.
     * The config is loaded in {@link #cwModuleCreate(CWModuleManager)} and is available
     * afterwards through {@link #getConfiguration()}.
     *
     * @param file the file to read/write to. Must be possible to read and/or write to the file.
     * @param deps the modules the configuration module depends on (normally not necessary)
     */
    public CWMConfiguration(File file, ModuleDependency... deps) {
        super(ID, deps);
        this.file = file;
    }


    @Override
    protected void cwModuleCreate(CWModuleManager manager) {
        // The map must exist before CWCCore is constructed, because the abstraction keeps this map
        // and fills in defaults on first access.
        config = TypedMap.loadOrCreate(this.file);
        coreAbstraction = new CWCCore(config);

        //ensure the cache dir exists on startup
        coreAbstraction.getCacheDirectory();
    }

    /**
     * Returns a specific configuration abstraction which is a conventional and deterministic view
     * to the real underlying raw configuration
     */
    public CWCCore getConfigurationAbstraction() {
        return this.coreAbstraction;
    }

    /**
     * Returns the full map with all values and details so that it can be presented in a more generic
     * view, e.g. in a configuration app. This TypedMap has information about the type, description and default value.
     */
    public TypedMap getConfiguration() {
        return this.config;
    }


    /**
     * Writes the configuration file synchronized: the config is saved to a temp file first,
     * which then replaces the old file.
     */
    public void commit() throws IOException {
        // The lock is taken on the File object, so only commits that share this same instance are
        // serialised against each other.
        synchronized (this.file) {
            // The temp file sits in the same directory as the target so that renameTo works within
            // one file system; a millisecond timestamp keeps its name unique between commits.
            File tmp = new File(this.file.getParentFile(), System.currentTimeMillis() + ".tmp");
            try {
                this.config.save(tmp);
                // The temp file replaces the old file in one move; if the move fails the old file
                // is kept and an IOException is thrown.
                Files.move(tmp.toPath(), this.file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } finally {
                // If the rename succeeded the temp name no longer exists; otherwise the leftover
                // temp file is removed so failed commits do not pile up.
                if (tmp.exists()) {
                    tmp.delete();
                }
            }
        }
    }

    @Override
    protected void cwModuleDestroy(CWModuleManager manager) {
    }
}
