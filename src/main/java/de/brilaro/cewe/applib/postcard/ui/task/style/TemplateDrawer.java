/*
 * Renders a template preview bitmap on demand for CachedDrawable. Each draw loads the template,
 * imports it into the workspace and applies it without clearing images. It then builds a renderer
 * for the image side and paints into a fresh ARGB bitmap, trying up to three times. The renderers
 * are destroyed in an inner finally, and the imported project is removed from the workspace in the
 * outer finally. hashCode mixes the template id with the size, so each template and size gets its
 * own cache key.
 */
package de.brilaro.cewe.applib.postcard.ui.task.style;

import android.content.Context;
import android.graphics.Bitmap;

import de.brilaro.cewe.applib.core.modules.AbsCWMWorkspace;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.utils.CachedDrawable;
import de.brilaro.cewe.applib.core.utils.CachedRenderable;
import de.brilaro.cewe.applib.postcard.ui.task.editor.enginetasks.render.PPE_CewePostcardTemplates;
import de.brilaro.cewe.postcard.CWProjectPostcard;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.projectmanager.Project;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidCanvas;
import de.brilaro.wdg.android.AndroidGraphics;

import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSourcePool;
import std.datasource.VFS;

class TemplateDrawer implements CachedDrawable.DrawFuns {
    int mBaseHash;
    Context mContext;
    String mTemplateId;

    public TemplateDrawer(Context context, String templateId) {
        mContext = context;
        mTemplateId = templateId;
        // Int arithmetic wraps on overflow, so any template id yields a usable base value.
        mBaseHash = templateId.hashCode() * 1133;
    }

    @Override
    public int hashCode(int w, int h) {
        // For a fixed template, raising w by 1 shifts the result by 1139, while raising h by 1
        // shifts it by 1. Equal template ids with equal sizes always give equal keys.
        return (((mBaseHash * 1139) + w) * 1139) + h;
    }

    @Override
    public Bitmap draw(int width, int height) throws InterruptedException, CachedRenderable.RenderException {
        UIController controller = UIController.getInstance(mContext);

        Result<Project, DSErr> maybeProject = controller.getCEWE().getModule(CWMResources.class).getFactory().getTemplateProvider().getTemplate(mTemplateId);

        // A fresh project is imported on every draw; an import error is wrapped as a
        // RenderException before any rendering starts.
        var r = controller.getCEWE().getModule(AbsCWMWorkspace.class).getWorkspace().importProject(maybeProject.get());
        if (r.hasErr()) {
            throw new CachedRenderable.RenderException(r.getErr().asException());
        }
        CWProjectPostcard project = (CWProjectPostcard) r.get();

        try {
            TemplateWorkerPostcard worker = new TemplateWorkerPostcard(controller, false);
            project.applyTemplate(worker, mTemplateId);

            // Merging the global pool with the project's pool lets images resolve from either
            // source, using the shared VFS cache.
            DataSourcePool pool = DataSourcePool.merge(controller.getGlobalVFSPool(), project.getDSPool());
            pool.setCache(VFS.getCache());
            ImageController imgController = ImageController.create(controller.getGraphicsForEngines(), pool);
            PRE_Cewe pre = null;
            PPE_CewePostcardTemplates ppe = null;
            try {
                pre = new PRE_Cewe(controller, imgController, AreaHelper.CreateWithProject(project), null);
                // The artwork drawer is built for the id of the document's first group, and its
                // clipping mode is set to transparent.
                IArtworkDrawer drawer = ProjectSpecifics.createArtworkDrawer(controller, AndroidGraphics.getInstance(), project, ((ProjectDocument) project.getModel().get()).getGroups().get(0).getId());
                pre.setArtworkDrawer(drawer);
                drawer.setClippingMode(IArtworkDrawer.ClippingMode.TRANSPARENT);
                pre.setProject(project);
                pre.setProjectGroupId(GroupId.ImageSide);
                pre.invalidate();

                ppe = new PPE_CewePostcardTemplates(controller, pre);
                final AndroidBitmap b = AndroidBitmap.wrap(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
                boolean ok = false;
                // retries starts at 3 and is post-decremented in the condition, so rendering is
                // tried at most three times. After a failed pass the bitmap is erased to color 0
                // so the next pass starts clean. Interrupt.check between passes lets an interrupt
                // stop further attempts.
                int retries = 3;
                while (!ok && (retries-- > 0)) {
                    ok = ppe.renderB(new AndroidCanvas(b.getDelegate()), b.getWidth(), b.getHeight(), null);
                    Interrupt.check();
                    if (!ok) {
                        b.eraseColor(0); //cleaning garbage
                    }
                }

                if (!ok) {
                    throw new CachedRenderable.RenderException("failed to create bitmap for " + mTemplateId);
                }
                // An interrupt during this three-second sleep raises InterruptedException, which
                // the outer catch hands to Interrupt.rethrow.
                Thread.sleep(3000);
                return b.unwrap();
            } finally {
                // ppe is destroyed before pre, the reverse of creation. The null checks cover
                // failures before either was constructed.
                if (ppe != null) {
                    ppe.destroy();
                }
                if (pre != null) {
                    pre.destroy();
                }
            }
        } catch (Throwable e) {
            // Interrupt.rethrow receives the throwable first; anything it does not throw is
            // wrapped into a RenderException.
            Interrupt.rethrow(e);
            throw new CachedRenderable.RenderException(e);
        } finally {
            // Removal runs after both success and failure once the import has succeeded, so the
            // temporary project does not stay in the workspace.
            controller.getCEWE().getModule(AbsCWMWorkspace.class).getWorkspace().remove(project.getId());
        }
    }
}
