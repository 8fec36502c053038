/*
 * An app-specific subclass of the shared resources module. Before the base module is created, it
 * makes sure the H2 tweaks contain a lock timeout. It then registers itself as a service; reset
 * and destroy remove that registration.
 */
package de.brilaro.cewe.applib.core.modules;

import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.module.CWCResources;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.app.ModuleLifecycle;

import std.services.ServiceContainer;
import std.services.Services;

public class CWMResources extends de.brilaro.cewe.resources.module.CWMResources {
    private final AbsApplicationCewe mApp;

    private ServiceContainer.DeclaredModule mRef;

    public CWMResources(final AbsApplicationCewe application, ResourceDatabase rdb, DLCManager dlcManager, ModuleDependency... ms) {
        super(rdb, dlcManager, ms);
        mApp = application;

    }

    @Override
    public ModuleLifecycle onModuleCreate(CWModuleManager moduleManager) {
        // Reads the configuration through the application's module manager, not through the
        // manager passed in.
        CWMConfiguration config = mApp.getCEWEModuleManager().getModule(CWMConfiguration.class);
        CWCResources cResources = new CWCResources(config.getConfiguration());
        String h2Tweaks = cResources.getH2Tweaks();
        // Appends the timeout only if it is absent, e.g. null gives "LOCK_TIMEOUT=30000" and "A=1"
        // gives "A=1;LOCK_TIMEOUT=30000"; an existing LOCK_TIMEOUT setting is left as it is. This
        // runs before super.onModuleCreate.
        if (h2Tweaks == null || !h2Tweaks.contains("LOCK_TIMEOUT")) {
            cResources.setH2Tweaks((h2Tweaks == null ? "" : h2Tweaks + ";") + "LOCK_TIMEOUT=30000");
        }
        ModuleLifecycle ret = super.onModuleCreate(moduleManager);
        // Registration happens after the base create, and the base lifecycle result is passed
        // through.
        mRef = Services.provide(mApp, this);
        mRef.start();
        return ret;
    }

    @Override
    public void reset(CWModuleManager moduleManager) {
        super.reset(moduleManager);
        if (mRef != null) {
            mRef.remove();
        }
    }

    @Override
    public void onModuleDestroy(CWModuleManager moduleManager) {
        super.onModuleDestroy(moduleManager);
        // mRef stays null if onModuleCreate never ran.
        if (mRef != null) {
            mRef.remove();
        }
    }
}
