/*
 * Supplies app-wide facts for a postcard build through the IAppLibSpecifics interface: display
 * names, version data and fixed build values. Most methods either return constants or read
 * GlobalConfig. getAppName picks a localized name by comparing the package name, and that name is
 * hardcoded here to the postcard package.
 */
package de.brilaro.cewe;

import android.content.Context;
import android.view.MenuItem;

import de.brilaro.cewe.applib.core.IAppLibSpecifics;
import de.brilaro.cewe.applib.core.project.PhotoworldProjectType;
import de.brilaro.cewe.applib.core.ui.task.workspace.ViewProject;
import de.brilaro.cewe.cewefotowelt.GlobalConfig;
import de.brilaro.cewe.postcard.R;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.core.app.Build;

import std.datasource.DTO;

public class AppSpecifics implements IAppLibSpecifics {


    /**
     * If the id maps to no project type, the raw id is returned as the description.
     */
    public String getDescriptionOfType(String zAndroidTypeId, Context ctx) {
        PhotoworldProjectType type = PhotoworldProjectType.fromId(zAndroidTypeId);
        if (type == null) {
            return zAndroidTypeId;
        }
        return ViewProject.getLocalizedProjectType(ctx, type);
    }


    public String getAppName(Context ctx) {
        // getPackageName returns a fixed postcard package, so this first branch is the one taken.
        // The other branches and the fallback from another resource class only apply if that value
        // changes.
        if (getPackageName().equals("de.brilaro.cewe.postcard")
                || getPackageName().equals("de.brilaro.pixum.postcard")) {
            return ctx.getString(R.string.app_name_postcard);
        } else if (getPackageName().equals("de.brilaro.cewe.calendar")) {
            return ctx.getString(R.string.app_name_calendar);
        } else if (getPackageName().equals("de.brilaro.cewe.cewefotos.mps")) {
            return ctx.getString(R.string.app_name_photos);
        } else if (getPackageName().equals("de.brilaro.cewe.cewepure")) {
            return ctx.getString(R.string.app_name_pure);
        }
        return ctx.getString(de.obberix.calvin.R.string.app_name);
    }


    public String getVersionName() {
        return GlobalConfig.BUILD.getVersionName();
    }

    public String getCEWEVersionName() {
        return GlobalConfig.getCEWE_VERSION_NAME();
    }

    public Build getBuild() {
        return GlobalConfig.BUILD;
    }

    public int getCacheVersion() {
        return GlobalConfig.CACHE_VERSION;
    }

    /**
     * Returns null, so no debug preview listener is offered.
     */
    public MenuItem.OnMenuItemClickListener debugGeneratePreviewListener(final DTO dto, final CWWorkspace workspace) {
        return null;
    }


    public String getBuildFlavor() {
        return "postcard_appCewe_postcard";
    }


    public String getBuildType() {
        return "release";
    }


    public String getPackageName() {
        return "de.brilaro.cewe.postcard";
    }

    /**
     * Fixed folder name, not localized.
     */
    public String getProjectsFolder() {
        return "My Photo Projects";
    }
}
