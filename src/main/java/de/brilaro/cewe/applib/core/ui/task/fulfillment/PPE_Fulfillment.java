/*
 * Renders and caches preview bitmaps of project page groups for the fulfillment flow, keyed by
 * project id, article name and either a group or an image. getGroupBitmap first tries to reload a
 * PNG already written to the project's temp data source, and otherwise renders the group with a
 * paint engine, encodes it as PNG and records its temp id; getPrintBitmap instead registers an
 * existing temp id. The insertion-ordered preview map is later walked once through
 * getNextBitmapWithProjectId. Projects are loaded on demand and only the last one is kept, while a
 * small per-project model keeps its pool, temp source, model kind and article ids for later
 * lookups and for destroy, which deletes the preview folder.
 */
package de.brilaro.cewe.applib.core.ui.task.fulfillment;

import android.util.Pair;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.bitmap.BitmapLookAndFeelFactory;
import com.brilaro.wdg.bitmap.StandardBitmapLoader;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.AppLibSpecificsFactory;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaDrawing;
import de.brilaro.cewe.wdyppm.v1.AreaSVG;
import de.brilaro.cewe.wdyppm.v1.AreaSVGCalendarium;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.benchmark.StopWatch;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.datasource.DS;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

@SuppressWarnings({"unchecked", "rawtypes"})
public class PPE_Fulfillment {

    // Preview size in pixels, set by recalculateSize; used both as the render bitmap size and as
    // the box that reloaded previews are fitted into.
    private int mWidth, mHeight;
    private UIController mController;
    // Maps each requested preview to the temp id of its encoded PNG in request order; a key maps
    // to null while its group is rendering or when encoding failed.
    private LinkedHashMap<PreviewIdentifier, Id> mPreviews;

    // Created on the first getNextBitmapWithProjectId call and never reset, so all previews should
    // be registered before that call: a LinkedHashMap key iterator fails fast once a new key is
    // added.
    private Iterator<PreviewIdentifier> mPreviewIterator;
    private Map<String, String> mPrjIdToArticleName;
    private CWProject<?> mCurrentProject;
    // Lightweight models by project id, filled by getProject and getLightweightModel and emptied
    // by destroy; they outlive the swap of mCurrentProject.
    private Map<String, LightWeightProjectModel> mModelMap;

    // Folder, relative to each project's temp data source, that holds the encoded previews;
    // destroy deletes it per project.
    private final Path mTmpPreviewPath = Path.create("previewFulfillment");
    private IGraphics mGraphics;
    private boolean mAlreadyDestroyed;

    public PPE_Fulfillment(UIController controller) {
        this.mController = controller;
        mGraphics = controller.getGraphicsForEngines();
        mPreviews = new LinkedHashMap<>();
        mPrjIdToArticleName = new HashMap<>();
        mModelMap = new HashMap<>();
        // Needs mController to be assigned first, since the size is derived from the controller's
        // dimensions.
        recalculateSize();
        mAlreadyDestroyed = false;
    }

    // Width is 90% of the controller width, e.g. 1000 gives 900; three candidate heights (75%, 65%
    // and 40% of the controller height) go to UIProperties.pix, whose result is used. Previews
    // already encoded keep their old size but are fitted into the new box when reloaded.
    public void recalculateSize() {
        mWidth = (int) (mController.getWidth() * 0.9f);
        mHeight = UIProperties.pix(
                (int) (mController.getHeight() * 0.75f),
                (int) (mController.getHeight() * 0.65f),
                (int) (mController.getHeight() * 0.4f));
    }

    public int getPreviewHeight() {
        return mHeight;
    }

    public int getPreviewWidth() {
        return mWidth;
    }

    // Returns the cached project when the id matches; otherwise loads it through the workspace,
    // replacing the current project, and adds a lightweight model for it if none exists yet.
    private CWProject<?> getProject(String projectId) {

        if (mCurrentProject != null && mCurrentProject.getId().equals(projectId)) {
            return mCurrentProject;
        }
        mCurrentProject = (CWProject<?>) mController.getWorkspace().load(projectId).get();
        LoggerFactory.getLogger(getClass()).info("Changed current project");

        if (!mModelMap.containsKey(mCurrentProject.getId())) {
            mModelMap.put(mCurrentProject.getId(), new LightWeightProjectModel(mCurrentProject));
        }

        return mCurrentProject;

    }

    private CWProject<? extends ProjectDocument> getPPMProject(String projectId) {
        return (CWProject<? extends ProjectDocument>) getProject(projectId);
    }

    // Null when no lightweight model could be built for the id.
    @Nullable
    DataSourcePool getProjectDatasourcePool(String projectId) {
        LightWeightProjectModel lwProject = getLightweightModel(projectId);
        if (lwProject == null) {
            return null;
        }
        return lwProject.dsPool;
    }

    // On a miss this loads the full project, which may replace mCurrentProject, and stores a model
    // under the requested id; hits never touch the workspace.
    private LightWeightProjectModel getLightweightModel(String projectId) {

        if (mModelMap.get(projectId) == null) {
            CWProject<?> project = getProject(projectId);
            if (project != null) {
                mModelMap.put(projectId, new LightWeightProjectModel(project));
            }
        }
        return mModelMap.get(projectId);
    }

    // Renders one group into a new mWidth by mHeight bitmap, writes it as PNG to the project's
    // temp source and records its id. The bitmap is returned even when encoding fails, in which
    // case the key stays mapped to null.
    private IBitmap renderGroupPreview(String projectId, GroupId groupId) {

        CWProject<? extends ProjectDocument> prj = getPPMProject(projectId);

        PreviewIdentifier key = GroupPreviewIdentifier.from(prj.getId(), getArticleName(prj.getId()), groupId);
        // Registering the key before rendering fixes its place in the iteration order and counts
        // it in getPersistedPreviewCount even if encoding later fails.
        this.mPreviews.put(key, null);

        LoggerFactory.getLogger(PPE_Fulfillment.class).debug("#123 starting to render Preview for {}", groupId);
        StopWatch watch = new StopWatch().start();

        AreaHelper areaHelper = AreaHelper.CreateWithProject(prj);
        // The image controller resolves images from the global VFS pool merged with the project's
        // own pool.
        ImageController imageController = ImageController.create(mGraphics,
                DataSourcePool.merge(mController.getGlobalVFSPool(),
                        prj.getDSPool()));
        PRE_Cewe paintEngine = new PRE_Cewe(mController, imageController, areaHelper, null);
        paintEngine.setProject(prj);
        paintEngine.setEmptyPlaceholdersEnabled(false);
        paintEngine.setEmptyBordersEnabled(true);

        IBitmap bitmap = mGraphics.createBitmap(mWidth, mHeight);
        ICanvas c = mGraphics.createCanvas(bitmap);

        Group g = prj.getModel().get().getGroup(groupId);
        // Ids of SVG, drawing and calendarium areas, collected sorted and without duplicates, are
        // drawn in high resolution.
        Set<String> areaIds = new TreeSet<>();
        for (Area a : g.getSortedAreas()) {
            if (a.hasAbstraction(AreaSVG.class)
                    || a.hasAbstraction(AreaDrawing.class)
                    || a.hasAbstraction(AreaSVGCalendarium.class)) {
                areaIds.add(a.getId());
            }
        }

        paintEngine.setElementsToDrawInHighRes(areaIds);

        // Calendars and unknown kinds draw the full group with an artwork drawer, mobile cases go
        // through the product preview engine, and books are drawn narrower.
        if (prj.getProjectModelKind().equals("cwcalendar")) {
            paintEngine.drawGroupPreview(c, g.getId(), mWidth, mHeight, ProjectSpecifics.createArtworkDrawer(mController, mGraphics, prj, groupId), null);
        } else if (prj.getProjectModelKind().equals("cwmobilecase")) {
            ProjectSpecifics.createProductPreviewEngine(mController, paintEngine, prj).render(c, mWidth, mHeight);
        } else if (prj.getProjectModelKind().equals("cwbook") || prj.getProjectModelKind().equals("cwpurebook")) {
            // books get a horizontal margin of 5% on each side
            int padding = (int) (mWidth * 0.1f) / 2;
            c.save();
            c.translate(padding, 0);
            // With mWidth 900, padding is (int)(90.0)/2 = 45, so the group is drawn 810 wide
            // starting at x 45; restore undoes the translate.
            paintEngine.drawGroupPreview(c, g.getId(), (int) (mWidth - padding * 2.0f), mHeight, ProjectSpecifics.createArtworkDrawer(mController, mGraphics, prj, groupId), null);
            c.restore();
        } else {
            paintEngine.drawGroupPreview(c, g.getId(), mWidth, mHeight, ProjectSpecifics.createArtworkDrawer(mController, mGraphics, prj, groupId), null);
        }
        // The engine is released once drawing is done; the canvas content stays in the bitmap.
        paintEngine.destroy();

        // A random file name per render means re-rendering the same key leaves the older file
        // behind until destroy removes the folder.
        Path path = Path.createChild(mTmpPreviewPath, UUID.randomUUID().toString() + ".png");
        // Encoded at quality 100; only on success is the null placeholder replaced by the resolved
        // temp id.
        if (UtilBitmap.encodeBitmap(bitmap, prj.getTmp(), path, IGraphics.IImageFormat.PNG, 100).logErr().isOk()) {
            Id tmpId = DS.resolveId(prj.getTmp(), path).assertOk().get();
            mPreviews.put(key, tmpId);
            LoggerFactory.getLogger(PPE_Fulfillment.class).debug("#123 added {} to previews",getArticleName(prj.getId()));
            LoggerFactory.getLogger(PPE_Fulfillment.class).debug("#123 finished rendering Preview for {} in {} ms", groupId, watch.stop().getAsMilliseconds());
        }

        return bitmap;
    }

    // The key includes the article name, so getArticleName runs first; a stored PNG is reloaded,
    // otherwise the group is rendered now.
    public IBitmap getGroupBitmap(String projectId, GroupId groupId) {
        PreviewIdentifier key = GroupPreviewIdentifier.from(projectId, getArticleName(projectId), groupId);

        IBitmap croppedBitmap = loadPreviewBitmap(key);
        if (croppedBitmap == null) {
            return renderGroupPreview(projectId, groupId);
        }
        return croppedBitmap;
    }

    // Returns null when the project has no model, the key has no temp id, or the loader yields no
    // bitmap; the result is fitted into the current preview size.
    @Nullable
    private IBitmap loadPreviewBitmap(PreviewIdentifier previewIdentifer) {
        IBitmap croppedBitmap = null;

        DataSourcePool pool = getProjectDatasourcePool(previewIdentifer.prjId);
        Id tmpId = mPreviews.get(previewIdentifer);
        if (pool != null && tmpId != null) {
            croppedBitmap = BitmapLookAndFeelFactory.fitInside(mGraphics, mWidth, mHeight)
                    .execute(pool, tmpId, StandardBitmapLoader.EXACT)
                    .getBitmap()
                    .asNullable();
        }
        return croppedBitmap;
    }

    // Stores the given temp id under an image key built from its last path segment and reloads it;
    // the id must resolve within the project's data source pool.
    public IBitmap getPrintBitmap(String projectId, Id tmpId) {
        PreviewIdentifier key = ImageIdentifier.from(projectId, getArticleName(projectId), tmpId.getLastSegment());
        mPreviews.put(key, tmpId);
        return loadPreviewBitmap(key);
    }

    // Returns the next registered preview as bitmap and article name, with a null bitmap when its
    // PNG is missing, and null once all keys have been returned.
    public Pair<IBitmap, String> getNextBitmapWithProjectId() {
        if (mPreviewIterator == null) {
            mPreviewIterator = mPreviews.keySet().iterator();
        }

        if (mPreviewIterator.hasNext()) {
            PreviewIdentifier prjId = mPreviewIterator.next();
            String artName = prjId.artName;
            Id tmpId = mPreviews.get(prjId);

            IBitmap bitmap = loadPreviewBitmap(prjId);

            // tmpId is null when encoding failed for this key, and is then logged as null.
            LoggerFactory.getLogger(PPE_Fulfillment.class).debug("#1234 returning preview for {} with uri {}", artName, tmpId);

            return new Pair<>(bitmap, artName);
        }

        return null;
    }

    // Counts every key, including those whose encoding failed and still map to null.
    public int getPersistedPreviewCount() {
        return mPreviews.values().size();
    }

    // Returns the project's model kind, or null when no model exists.
    public String getProjectManagerId(String projectId) {
        LightWeightProjectModel project = getLightweightModel(projectId);
        if (project != null) {
            return project.projectModelKind;
        }

        return null;
    }

    // First article id of the project, or 0 when there is no model or no article ids.
    public int getArticleId(String projectId) {
        LightWeightProjectModel project = getLightweightModel(projectId);
        if (project != null && project.getArticleIds().size() > 0) {
            return project.getArticleIds().get(0);
        }

        return 0;
    }

    // Runs only once; for each known project it deletes the preview folder from its temp source,
    // logging failures. The preview map and current project are kept.
    public void destroy() {

        if (!mAlreadyDestroyed) {
            Set<String> keys = mModelMap.keySet();
            for (String projectId : keys) {
                // Every id comes from mModelMap itself, so this lookup never loads a project.
                LightWeightProjectModel lightweightModel = getLightweightModel(projectId);
                DS.delete(lightweightModel.dsTmp, mTmpPreviewPath).logErr();
            }

            mModelMap.clear();


            mAlreadyDestroyed = true;
        }

    }

    // Two model kinds are named by the app-specific type description; all others by the editor
    // name of their first article, with 0 used when the project has none. A missing article is
    // logged and yields null.
    public String getArticleName(String projectId) {
        if (mPrjIdToArticleName.containsKey(projectId)) {
            return mPrjIdToArticleName.get(projectId);
        }

        String projectModelKind = getProjectManagerId(projectId);
        if (projectModelKind.equals("cwprintcreative") || projectModelKind.equals("PHOTO_DESK_XTCI")) {
            return AppLibSpecificsFactory.getAppSpecifics().getDescriptionOfType(projectModelKind, mController.getContext());
        } else {
            int articleId = getArticleId(projectId);
            try {
                return mController.getCEWE().getModule(CWMResources.class).getFactory()
                        .getArticleProvider()
                        .getArticleById(articleId)
                        .getEditorName();
            } catch (EntityNotFoundException e) {
                LoggerFactory.getLogger(ViewPrepareProgress.class).debug("failed to retrieve article editor name", e);
            }
        }
        return null;

    }

    public IBitmap getAreaBitmap(String projectId, File tempFile, String areaId) {
        return null;
    }

    // Equality requires the same concrete class, so an image key and a group key of one project
    // never match; subclasses add their own field to equals and hashCode.
    private static abstract class PreviewIdentifier {
        String prjId;
        String artName;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            //noinspection SimplifiableIfStatement
            if (o == null || getClass() != o.getClass()) return false;

            PreviewIdentifier that = (PreviewIdentifier) o;

            if (artName != null ? !artName.equals(that.artName) : that.artName != null) return false;
            return !(prjId != null ? !prjId.equals(that.prjId) : that.prjId != null);

        }

        @Override
        public int hashCode() {
            int result = artName != null ? artName.hashCode() : 0;
            result = 31 * result + (prjId != null ? prjId.hashCode() : 0);
            return result;
        }
    }

    // Key for a registered print image, distinguished by the last segment of its temp id.
    private static class ImageIdentifier extends PreviewIdentifier {
        String imgId;

        private ImageIdentifier() {
            super();
        }

        static ImageIdentifier from(String prjId, String artName, String imgId) {
            ImageIdentifier key = new ImageIdentifier();
            key.prjId = prjId;
            key.artName = artName;
            key.imgId = imgId;
            return key;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ImageIdentifier)) return false;
            if (!super.equals(o)) return false;

            ImageIdentifier that = (ImageIdentifier) o;

            return !(imgId != null ? !imgId.equals(that.imgId) : that.imgId != null);

        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (imgId != null ? imgId.hashCode() : 0);
            return result;
        }


    }

    // Key for a rendered page group, distinguished by its group id.
    private static class GroupPreviewIdentifier extends PreviewIdentifier {
        GroupId grpId;

        private GroupPreviewIdentifier() {
            super();
        }

        static GroupPreviewIdentifier from(String prjId, String artName, GroupId grpId) {
            GroupPreviewIdentifier key = new GroupPreviewIdentifier();
            key.prjId = prjId;
            key.artName = artName;
            key.grpId = grpId;
            return key;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof GroupPreviewIdentifier)) return false;
            if (!super.equals(o)) return false;

            GroupPreviewIdentifier that = (GroupPreviewIdentifier) o;

            // GroupId is an enum, so comparing by reference matches hashCode.
            return grpId == that.grpId;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (grpId != null ? grpId.hashCode() : 0);
            return result;
        }
    }

    // Keeps only what later lookups and destroy need, so these stay possible after mCurrentProject
    // has moved on to another project.
    private class LightWeightProjectModel {
        DataSourcePool dsPool;
        DataSource dsTmp;
        String projectModelKind;
        private List<Integer> articleIds;

        LightWeightProjectModel(CWProject<?> project) {
            // The project's sources are wrapped in a merged pool that gets the shared VFS cache.
            this.dsPool = DataSourcePool.merge(project.getDSPool());
            this.dsPool.setCache(VFS.getCache());

            this.projectModelKind = project.getProjectModelKind();
            this.articleIds = project.getArticleIds();
            this.dsTmp = project.getTmp();
        }

        public List<Integer> getArticleIds() {
            return articleIds;
        }

    }


}
