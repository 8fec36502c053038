/*
 * On every activity pause, pushes pending data out. It syncs the CWMResources module, flushes all
 * JKVC sessions, then clears the workspace index cache if a workspace module is present.
 */
package de.brilaro.cewe.applib.core.modules;

import de.brilaro.android.core.app.ActivityModuleManager;
import de.brilaro.android.core.modules.activity.AbsModule;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.jkvc.SessionManager;

public class ModSync extends AbsModule {
    public static final String ID = ModSync.class.getName();

    public ModSync(ModuleDependency... dependencies) {
        super(ID, dependencies);
    }

    @Override
    public void onActivityPause(ActivityModuleManager vManager) {
        super.onActivityPause(vManager);

        AbsApplicationCewe app = (AbsApplicationCewe) getContext().getApplication();

        // Unlike the workspace below, the resources module is not null-checked, so it must be
        // registered or this pause throws.
        CWMResources cwmResources = (CWMResources) app.getCEWEModuleManager().getPendingModule(CWMResources.ID);
        cwmResources.sync();

        SessionManager.flushAll();


        AbsCWMWorkspace cwmWorkspace = (AbsCWMWorkspace) app.getCEWEModuleManager().getPendingModule(AbsCWMWorkspace.ID);
        if (cwmWorkspace != null) {
            cwmWorkspace.getWorkspace().clearIndexCache();
        }
    }
}
