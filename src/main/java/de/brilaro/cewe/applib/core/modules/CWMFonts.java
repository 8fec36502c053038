/*
 * A deprecated module that sets up fonts from the resource factory for both the Skia and the
 * Android graphics backends and installs the SVG asset resolver. As the DLC manager's font
 * bindings, it also adds newly delivered font families and fonts to both backends. It registers as
 * a service when constructed, but starts that registration only after font setup succeeds in
 * cwModuleCreate.
 */
package de.brilaro.cewe.applib.core.modules;

import android.app.Application;

import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.CriticalModuleException;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.CWSVGAssetResolver;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.RE_Svg;
import de.brilaro.cewe.resources.CWFonts;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.dlp.DLCManagerImpl;
import de.brilaro.cewe.resources.provider.fontsprovider.FontsProvider;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.wdg.android.AndroidGraphics;

import java.io.IOException;

import org.slf4j.LoggerFactory;

import std.services.ServiceContainer;
import std.services.Services;

@Deprecated
public class CWMFonts extends CWModule implements DLCManagerImpl.FontManagerBindings {
    public static final String ID = CWMFonts.class.getCanonicalName();
    private Application mApp;
    private ServiceContainer.DeclaredModule mModule;

    public CWMFonts(Application app, ModuleDependency... ms) {
        super(ID, ms);
        mApp = app;
        mModule = Services.provide((AbsApplicationCewe) mApp, this);

    }

    @Override
    protected void cwModuleCreate(CWModuleManager moduleManager) throws CriticalModuleException {
        LoggerFactory.getLogger(getClass()).debug("heyho vor setupfonts");
        try {
            CWResources r = moduleManager.getModule(de.brilaro.cewe.resources.module.CWMResources.class).getFactory();
            // Any setup failure is wrapped in CriticalModuleException, so the resolver is not
            // installed and the service is not started.
            CWFonts.setupFonts(r, SkiaGraphics.getInstance(), AndroidGraphics.getInstance());
        } catch (Exception throwable) {
            LoggerFactory.getLogger(getClass()).debug("super exception setupfonts", throwable);
            throw new CriticalModuleException(throwable);
        }
        LoggerFactory.getLogger(getClass()).debug("nach setupfonts");


        // A static field, so this resolver serves every RE_Svg instance.
        RE_Svg.sInjectedResolver = new CWSVGAssetResolver(mApp.getAssets());

        mModule.start();

    }

    @Override
    protected void cwModuleDestroy(CWModuleManager moduleManager) {
        // Nulled after removal, so a second destroy call does nothing.
        if (mModule != null) {
            mModule.remove();
            mModule = null;
        }
    }

    @Override
    public void reset(CWModuleManager moduleManager) {
        super.reset(moduleManager);
        // Reset only stops the registration, unlike destroy which removes it.
        mModule.stop();
    }

    @Override
    public void addFontFamily(String familyId, CWResources resources) throws IOException {
        // Adds the family to both the Skia and the Android graphics backends.
        CWFonts.addFontFamily(resources, familyId, SkiaGraphics.getInstance(), AndroidGraphics.getInstance());
    }

    @Override
    public void addFont(FontsProvider.FontDefinition fontDefinition, CWResources resources) {
        // The same definition is added to both backends, so Skia and Android rendering offer the
        // same font.
        CWFonts.addFont(fontDefinition, resources, SkiaGraphics.getInstance());
        CWFonts.addFont(fontDefinition, resources, AndroidGraphics.getInstance());

    }


}
