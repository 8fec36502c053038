package de.brilaro.cewe.applib.core.utils;

import android.content.Context;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.analytics.UtilAnalytics;
import de.brilaro.cewe.applib.core.analytics.actions.AppCheckpointAction;
import de.brilaro.cewe.applib.core.analytics.actions.ShoppingCartAction;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProductPreviewEngine;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.project.DTArticles;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.Rect;
import de.brilaro.cewe.wdyppm.v1.SubGroup;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.core.concurrent.ConditionalValue;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import std.Predicate;
import std.Result;
import std.annotations.NotInMain;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.implementations.DataSourceCache;
import std.services.ServiceContainer;
import std.services.ServiceDSL;
import std.services.Services;

/**
 * Helpers for {@link CWProject}
 */
public class UtilProject {

    /**
     * Adds the given project to the cart
     *
     * @param context Context to obtain the UIController
     * @param project Project to add to cart
     */
    public static void addProjectToCart(Context context, CWProject project) {
        UIController uic = UIController.getInstance(context);
        uic.getCEWE().getModule(CWMCart.class).addProject(project.getId());
        uic.getCEWE().getModule(CWMAnalytics.class).getAnalytics().eventShoppingCart(ShoppingCartAction.SCADD);
        UtilAnalytics.sendActionIfNeeded(uic, AppCheckpointAction.PUT_PRODUCT_IN_CART);
    }

    /**
     * This method exhibits a set of returned images id (in a list content) according to the
     * sub-group ID.
     * @param grp The {@link Group}
     * @param p the {@link Predicate}
     * @return a list of {@link Id}
     */
    public static List<Id> gatherUserImages(Group grp, Predicate<Area> p) {
        // Both locks are taken document first, then group, the same order the document-level
        // overloads use, so nested calls do not deadlock.
        ArrayList<Id> allImages = new ArrayList<>();
        synchronized (grp.getParentDocument()) {
            synchronized (grp) {
                SubGroup userGroup = grp.getSubGroup(SubGroupId.USER());
                for (Area aa : userGroup.getSortedAreas()) {
                    if (aa.hasAbstraction(AreaImage.class)) {
                        AreaImage asImage = aa.getAbstraction(AreaImage.class);
                        if (!asImage.isEmpty()) {
                            // A null predicate accepts every non-empty image area.
                            if (p == null
                                    || p.apply(asImage.getArea())) {
                                allImages.add(asImage.getId());
                            }
                        }
                    }
                }
                return allImages;
            }

        }
    }

    /**
     * A right-forward to the {@link #gatherUserImages(Group, Predicate)}
     */
    public static List<Id> gatherUserImages(ProjectDocument doc) {
        // The null predicate gathers every user image in the document.
        return gatherUserImages(doc, null);
    }

    /**
     * A right-forward to the {@link #gatherUserImages(Group, Predicate)}
     */
    public static List<Id> gatherUserImages(final ProjectDocument doc, final Predicate<Area>
            p) {
        ArrayList<Id> allImages = new ArrayList<>();
        synchronized (doc) {
            for (de.brilaro.cewe.wdyppm.v1.Group gr : doc.getGroups()) {
                allImages.addAll(gatherUserImages(gr, p));
            }
        }
        return allImages;
    }

    /**
     * A right-forward to the {@link #gatherUserImages(Group, Predicate)}
     *
     * @param doc ProjectModel
     */
    public static List<Id> gatherUserImagesByCewePage(ProjectDocument doc) {
        ArrayList<Id> allImages = new ArrayList<>();
        synchronized (doc) {
            for (final Group gr : doc.getGroups()) {
                // Each group is scanned once per page cut. The results are appended per pass, so
                // an area that passes both predicates is listed twice.
                for (final PlaneType type : new PlaneType[]{PlaneType.LeftPageCut, PlaneType.RightPageCut}) {
                    Rect i = gr.getPlane(type).getInset();
                    allImages.addAll(gatherUserImages(gr, aa -> {
                        // An area is assigned to a page by its horizontal centre.
                        float center = aa.getLeft() + aa.getWidth() / 2f;

                        if (type == PlaneType.LeftPageCut) {
                            return i.getRight() > center;
                        }
                        return i.getLeft() <= center;
                    }));
                }
            }
        }
        return allImages;
    }

    /**
     * Used to get the ArticleID from a CWM project and put it into a new DTArticles instance.
     * @param project Workspace project and has CWP
     * @param <PrjDoc> ProjectDocument for a project
     * @return Articles Id with the List<Long> of the CWP
     */
    public static <PrjDoc> DTArticles getDTArticles(CWProject<PrjDoc> project) {
        // DTArticles takes the ids as strings
        List<Integer> articleIds = project.getArticleIds();

        String[] ids = new String[articleIds.size()];
        for (int i = 0; i < ids.length; i++) {
            // Article ids are turned into decimal strings, in list order.
            ids[i] = articleIds.get(i) + "";
        }

        return new DTArticles(DTArticles.CWArticles.create(ids));
    }


    /**
     * Used to get the project meta data from the workspace index by a key
     * @param uic the context
     * @param key path to data
     * @return DTO obj with project meta data
     */
    @Nullable
    @NotInMain
    public static DTO getProjectMetaData(final Context uic, final String key) throws InterruptedException {
        final AbsApplicationCewe ac = AbsApplicationCewe.getInstance(uic);
        // The callback may run on another thread; get() blocks until set() has been called, and
        // null is set on failure so the wait always ends.
        final ConditionalValue<DTO> value = new ConditionalValue<>();

        // The lookup runs only if the workspace service is exported and running.
        Services.runOnce(ac, ServiceDSL.ifExport(CWWorkspace.class, ServiceContainer.ServiceStatus.Running), CWWorkspace.class, service -> {
            try {
                final DataSource workspace = service.getIndex().get();
                value.set(DS.get(workspace, Id.create(workspace.getId(), key)).get());
            } catch (final Throwable e) {
                Log.d(UtilProject.class, "Error fetching meta-data", e);
                value.set(null);
            }
        });

        return value.get();
    }

    /**
     * Creates and stores a preview image. The preview is created by rendering the passed engine once.
     *
     * @param uic UIController providing the graphics.
     * @param engine The engine to render.
     * @param project The project wich engine belongs to
     * @return true if preview is stored, false if storing failed
     */
    @NotInMain
    public static boolean savePreview(final UIController uic, final IProductPreviewEngine engine,
                                      final CWProject project) throws InterruptedException {
        if (engine != null) {
            // Create preview bitmap and render the engine
            try {
                // The teaser preview is always 512x256, erased to transparent before rendering.
                IBitmap bitmap = uic.getGraphicsForEngines().createBitmap(512, 256);
                bitmap.eraseColor(0x00);
                ICanvas canvas = uic.getGraphicsForEngines().createCanvas(bitmap);

                engine.render(canvas, bitmap.getWidth(), bitmap.getHeight());

                // Save the bitmap to the project's data
                Result<Void, DSErr> result = project.getData().execute(DataSource.IsolationLevel.None,
                        tx -> project.saveExtraImage(tx, bitmap, CWProject.EXTRA_IMAGE_TEASER_ID));

                if (result.hasErr()) {
                    throw result.getErr().asException();
                }

                // This id has to name the same image that saveExtraImage stored, so the cache
                // entry for it is refreshed.
                Id imageId = Path.create(CWProject.EXTRA_IMAGE_FOLDER_ID, CWProject.EXTRA_IMAGE_TEASER_ID).toId("data" + project.getId());
                Result<DTO, DSErr> result2 = DataSourceCache.updateId(VFS.getCache(), project.getData(), imageId).logErr();
                // A cache refresh failure is only logged; the stored preview still counts as
                // success.
                if (result2.hasErr()){
                    Log.e(UtilProject.class, "Error while creating preview 2");
                }


            } catch(final Throwable e) {
                // Interruption is rethrown first so cancellation is not turned into a false
                // result.
                Interrupt.rethrow(e);
                Log.e(UtilProject.class, "Error while creating preview", e);
                return false;
            }
        }

        // A null engine stores nothing yet still returns true.
        return true;
    }
}
