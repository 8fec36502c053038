package de.brilaro.cewe.project;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.bitmap.BitmapLookAndFeel;
import com.brilaro.wdg.bitmap.BitmapLookAndFeelFactory;
import com.brilaro.wdg.bitmap.StandardBitmapLoader;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.cart.XTCIConverter;
import de.brilaro.cewe.cart.XTCIPostprocessor;
import de.brilaro.cewe.cart.XTCIProducer;
import de.brilaro.cewe.ppm.migration.common.Migrate_ChangeQRCodeDirectoryToRAW;
import de.brilaro.cewe.ppm.migration.common.Migrate_ConvertKeyValueToAutoProperties;
import de.brilaro.cewe.ppm.migration.common.Migrate_FlagsAndStatesToMarkers;
import de.brilaro.cewe.ppm.migration.common.Migrate_RemoveInvalidHtml;
import de.brilaro.cewe.ppm.migration.common.Migrate_RemoveLonelyEntangledAreasDrawing;
import de.brilaro.cewe.ppm.migration.common.Migrate_RewriteUrisInVideoProperties;
import de.brilaro.cewe.ppm.migration.common.Migrate_RewriteVirtualFileSystemToDataSource;
import de.brilaro.cewe.ppm.migration.common.Migrate_SpenToImage;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.core.concurrent.CollectorCallback;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.lang.Destroyable;
import de.brilaro.core.lang.Hashable;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.history.History;
import de.brilaro.history.HistoryDescriptor;
import de.brilaro.history.HistoryException;
import de.brilaro.projectmanager.Migration;
import de.brilaro.projectmanager.Project;
import de.brilaro.projectmanager.ProjectProcessor;
import de.brilaro.projectmanager.Scrapers;
import de.brilaro.projectmanager.meta.DTProjectStatus;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLMarshaller;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

import std.Function;
import std.None;
import std.Optional;
import std.Panic;
import std.Result;
import std.concurrent.Progress;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLocalFile;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * A project represents a spezific view to underlying data representations. This represents a spezificaly
 * rendered model, which can be serialized. The model or the serialized data differs by e.g. the Migration.
 *
 * @param <Type> the type of the model
 */
public abstract class CWProject<Type> implements Destroyable {

    public static String EXTRA_IMAGE_FOLDER_ID = "images";
    public static String EXTRA_IMAGE_TEASER_ID = "teaser";
    public static String EXTRA_PREVIEW_FOLDER_ID = "preview";

    private Optional<Type> mModel;
    private History mHistory;
    private IRestoreFromHistoryListener mRestoreFromHistoryListener;
    private long mModelVersion;
    private Project mProject;
    private DataSourcePool mPool;
    private String mId;
    private CWWorkspace mParent;
    private boolean mDestroyed;
    private String mLastPersistedHash;

    /**
     * Can be used to compensate for deprecated model changes. For example to compensate for added or removed data.
     *
     * @return an implementation specific collection of migrations
     */
    protected abstract List<Migration> getProjectMigrations();

    /**
     * Can be used to parse a model from the given source. This method may called multiple times, even from any thread.
     *
     * @param transaction the source
     * @return the model, if any
     */
    protected abstract Optional<Type> parseModel(DataSourceTransaction transaction);

    /**
     * Can be used to save the model. This may be executed multiple times and not necessary immediate.
     *
     * @param model       the to be saved model
     * @param transaction the target transaction
     * @return the result
     */
    protected abstract Result<None, DSErr> saveModel(Optional<Type> model, DataSourceTransaction transaction);

    /**
     * Does several checks if all assets are available. This check should be fast.
     *
     * @return an implementation specific collection of issues
     */
    public abstract List<Issue> check(@Nullable ProgressCallback<Float> cb,
                                      @Nullable CollectorCallback<Issue> statusCallback) throws
            InterruptedException;

    /**
     * Tries to fix all issues. The List is delivered implementation specific from the {@link #check(ProgressCallback, CollectorCallback)}
     * method.
     *
     * @param issues
     * @return the issues which could not fixed. This could be also caused by an abort.
     */
    public abstract List<Issue> repair(List<Issue> issues) throws InterruptedException;

    /**
     * Standard XTCIProducer to use. This must not be null
     */
    public abstract XTCIProducer createXTCIProducer();

    /**
     * Standard cart converter to use. May be null as a cart converter is optional
     */
    public abstract XTCIConverter createXTCIConverter();

    /**
     * Standard cart post processor to use. This must not be null
     */
    public abstract XTCIPostprocessor createXTCIPostprocessor();

    /**
     * Exports the project document.
     *
     * @param target   will receive the exported data
     * @param progress callback for the progress and to abort
     */
    public abstract Result<None, DSErr> exportProjectDocument(Project target, @Nullable Progress<Float> progress,
                                                              @Nullable Collection<String> converted);

    public abstract String getProjectModelKind();

    public abstract Class<Type> getProjectModelType();

    public abstract List<Integer> getArticleIds();

    public abstract boolean gatherDataSourceIds(@NotNull Collection<String> target, final @Nullable Function<Id,
            Id> idMapper);

    public abstract <E> Optional<E> getAbstraction(Class<E> kind);


    protected final void onPreCreate(CWWorkspace parent) {
        checkState();
        mParent = parent;
        long largestMigrationVersion = 0;
        // getMigrations() also includes getProjectMigrations(), so a subclass migration with a
        // newer version raises the model version.
        for (Migration m : getMigrations()) {
            if (m.getVersion() > largestMigrationVersion) {
                largestMigrationVersion = m.getVersion();
            }
        }
        // Undo history keeps up to 32 model versions, copied by their copy constructor.
        mHistory = new MemHistory(32, new MemHistory.CopyConstructorHistorySerializer());
        // New and loaded projects both report the highest migration version as model version, or 0
        // if the list has no migrations. Migrations at or below this version are treated as
        // already applied.
        mModelVersion = largestMigrationVersion;
    }

    protected final void onCreate(Project project, DataSourcePool pool, boolean loadModel) {
        checkState();
        mId = project.getId();
        mPool = pool;
        mProject = project;
        if (loadModel) {
            @SuppressWarnings("unchecked")
            Optional<Type> mParsedModel = project.run(new CWPPLoader()).assertOk().get();
            mModel = mParsedModel;
            // The hash of the loaded model becomes the baseline, so a User or Auto save right
            // after loading an unchanged Hashable model writes nothing.
            if (mModel.isPresent() && (mModel.get() instanceof Hashable)) {
                mLastPersistedHash = Objects.getHash((Hashable) mModel.get());
            }
        } else {
            // Without loading, the model is absent until setModel() is called.
            mModel = Optional.none();
        }
    }

    /**
     * Called after the create and load step
     */
    public void onPostCreate() {

    }


    /**
     * Returns the history. There is usually only one history per project.
     *
     * @param article
     * @return
     */
    public final History getHistoryProvider(CWProject<?> article) {
        return mHistory;
    }

    public boolean restoreFromHistory(HistoryDescriptor v) {
        checkState();
        try {
            @SuppressWarnings("unchecked")
            Type model = (Type) mHistory.readVersion(v);
            // The restored object replaces the model; the listener is called only after that, and
            // only when reading succeeded.
            setModel(model);

            if (mRestoreFromHistoryListener != null) {
                mRestoreFromHistoryListener.onRestoreFromHistory();
            }
            return true;
        } catch (HistoryException e) {
            LoggerFactory.getLogger(getClass()).warn("failed to read history version " + v + ": ", e);
            return false;
        }
    }

    public void setRestoreFromHistoryListener(IRestoreFromHistoryListener l) {
        mRestoreFromHistoryListener = l;
    }

    /**
     * Returns the highest version of all migrations known to this project.
     *
     * @return
     */
    public final long getModelVersion() {
        return mModelVersion;
    }

    /**
     * Returns the model attached to this project, which maybe is absent. Whenever the content of this model object
     * changes, it must be saved.
     *
     * @return
     */
    public final Optional<Type> getModel() {
        return mModel;
    }

    /**
     * Replaces the current model with the given model. The apply on that model is not enforced here.
     *
     * @param newModel
     */
    public final void setModel(Type newModel) {
        mModel = Optional.some(newModel);
    }

    public final DataSource getData() {
        return mProject.getData();
    }

    public final DataSource getTmp() {
        return mProject.getTmp();
    }

    /**
     * Utility method to serialize an object into the given path for the given transaction. Only XML
     * serializable objects will work properly.
     *
     * @param storable    the object to be persisted.
     * @param transaction the target
     * @param target      the path in the data source where the object to be persisted.
     * @return any error
     */
    protected Result<None, DSErr> saveXMLModel(final Optional<Type> storable,
                                               DataSourceTransaction transaction,
                                               String target) {
        checkState();
        if (!storable.isPresent()) {
            throw new Panic("fix me");
        }
        return DS.write(transaction, Path.create(target), os -> {
            try {
                XMLMarshaller m = new XMLMarshaller();
                Document dom = XMLHelper.createDocument("document");
                m.marshal(dom.getDocumentElement(), storable.get());
                XMLHelper.transform(dom, os);
                return Result.none();
            } catch (Exception e) {
                throw new IOException(e);
            }
        });
    }

    /**
     * Saves the given bmp into the images directory as a png with quality 100.
     *
     * @param bmp
     * @return the path at which the image has been stored
     */
    public final Result<Path, DSErr> saveExtraImage(DataSourceTransaction transaction, final IBitmap bmp,
                                                    String targetName) {
        final Path path = getExtraImage(targetName);
        // The write result is replaced by the stored path; encoding writes lossless PNG at quality
        // 100.
        return DS.write(transaction, path,
                        os -> Result.ok(UtilBitmap.encodeBitmap(bmp,
                                                                os,
                                                                IGraphics.IImageFormat.PNG,
                                                                100)))
                .ifOk(v -> Result.ok(path));
    }

    /**
     * Saves the given bmp into the preview directory as a jpeg with quality 85.
     *
     * @param bmp
     * @return the path at which the image has been stored
     */
    public final Result<Path, DSErr> savePreviewImage(DataSourceTransaction transaction, final IBitmap bmp,
                                                      String targetName) {
        final Path path = getPreviewImage(targetName);
        // Previews are lossy JPEG at quality 85 under the preview folder.
        return DS.write(transaction, path,
                        os -> Result.ok(UtilBitmap.encodeBitmap(bmp,
                                                                os,
                                                                IGraphics.IImageFormat.JPEG,
                                                                85)))
                .ifOk(v -> Result.ok(path));
    }


    public final Result<IBitmap, DecErr> loadExtraImage(String targetName) {
        return loadDataBitmap(getExtraImage(targetName));
    }

    public final Result<IBitmap, DecErr> loadPreviewImage(String targetName) {
        return loadDataBitmap(getPreviewImage(targetName));
    }

    private Result<IBitmap, DecErr> loadDataBitmap(Path path) {
        // Paths are resolved against the project's data source and loaded through the project
        // pool.
        final Id id = path.toId(getData().getId());

        final DataSourcePool pool = getDSPool();
        final BitmapLookAndFeel.AdvancedBitmapResult result = BitmapLookAndFeelFactory
                .rotate(SkiaGraphics.getInstance())
                .execute(pool, id, StandardBitmapLoader.NO_CACHE);

        if (result.getBitmap().isPresent()) {
            return Result.ok(result.getBitmap().get());
        }
        // Only the first decoder error is reported; the result is expected to have at least one
        // when there is no bitmap.
        return Result.err(result.getDecoderError().get(0));
    }

    /**
     * Returns the extra image with the given fileName, which may not exist.
     *
     * @param fileName a valid file name without directory components. For example "car.png"
     * @return the path
     */
    public final Path getExtraImage(String fileName) {
        // The name is added as a segment under "images"; the file may not exist.
        return Path.create(EXTRA_IMAGE_FOLDER_ID, fileName);
    }

    /**
     * Returns the preview image with the given fileName, which may not exist.
     *
     * @param fileName a valid file name without directory components. For example "car.jpg"
     * @return the path
     */
    public final Path getPreviewImage(String fileName) {
        return Path.create(EXTRA_PREVIEW_FOLDER_ID, fileName);
    }

    /**
     * Saves the project according to the given kind. User and Auto saves are skipped if the model is unchanged.
     *
     * @param kind
     */
    public Result<None, DSErr> save(SafeKind kind, AdditionalSafeAction<None> extraSaveActions) {
        checkState();
        switch (kind) {
            case User:
                // Skipped only if the current hash equals the last persisted one. A model that is
                // absent or not Hashable has no hash and is therefore always saved.
                if (!needsSave(mLastPersistedHash)) {
                    return Result.none();
                }
                Result<None, DSErr> r = mProject.run(new CWPPSaveNormal(extraSaveActions, mParent.getDeviceId()), true);
                // The baseline is taken after a successful run only, so later unchanged saves are
                // skipped while a failed write is tried again.
                if (r.isOk()) {
                    mLastPersistedHash = getCurrentHash();
                }
                return r;
            case Auto:
                if (!needsSave(mLastPersistedHash)) {
                    return Result.none();
                }
                r = mProject.run(new CWPPSaveAuto(extraSaveActions, mParent.getDeviceId()), true);
                if (r.isOk()) {
                    mLastPersistedHash = getCurrentHash();
                }
                return r;
            case Crash:
                // Crash and Maintenance saves never check for changes and always run.
                r = mProject.run(new CWPPSaveCrash(extraSaveActions, mParent.getDeviceId()), true);
                // Clearing the baseline makes the next User or Auto save compare against an empty
                // hash instead of the model written here.
                mLastPersistedHash = "";
                return r;
            case Maintenance:
                // Unlike the other kinds, Maintenance passes false as the second argument of
                // run().
                r = mProject.run(new CWPPSaveMaintenance(extraSaveActions, mParent.getDeviceId()), false);
                mLastPersistedHash = "";
                return r;
            default:
                throw new Panic();
        }
    }

    /**
     * Returns null when there is no model or the model is not Hashable.
     */
    private String getCurrentHash() {
        Optional<Type> model = mModel;

        if (model.isPresent() && (model.get() instanceof Hashable)) {
            return Objects.getHash((Hashable) model.get());
        }

        return null;
    }

    private boolean needsSave(final String hash) {
        String rawHash = getCurrentHash();
        // A null current hash never counts as unchanged.
        if (rawHash != null && rawHash.equals(hash)) {
            LoggerFactory.getLogger(getClass()).info("ignored AutoSave request - model is unchanged");
            return false;
        }
        return true;
    }

    public String getDisplayName() {
        // Any failure reading the name is logged and an empty name is returned instead.
        Result<String, DSErr> result = getData().execute(DataSource.IsolationLevel.Best, Scrapers::readProjectName);
        if (result.isOk()) {
            return result.get();
        }
        LoggerFactory.getLogger(getClass()).warn("failed to read project name: ", result.getErr().asException());
        return "";
    }

    public final Result<None, DSErr> save(SafeKind kind) {
        return save(kind, null);
    }

    public final Task<None> asyncSave(SafeKind kind) {
        // Runs save() on the workspace's async executor; the SafeKind rules are the same as for
        // the synchronous call.
        return Task.create(getProjects().getAsyncExecutor(), () -> save(kind));
    }

    public final Task<None> asyncSave(SafeKind kind, AdditionalSafeAction<None> extraSaveAction) {
        return Task.create(getProjects().getAsyncExecutor(), () -> save(kind, extraSaveAction));
    }

    public final List<Migration> getMigrations() {
        // A new list is built on every call: common migrations first, in this order, then the
        // project-specific ones.
        final List<Migration> migrations = new ArrayList<>();
        migrations.add(Migration.create(new Migrate_ConvertKeyValueToAutoProperties(this),
                2015, 3, 5, 13, 12,
                "Convert effects to AutoProperties"));
        migrations.add(Migration.create(new Migrate_RemoveInvalidHtml(this),
                2015, 5, 26, 15, 9,
                "Remove broken html content"));
        migrations.add(Migration.create(new Migrate_FlagsAndStatesToMarkers(this),
                2015, 6, 12, 12, 39,
                "The old flags are not flexible enough. They are replaced by markers in namespaces"));
        migrations.add(Migration.create(new Migrate_SpenToImage(this),
                2015, 6, 12, 12, 40,
                "Spen library has been removed. Convert the type to"));
        migrations.add(Migration.create(new Migrate_RemoveLonelyEntangledAreasDrawing(this),
                2015, 9, 15, 14, 58,
                "Remove all lonely entangled drawing areas"));
        migrations.add(Migration.create(new Migrate_ChangeQRCodeDirectoryToRAW(this),
                2015, 10, 5, 10, 54,
                "QR-Code has moved to RAW-directory"));
        migrations.add(Migration.create(new Migrate_ChangeQRCodeDirectoryToRAW(this),
                2016, 3, 2, 19, 27,
                "cw-resources have now a unified id namespace and smb-vfs lost his host part to be on par with other networks"));
        migrations.add(Migration.create(new Migrate_RewriteVirtualFileSystemToDataSource(this),
                2016, 3, 9, 5, 56,
                "fix up vfs-uris"));
        migrations.add(Migration.create(new Migrate_RewriteUrisInVideoProperties(this),
                2016, 8, 10, 10, 28,
                "fix up vfs-uris in VideoProperties"));

        migrations.addAll(getProjectMigrations());

        return migrations;
    }

    public final Result<None, DSErr> updateStatus(final DTProjectStatus.ProjectStatus status) {
        // The status is written through the extra-action hook, so the save sequence also updates
        // the last-modified time and saves the model.
        return mProject.run(new CWPPUpdateStatus(t -> Scrapers.writeProjectStatus(t, status), mParent.getDeviceId()));
    }

    public final String getId() {
        return mId;
    }

    public CWWorkspace getProjects() {
        return mParent;
    }

    public final Project getProject() {
        return mProject;
    }

    public CWResources getCWResources() {
        return getProjects().getCWResources();
    }

    public final DataSourcePool getDSPool() {
        return mPool;
    }

    /**
     * This is useful, if some data sources are added or replaced over time. It will fill all missing
     * data sources and replace modified data sources
     */
    public final void invalidateDataSourcePool() {
        // A fresh pool is built from the project. The existing pool object is emptied and refilled
        // rather than replaced, so holders of getDSPool() see the new sources.
        DataSourcePool pool = mParent.createPool(mProject);
        for (DataSource ds : mPool.getDataSources()) {
            mPool.remove(ds.getId());
        }
        mPool.addAll(pool);
        // The cache is taken from the fresh pool; it becomes null when that pool has none.
        mPool.setCache(pool.getCache().isPresent() ? pool.getCache().get() : null);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final CWProject<?> other = (CWProject) o;
        // Equality needs both the same id and equal model holders. Two instances with the same id
        // but different models are not equal.
        return mId.equals(other.mId) && (mModel == null ? (other.mModel == null) : mModel.equals(other.mModel));
    }

    @Override
    public int hashCode() {
        int result = mId.hashCode();
        // Uses the same fields as equals() so that equal projects hash alike.
        result = 31 * result + (mModel != null ? mModel.hashCode() : 0);
        return result;
    }

    /**
     * Tries to resolve an id of the "hr" data source to an id of the local file system.
     *
     * @param uri
     * @return
     */
    protected Id translateId(final DataSourcePool source, final Id uri) {
        // Only ids of the "hr" data source are translated. Every failed step below returns the id
        // unchanged.
        if (uri == null || !uri.getDataSourceId().equals("hr")) {
            return uri;
        }

        DataSource ds = source.getDataSource("hr").asNullable();
        if (ds == null) {
            return uri;
        }

        Result<DTO, DSErr> r = DS.get(ds, uri);
        if (!r.isOk()) {
            return uri;
        }


        // Translation needs the DTO to expose a local file; otherwise the "hr" id is kept.
        File asFile = r.get().get(DTLocalFile.class, null);
        if (asFile == null) {
            return uri;
        }

        Optional<Path> path = Path.parse(asFile.getAbsolutePath());
        // The new id points into "local-fs" at the file's absolute path.
        return Id.create("local-fs", path.asNullable());
    }

    /**
     * This tries to transfer the data from the underlying file. It returns the to be used id.
     * This may
     * - return the same id as before, because it is already correctly inside the target pool or
     * - the transferred URI or
     * - the source id if the transfer failed.
     *
     * @param artefactId        The URI to the VDO or VDOLocalFile or a not interpreted id
     * @param artefactPool      The DS where the artefactId is from.
     * @param originArticlePool The DS where the artefactId is from.
     * @param articleAddDS      The DS the artefact should be transferred to.
     * @param tr                For saving the artefact.
     * @param excludeDSids      Can be used to prevent transfer from specific datasources.
     * @param idTranslator      Maps each resolved id to the target file name.
     * @return
     */
    protected Id transferVDO(final Id artefactId,
                             final DataSourcePool artefactPool,
                             final DataSourcePool originArticlePool,
                             final DataSourcePool articleAddDS,
                             final DataSourceTransaction tr,
                             @Nullable final Collection<String> excludeDSids,
                             @Nullable final Function<String, Id> idTranslator) {
        // Already exists within the local DS or can't be resolved
        if (artefactId == null || articleAddDS.canResolve(artefactId) || !artefactPool.canResolve(artefactId)) {
            // Returns the id unchanged when it is null, when the target pool already resolves it,
            // or when the source pool cannot resolve it. Only the case where neither pool resolves
            // it is logged as an error.
            if (artefactId == null) {
                LoggerFactory.getLogger(getClass()).error("transferVDO: Uri is null");
            } else if (!articleAddDS.canResolve(artefactId) && !artefactPool.canResolve(artefactId)) {
                LoggerFactory.getLogger(getClass()).error("transferVDO: Pool could not resolve uri (" + artefactId
                        .toString() + ")");
            }
            return artefactId;
        }

        // Resolve ids of the "hr" data source to local files first.
        final Id resolveId = translateId(artefactPool, artefactId);

        if (excludeDSids != null) {
            // Exclusion is checked against the data source of the translated id, but the original
            // id is returned.
            if (excludeDSids.contains(resolveId.getDataSourceId())) {
                return artefactId;
            }
        }

        // Without a translator the name is a random UUID with no extension, so repeated transfers
        // of the same id give different files.
        final String fileName = idTranslator != null ? idTranslator.apply(resolveId) : UUID.randomUUID().toString();
        DataSource src = artefactPool.getDataSource(resolveId).get();
        // Transferred data always lands under "files" in the target transaction.
        final Path target = Path.create("files", fileName);

        final Result<Path, DSErr> rTransferVDO = src.execute(DataSource.IsolationLevel.None, p ->
                DS.copyBlob(p, resolveId, tr, target)).ifOk(ok -> Result.ok(target));
        if (rTransferVDO.hasErr()) {
            LoggerFactory.getLogger(getClass())
                    .error("transferVDO: Could not copy file for uri (" + resolveId.toString() + ") Err: " +
                                   rTransferVDO.getErr().toString());
        }


        if (rTransferVDO.isOk()) {
            // After a successful copy the entry must exist and carry a DTId; assertOk() fails hard
            // otherwise.
            Result<DTO, DSErr> rDTO = DS.get(tr, rTransferVDO.get()).assertOk();
            Id dtId = rDTO.get().get(DTId.class).assertOk().get();

            // Returns the id of the copy in the target, not a path.
            return dtId;

        }


        // Transfer failed, keep the resolved id.
        return resolveId;
    }

    /**
     * Each call returns a separate mapper with its own name table. Within one mapper the same id
     * always maps to the same name.
     */
    public static Function<String, Id> createDefaultIdMapper() {
        return new Function<String, Id>() {
            // A TreeMap needs ids that can be ordered.
            Map<Id, String> names = new TreeMap<>();

            @NotNull
            @Override
            public synchronized String apply(@NotNull final Id id) {
                final String prev = names.get(id);
                if (prev != null) {
                    return prev;
                }

                String uuid = UUID.randomUUID().toString();
                // do not lose the extension
                final int lastDot = id.getLastSegment().lastIndexOf('.');
                if (lastDot >= 0) {
                    uuid += id.getLastSegment().substring(lastDot);
                }
                names.put(id, uuid);
                return uuid;
            }
        };
    }

    @Override
    public void destroy() {
        // Idempotent: the project is destroyed at most once, and nothing happens if onCreate()
        // never ran.
        if (mProject != null && !mDestroyed) {
            mProject.destroy();
            mDestroyed = true;
        }
    }

    @Override
    public boolean isDestroyed() {
        return mDestroyed;
    }

    /**
     * Guards public operations against use after destroy().
     */
    void checkState() {
        if (mDestroyed) {
            throw new IllegalStateException("already destroyed");
        }
    }

    /**
     * Indicates if data should be saved normally between user interaction, automatically, after a crash or
     * for maintenance.
     */
    public enum SafeKind {
        /**
         * A regular save, e.g. triggered by the user.
         */
        User,
        /**
         * If the apps automatically saves data to prevent dataloss because of a crash, this is a "Auto" save.
         */
        Auto,
        /**
         * If the app crashed and the data needs to be saved, this is a "Crash" save.
         */
        Crash,
        /**
         * A save for maintenance work, this is a "Maintenance" save.
         */
        Maintenance
    }

    public interface AdditionalSafeAction<T> {
        Result<T, DSErr> apply(DataSourceTransaction tr);
    }

    /**
     * Shared save step for all save kinds and for status updates. The subclasses differ only in
     * type, which run() receives as the processor.
     */
    private abstract class CWPPAbsSafe implements ProjectProcessor<None> {
        private final ProjectProcessor<None> mExtraSaveActions;
        private final String mDeviceId;

        public CWPPAbsSafe(AdditionalSafeAction<None> a, String deviceId) {
            // A null action means no extra step; the wrapper also lets the action appear in
            // describe().
            if (a != null) {
                mExtraSaveActions = new ProjectProcessor<None>() {
                    @Override
                    public Result<None, DSErr> apply(DataSourceTransaction tr) {
                        return a.apply(tr);
                    }

                    @Override
                    public
                    @Nullable
                    JSONObject describe() {
                        JSONObject b = new JSONObject();
                        b.put("type", mExtraSaveActions.getClass().getName());
                        return b;
                    }
                };
            } else {
                mExtraSaveActions = null;
            }
            mDeviceId = deviceId;
        }

        public CWPPAbsSafe() {
            this(null, null);
        }

        @Override
        public Result<None, DSErr> apply(final DataSourceTransaction tr) {
            // Extra actions run first in the same transaction; an error from them stops the save
            // before any model data is written.
            if (mExtraSaveActions != null) {
                Result<None, DSErr> r = mExtraSaveActions.apply(tr);
                if (r.hasErr()) {
                    return r;
                }
            }
            // The model is saved only if the last-modified time was written; the saved model is
            // whatever getModel() returns when the processor runs.
            return Scrapers.writeProjectLastMod(tr, System.currentTimeMillis()).ifOk(v -> saveModel(getModel(), tr));
        }

        @Override
        public
        @Nullable
        JSONObject describe() {
            JSONObject b = new JSONObject();
            if (mExtraSaveActions != null) {
                b.put("desc", mExtraSaveActions.describe());
            }
            // The device id may be null when the no-argument constructor was used.
            b.put("deviceId", mDeviceId);
            return b;
        }
    }

    private final class CWPPSaveAuto extends CWPPAbsSafe {
        public CWPPSaveAuto() {
            super();
        }

        public CWPPSaveAuto(AdditionalSafeAction<None> extra, String deviceId) {
            super(extra, deviceId);
        }
    }

    private final class CWPPSaveCrash extends CWPPAbsSafe {
        public CWPPSaveCrash() {
            super();
        }

        public CWPPSaveCrash(AdditionalSafeAction<None> extra, String deviceId) {
            super(extra, deviceId);
        }
    }

    private final class CWPPSaveNormal extends CWPPAbsSafe {
        public CWPPSaveNormal() {
            super();
        }

        public CWPPSaveNormal(AdditionalSafeAction<None> extra, String deviceId) {
            super(extra, deviceId);
        }
    }

    private final class CWPPSaveMaintenance extends CWPPAbsSafe {
        public CWPPSaveMaintenance() {
            super();
        }

        public CWPPSaveMaintenance(AdditionalSafeAction<None> extra, String deviceId) {
            super(extra, deviceId);
        }
    }

    private final class CWPPSaveInit extends CWPPAbsSafe {
        public CWPPSaveInit() {
            super();
        }

        public CWPPSaveInit(AdditionalSafeAction<None> extra, String deviceId) {
            super(extra, deviceId);
        }
    }

    private final class CWPPUpdateStatus extends CWPPAbsSafe {
        public CWPPUpdateStatus(AdditionalSafeAction<None> extra, String deviceId) {
            super(extra, deviceId);
        }
    }

    public interface TemplateWorker<Type extends ProjectDocument> {
        String getValue(CWProject<Type> prj, String templateKey);

        boolean clearImage(CWProject<Type> prj, AreaImage templateImage);
    }

    private final class CWPPLoader implements ProjectProcessor<Optional<Type>> {

        @Override
        public Result<Optional<Type>, DSErr> apply(final DataSourceTransaction tr) {
            // parseModel may be called from any thread; an absent model is passed on as an ok
            // result.
            Optional<Type> parsed = parseModel(tr);
            return Result.ok(parsed);
        }

        /**
         * A description of the processor.
         *
         * @return an empty description
         */
        @Override
        public
        @Nullable
        JSONObject describe() {
            return new JSONObject();
        }
    }
}
