/*
 * Runs the XTCI service as an application module that depends on the configuration module. On
 * creation, init wraps the configuration in a CWCXTCIService, reads server and client data from
 * it, builds an XTCIService from a new XTCIImpl and the reloadable resource cache, and starts
 * getOrderingDetails in the background. invalidateConfiguration runs init again, replacing both
 * the configuration abstraction and the service.
 */
package de.brilaro.cewe.xtci;

import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.modules.CWMConfiguration;
import de.brilaro.cewe.xtci.internal.ReloadableResourcesCache;
import de.brilaro.cewe.xtci.internal.XTCIImpl;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.concurrent.Forked;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CWMXTCIService extends CWModule {
    public static final String ID = CWMXTCIService.class.getName();
    private ReloadableResourcesCache cache;
    private Thread mInitThread;
    private boolean debug;

    public String getInitialPushToken() {
        return null;
    }

    public CWMXTCIService(final File cacheDir, final ModuleDependency... depends) {
        // CWMConfiguration is added to the caller's dependencies because init fetches that module.
        super(ID, ModuleDependency.mergeVar(depends, new ModuleDependency(CWMConfiguration.ID)));
        this.cache = new ReloadableResourcesCache(cacheDir);
    }

    public ReloadableResourcesCache getReloadableResourceCache() {
        return cache;
    }

    @Override
    protected void cwModuleCreate(CWModuleManager moduleManager) {
        init(moduleManager);
    }

    @Override
    protected void cwModuleDestroy(CWModuleManager moduleManager) {

    }

    private void init(final CWModuleManager mm) {
        CWMConfiguration configuration = mm.getModule(CWMConfiguration.class);
        configurationAbstraction = new CWCXTCIService(configuration.getConfiguration());
        XTCIServerData serverData = configurationAbstraction.getXTCIServerData();
        XTCIClientData clientData = configurationAbstraction.getXTCIClientData();
        // Client data may be null here when no key account or client id is stored.
        xtci = new XTCIService(new XTCIImpl(), serverData, clientData, getInitialPushToken(), getReloadableResourceCache());
        // debug is read only here, so setDebug takes effect only if it is called before creation
        // or before invalidateConfiguration.
        if (debug) {
            xtci.getBackingXTCI().setRequestCallback(new XTCIImpl.DEBUG_Log());
            xtci.getBackingXTCI().setResponseCallback(new XTCIImpl.DEBUG_Log());
        }
        // Failures of the background call are only logged, and init returns without waiting for it
        // to finish.
        mInitThread = Forked.fork(() -> {
            try {
                xtci.getOrderingDetails();
            } catch (Exception e) {
                final Logger logger = LoggerFactory.getLogger(getClass());
                logger.warn("failed to async init xtci service", e);
            }

        });
    }

    public void setDebug(final boolean debug) {
        this.debug = debug;
    }

    private CWCXTCIService configurationAbstraction;

    public CWCXTCIService getConfigurationAbstraction() {
        return configurationAbstraction;
    }

    public void invalidateConfiguration(CWModuleManager moduleManager) {
        init(moduleManager);
    }

    private XTCIService xtci;

    public XTCIService getXTCI() {
        return xtci;
    }
}
