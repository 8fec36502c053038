/*
 * Pushes a locally stored project to the remote CMP service as a queued job and brings both sides
 * into line. process loads the project's index entry and model, and then ensureRemoteRepository
 * opens or creates the remote pack repository. estimateDataTransfer repacks the local wiz
 * repository and collects the pack files and photo resources to send, uploadAndUpdateModel uploads
 * photos and rewrites the model's resource ids, and push sends the wiz history and then updates
 * the remote meta info and preview. For book projects with export enabled, mcfPush also converts
 * the model to an MCF file through PPMConverter and uploads it. Transfer progress is shared across
 * all steps through mBytesToTransfer, mBytesCurrent and mLastProgress, and getCMP caches the
 * chosen session in mSession.
 */
package de.brilaro.cewe.applib.core.service.projects;

import android.graphics.Color;

import com.brilaro.wdg.ITypeface;
import com.brilaro.wiz.MergeStrategy;
import com.brilaro.wiz.Repack;
import com.brilaro.wiz.Wiz;
import com.brilaro.wiz.connector.datasource.WIZDataSource;
import com.brilaro.wiz.exception.LockException;
import com.brilaro.wiz.exception.PullException;
import com.brilaro.wiz.exception.PushException;
import com.brilaro.wiz.remote.RemoteStatus;
import com.brilaro.wiz.remote.WizPackFile;
import com.brilaro.wiz.root.Head;

import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.analytics.actions.ProjectAction;
import de.brilaro.cewe.applib.core.sources.Common;
import de.brilaro.cewe.applib.core.sources.DataSourceHashResources;
import de.brilaro.cewe.applib.core.sources.SourceCWCloud;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.prjcheck.view.UtilProject;
import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.account.session.CMPSession;
import de.brilaro.cewe.cmp2.compat.ISession;
import de.brilaro.cewe.cmp2.compat.UploadOnlySession;
import de.brilaro.cewe.cmp2.photos.CMPPhoto;
import de.brilaro.cewe.cmp2.photos.upload.CMPPartialUpload;
import de.brilaro.cewe.cmp2.projects.CMPNewProject;
import de.brilaro.cewe.cmp2.projects.CMPProject;
import de.brilaro.cewe.cmp2.projects.files.CMPFile;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectIndex;
import de.brilaro.cewe.project.DTArticles;
import de.brilaro.cewe.project.DTRemoteProjectId;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM;
import de.brilaro.cewe.wdyppm.v1.ProjectResourceAccess;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.model.ArticleOrderTxtLines;
import de.brilaro.cewe.xtci.model.InnerElementString;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.io.UtilFile;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.log.Log;
import de.brilaro.ds.cmp.DataSourceCeweMyPhotos;
import de.brilaro.html.Alignment;
import de.brilaro.html.Unit;
import de.brilaro.ppmconverter.AreaHtmlExportData;
import de.brilaro.ppmconverter.PPMConverter;
import de.brilaro.wdg.android.AndroidGraphics;
import de.brilaro.wiz.CMPRemotePackRepository;

import io.ByteProgress;
import io.Streams;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Lang;
import std.None;
import std.Optional;
import std.Panic;
import std.Result;
import std.annotations.NotInMain;
import std.concurrent.Progress;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTHashMD5;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdMirroredLocalFileSystem;
import std.datasource.abstractions.ds.DSTransactionUpdateMessage;
import std.datasource.implementations.DataSourceCache;

/**
 * Job of kind PUSH whose fields hold per-run state: progress counters, the cached session, order
 * data that createNew may replace, and the export folder used by mcfPush. toJson and parse persist
 * only the type, ids, forceLock flag, order data, upload session and required sources.
 */
class ProjectJobPush extends ProjectJob {

    /**
     * Analytics sink for UPLOAD and UPDATE_UP events. It can be null, because the parse
     * constructor never sets it, and ensureRemoteRepository checks for null before each use.
     */
    private AbsAnalyticsCewe mAnalyticsCewe;
    /**
     * Denominator for progress fractions. initTransferProgress resets it, and it then grows while
     * the run goes on, both in the ChattyInputStreamDelegate constructor and in the hash-resource
     * download callback.
     */
    private long mBytesToTransfer;
    /**
     * Bytes reported so far. notifyTransferProgress divides this by mBytesToTransfer.
     */
    private long mBytesCurrent;
    /**
     * Highest fraction published so far. notifyTransferProgress publishes only values at or above
     * it, so the published progress never goes down.
     */
    private float mLastProgress = 0f;
    private ServiceProjects parent;
    /**
     * Temporary export folder. Only the export constructor sets it, and mcfPush deletes it
     * recursively in its finally block.
     */
    private File mcfPath;
    private boolean shouldExport;
    private CWResourcesFactory cwResources;
    /**
     * Remote project id stored by mcfPush before conversion starts, so the uploadFile callback can
     * reload and lock the same remote project.
     */
    private String androidCMPProjectId;

    /**
     * Order data sent with each CMP call. createNew may swap in a copy that carries an XTCI token,
     * or set it to null when only a creation without order data succeeds. Every later call then
     * uses that new value.
     */
    private CMPNewProject.OpsOrderData opsOrderData;

    /**
     * Upload-only session handed in by the caller. getCMP clears it once it has expired. While it
     * is non-null it also stops uploadAndUpdateModel from deleting the lock in its finally block.
     */
    private CMPSession uploadSession;
    /**
     * Session cached by getCMP. Once set, it is returned for the rest of the job.
     */
    private ISession mSession;
    /**
     * Data source ids that need a login. estimateDataTransfer adds ids whose hash lookup was
     * denied, toJson persists the list, and bringRequiredSourcesOnline passes it to
     * Common.bringSourcesOnline.
     */
    private Collection<String> requiredSources;

    /**
     * Constructor without export settings. mcfPath and cwResources stay null and shouldExport
     * stays false, so mcfPush skips the MCF export for this job.
     */
    ProjectJobPush(ServiceProjects parent, String localProjectId, AbsAnalyticsCewe mAnalyticsCewe,
                   CMPNewProject.OpsOrderData opsOrderData, CMPSession uploadSession) {
        super(parent, localProjectId);
        this.mAnalyticsCewe = mAnalyticsCewe;
        this.opsOrderData = opsOrderData;
        this.parent = parent;
        this.uploadSession = uploadSession;
    }

    ProjectJobPush(ServiceProjects parent, String localProjectId, AbsAnalyticsCewe mAnalyticsCewe, CWResourcesFactory cwResources, File exportDir,
                   boolean shouldExport, CMPNewProject.OpsOrderData opsOrderData, CMPSession uploadSession,
                   Collection<String> requiredSources) {
        super(parent, localProjectId);
        this.mAnalyticsCewe = mAnalyticsCewe;
        this.cwResources = cwResources;
        // The folder name combines the local project id with the job id, so each job for the same
        // project writes to its own folder.
        mcfPath = new File(exportDir, "export" + localProjectId + "-" + getJobId());
        this.shouldExport = shouldExport;
        this.opsOrderData = opsOrderData;
        this.parent = parent;
        this.uploadSession = uploadSession;
        this.requiredSources = requiredSources;
    }

    /**
     * Used only by parse. Analytics, resources, export folder and the export flag are not
     * restored, so a job rebuilt from JSON never exports an MCF file.
     */
    private ProjectJobPush(ServiceProjects projectsService, String jobId, String localProjectId,
                           CMPNewProject.OpsOrderData opsOrderData, CMPSession uploadSession, Collection<String> requiredSources) {
        super(projectsService, jobId, localProjectId);
        this.opsOrderData = opsOrderData;
        this.parent = projectsService;
        this.requiredSources = requiredSources;
        // An upload session is kept only if it is upload-only. Otherwise the field stays null and
        // getCMP falls back to the parent's session.
        if (uploadSession != null && uploadSession.getSession().isUploadOnly()) {
            this.uploadSession = uploadSession;
        }
    }

    /**
     * Rebuilds a job from the JSON written by toJson. Returns none for any other "type", including
     * a missing one, which optString maps to the empty string.
     */
    static Optional<ProjectJobPush> parse(ServiceProjects projectsService, JSONObject object) {
        if (object.optString("type", "").equals(QueueJobKind.PUSH.name())) {
            JSONObject opsOrderJsonObj = object.optJSONObject("opsOrderData");
            JSONObject cmpSessionJsonObj = object.optJSONObject("uploadSession");
            JSONArray requiredSources = object.optJSONArray("requiredSources");
            // sources stays null when the array is absent, so a later toJson again leaves out
            // "requiredSources" and the round trip keeps the absent state.
            Collection<String> sources = null;
            if (requiredSources != null) {
                sources = new ArrayList<>(requiredSources.length());
                for (int i = 0; i < requiredSources.length(); ++i) {
                    String nextSrc = requiredSources.getString(i);
                    sources.add(nextSrc);
                }
            }
            // The session is rebuilt from the raw JSON that toJson stored under "uploadSession".
            CMPSession uploadSession = cmpSessionJsonObj != null ? new CMPSession(cmpSessionJsonObj) : null;
            ProjectJobPush job = new ProjectJobPush(projectsService, object.getString("id"), object.getString("localId"), CMPNewProject.OpsOrderData.fromJson(opsOrderJsonObj), uploadSession, sources);
            // forceLock defaults to false for entries written without it.
            job.setForceLock(object.optBoolean("forceLock", false));
            return Optional.some(job);
        }

        return Optional.none();
    }

    @Override
    JSONObject toJson() {
        JSONObject object = new JSONObject();
        object.put("type", getKind().name());
        object.put("localId", getProjectId());
        object.put("id", getJobId());
        object.put("forceLock", isForceLock());
        if (opsOrderData != null) {
            object.put("opsOrderData", opsOrderData.toJson());
        }
        if (uploadSession != null) {
            object.put("uploadSession", uploadSession.getRawJSON());
        }
        if (requiredSources != null) {
            JSONArray jArr = new JSONArray();
            for (String rs : requiredSources) {
                jArr.put(rs);
            }
            object.put("requiredSources", jArr);
        }
        return object;
    }

    @Override
    public void process() throws ProcessingException {
        // Blocks until the job may run, or leaves when it is cancelled, before any index or
        // network work starts.
        waitOrCancel();
        long beforePush = System.currentTimeMillis();
        try {
            Result<DataSource, DSErr> idxResult = getWorkspace().getIndex();
            if (idxResult.hasErr()) {
                throw new ProcessingException("the index cannot be loaded", idxResult.getErr().asException());
            }
            // Index entry of this project. It carries the display name, articles and remote
            // project id that the later steps read.
            DTO dto = DS.get(idxResult.get(), Id.create(idxResult.get().getId(), getProjectId())).getOrThrow(err -> new ProcessingException("the project '" + getProjectId() + "' does not exist in index", err.asException()));

            CWProject project = null;
            try {
                var loadResult = getWorkspace().load(getProjectId());
                // An unsupported protocol version is not treated as an error. The model is skipped
                // and the raw repository is pushed instead.
                if (!loadResult.isErr(DSErr.DSErrType.UnsupportedProtocolVersion)) {
                    project = loadResult.getOrThrow(err -> new ProcessingException("failed load project", err.asException()));
                    // A conversion to supported articles can change the index entry, so the DTO is
                    // read again to get the updated article list.
                    if (ProjectSpecifics.convertToSupportedArticles(parent.getContext(), project)) {
                        dto = DS.get(idxResult.get(), Id.create(idxResult.get().getId(), getProjectId())).getOrThrow(err -> new ProcessingException("the project '" + getProjectId() + "' does not exist in index", err.asException()));
                    }
                    ProjectResourceAccess access = UtilProjectJob.getResourceAccess(project);
                    // Without resource access nothing is pushed, and process returns normally.
                    if (access != null) {
                        pushProject(dto, project, access);
                    }
                } else {
                    pushIncompatibleProject(dto);
                }
            } catch (LockException e) {
                // With forceLock set, the remote lock is deleted when the remote id is known and
                // process is called again from the start. A new project has no remote id, so it is
                // retried directly. Without forceLock the lock conflict becomes a
                // ProcessingException.
                if (isForceLock()) {
                    String prjWIZId = dto.get(DTRemoteProjectId.class, null);
                    if (prjWIZId != null) {
                        deleteLock(prjWIZId);
                        process();
                    } else {
                        LoggerFactory.getLogger(getClass()).info("got lock exception on a new project, missing remoteId -> just try-again");
                        process();
                    }
                } else {

                    throw new ProcessingException(e);
                }
            }
        } finally {
            // Logs the duration in seconds, also when the push failed.
            LoggerFactory.getLogger(getClass()).info("total duration of ProjectJobPush took {}s", (System.currentTimeMillis() - beforePush) / 1000f);
        }
    }

    /**
     * Pushes only the wiz repository of a project whose model cannot be loaded. No photos are
     * uploaded, no ids are rewritten and no MCF export happens.
     */
    private void pushIncompatibleProject(DTO dto) throws ProcessingException, LockException {
        LoggerFactory.getLogger(getClass()).warn("it is not recommended to upload an unsupported project, because it may cause various malfunctions, however there are backup-cases when a user may want to do that...");
        WIZDataSource wizData = (WIZDataSource) getWorkspace().loadProjectDataSource(getProjectId()).get();
        CMPRemotePackRepository remotePack = ensureRemoteRepository(dto, mAnalyticsCewe, wizData.getWiz());
        // The lambda stands in for the resource access and supplies an empty resource list, so
        // only pack files are collected.
        List<DataToTransfer> files = estimateDataTransfer(remotePack, wizData.getWiz(), () -> new ArrayList<>(0));
        // A null list means the local and remote heads already match, so only the upload percent
        // is set.
        if (files != null) {
            initTransferProgress(files);
            push(files, wizData, remotePack, dto);
        }
        getCMP().updateUploadPercent(remotePack.getProject(), 1.0f, opsOrderData).logErr();
    }

    /**
     * Pushes a loaded model: ensures the remote repository, collects transfers, uploads photos and
     * rewrites ids, saves the model, pushes the history and finally runs the optional MCF export.
     */
    private void pushProject(DTO dto, CWProject project, ProjectResourceAccess access) throws ProcessingException, LockException {
        WIZDataSource wizDataSource = (WIZDataSource) project.getData();
        CMPRemotePackRepository remotePack = ensureRemoteRepository(dto, mAnalyticsCewe, wizDataSource.getWiz());
        List<DataToTransfer> files = estimateDataTransfer(remotePack, wizDataSource.getWiz(), access);
        Map<String, String> cmpIdCache = UtilProjectJob.getCmpIdCache(files);

        if (files != null) {
            initTransferProgress(files);
            uploadAndUpdateModel(remotePack.getProject(), access, files, cmpIdCache);
            // The model is saved into its wiz data source before push, so the rewritten resource
            // ids are part of the history that push sends.
            project.save(CWProject.SafeKind.User);
            push(files, wizDataSource, remotePack, dto);
        }

        // Runs even when files is null, so the MCF export is refreshed also when the history
        // itself had nothing to send.
        mcfPush(project, remotePack.getProject(), cmpIdCache);

        getCMP().updateUploadPercent(remotePack.getProject(), 1.0f, opsOrderData);
        ISession session = getCMP();
        // An upload-only session unlocks the remote project for downloads once the whole push,
        // including the MCF file, has finished.
        if (session instanceof UploadOnlySession) {
            ((UploadOnlySession) session).unlockForDownloads(remotePack.getProject());
        }
    }

    /**
     * For book projects with export enabled, converts the model to MCF in mcfPath and uploads
     * data.mcf to the remote project. It replaces an earlier upload when one exists, and marks the
     * meta info with crossPlatformProjectVersion 1. The remote lock is released and the folder
     * deleted in every case.
     */
    private void mcfPush(CWProject project, CMPProject outCmpProject, Map<String, String> cmpIdCache) throws ProcessingException {
        final String cmpProjectId = outCmpProject.getId();

        try {

            if (shouldExport && UtilProject.isBook(project)) {

                // mkdirs returns false if the folder cannot be created, and then the export stops
                // before any conversion.
                if (!mcfPath.mkdirs()) throw new ProcessingException("could not create " + mcfPath.getAbsolutePath());
                androidCMPProjectId = cmpProjectId;
                ISession cmp = getCMP();

                // The converter's hooks are static. They are set right before exportToMCF so they
                // capture this job's cmpIdCache and session: text areas go through
                // areaHtmlCallbackFn, files go through uploadFile, and md5 hashes are resolved to
                // photo ids through getCmpId.
                PPMConverter.setAreaHtmlCallback(this::areaHtmlCallbackFn);
                PPMConverter.setCmpUploader(file -> uploadFile(cmpIdCache, file));
                PPMConverter.setCmpPhotoIdProvider(hashMd5 -> getCmpId(cmpIdCache, cmp, hashMd5));

                PPMConverter.exportToMCF(mcfPath, project, cwResources);

                // Path that exportToMCF is expected to write for this project id.
                File mcfFile = new File(mcfPath, "exportedProject-" + getProjectId() + ".xmcf/data.mcf");
                if (!mcfFile.exists()) {
                    removeRemoteProjectLock(outCmpProject);
                    throw new ProcessingException(mcfFile.getPath() + " does not exists");
                } else {
                    boolean replace = false;
                    Result<List<CMPFile>, DSErr> getResult = getCMP().getFiles(outCmpProject);
                    List<CMPFile> cmpFileList = getResult.getOrThrow(err -> new ProcessingException(err.asException()));
                    // replace is true when the remote project already holds a file titled
                    // MCF_FILE_NAME. Repeated pushes then overwrite that file instead of uploading
                    // a second one.
                    replace = Collections.any(cmpFileList, elem -> elem.getTitle().equals(MCF_FILE_NAME));
                    InputStream ins = new FileInputStream(mcfFile);
                    Result<CMPFile, DSErr> uploadResult = uploadMcf(replace, outCmpProject, ins, mcfFile);
                    ins.close();
                    if (uploadResult.hasErr()) {
                        throw new ProcessingException("Failed to upload/replace mcf-file-postUpload", uploadResult.getErr().asException());
                    }
                    JSONObject clientMeta = new JSONObject(outCmpProject.getClientMetaInfo());
                    // The marker is written only once. When the key already exists, no meta info
                    // update is sent.
                    if (!clientMeta.has("crossPlatformProjectVersion")) {
                        clientMeta.put("crossPlatformProjectVersion", 1);
                        Result<CMPProject, DSErr> r = getCMP().updateMetaInfo(outCmpProject, outCmpProject.getTitle(), clientMeta.toString(), opsOrderData);
                        if (r.hasErr()) {
                            throw new ProcessingException(r.getErr().asException());
                        }
                    }
                }
            }
        } catch (ProcessingException e) {
            throw e;
        } catch (Exception e) {
            throw new ProcessingException(e);
        } finally {
            // The lock is released and the export folder deleted whether the export succeeded,
            // failed or was skipped.
            removeRemoteProjectLock(outCmpProject);
            UtilFile.deleteRecursive(mcfPath); // ignore errors
        }
    }

    /**
     * Content type, format, version and title sent with every MCF upload or replacement.
     * MCF_FILE_NAME is also the title that mcfPush searches for.
     */
    private static String MCF_CONTENT_TYPE = "text/xml";
    private static String MCF_FORMAT = "mcf-file";
    private static String MCF_FILE_NAME = "mcf-file-postUpload";
    private static String MCF_VERSION = "6.3.1";

    /**
     * Replaces or uploads the MCF file with the same arguments. The writer callback copies in into
     * the request stream and closes both streams itself, and close failures are ignored. The order
     * id is sent only when order data is present.
     */
    private Result<CMPFile, DSErr> uploadMcf(boolean allowOverwrite,
                                             CMPProject cmpProject, InputStream in, File mcfFile) throws ProcessingException {
        if (allowOverwrite) {
            return getCMP().replace(cmpProject, MCF_FILE_NAME, MCF_FORMAT, MCF_VERSION, MCF_CONTENT_TYPE, out -> {
                try {
                    Streams.transfer(in, out);
                } finally {
                    try {
                        in.close();
                        out.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }, mcfFile.length(), opsOrderData != null ? opsOrderData.orderId : null);
        } else {
            return getCMP().upload(cmpProject, MCF_FILE_NAME, MCF_FORMAT, MCF_VERSION, MCF_CONTENT_TYPE, out -> {
                try {
                    Streams.transfer(in, out);
                } finally {
                    try {
                        in.close();
                        out.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }, mcfFile.length(), opsOrderData != null ? opsOrderData.orderId : null);
        }
    }

    /**
     * Releases the remote lock without ever throwing. A failure to get a session and an error
     * result are both only logged.
     */
    private void removeRemoteProjectLock(CMPProject outCmpProject) {
        Result<None, DSErr> result = null;
        try {
            result = getCMP().deleteLock(outCmpProject);
        } catch (ProcessingException e) {
            LoggerFactory.getLogger(ProjectJobPush.class).error("Unable to remove lock", e);
        }
        if (result != null && result.hasErr()) {
            LoggerFactory.getLogger(ProjectJobPush.class).error("Unable to remove lock", result.getErr().asException());
        }
    }

    /**
     * Creates a new remote repository from the index entry. A project without articles gets
     * article 0, shipping group 0 and type "unknown". If creation fails with order data, it
     * retries with a copy that carries the current XTCI token and then without any order data, and
     * keeps the order data of the attempt that succeeded.
     */
    private CMPRemotePackRepository createNew(ISession cmp, DTO dto)
            throws ProcessingException, LockException {

        String projectName = dto.get(DTDisplayName.class, "Unnamed project");
        DTArticles.CWArticles cwArticles = dto.get(DTArticles.class, DTArticles.CWArticles.empty());
        CWResources cwResources = getCwResources();
        int keyAccountId = getKeyaccount();
        // Only the first article counts. Its id must be a decimal string, because Integer.parseInt
        // reads it.
        int articleId = cwArticles.getArticles().isEmpty() ? 0 : Integer.parseInt(cwArticles.getArticles().get(0).getId());
        int shippingGroup = 0;
        String type = "unknown";
        String editorName = getProductDescription(dto);

        if (articleId != 0) {
            try {
                int articleShippingGroup = cwResources.getArticleProvider().getShippingGroupOfArticle(articleId);
                // The shipping group and the type are assigned only after both lookups succeed.
                // For an unknown article, the defaults from above stay in place.
                type = parseOrderTxtType(cwResources.getArticleProvider().getArticleById(articleId).getOrderTxtLines());
                shippingGroup = articleShippingGroup;
            } catch (EntityNotFoundException e) {

                LoggerFactory.getLogger(getClass()).error("article is unkown, the current tradingPartner does not support the article anymore: " + articleId, e);
            }
        }

        String clientMetaInfo = CFWAClientMetaInfo.fromDTO(dto).toJson().toString();
        Result<CMPRemotePackRepository, DSErr> repositoryResult = CMPRemotePackRepository.createNew(cmp, projectName, keyAccountId, shippingGroup, articleId, type, editorName, clientMetaInfo, opsOrderData);
        // The retries run only when order data was given and an XTCI session exists. Otherwise the
        // first error is thrown below.
        if (repositoryResult.hasErr() && opsOrderData != null) {
            CMPNewProject.OpsOrderData newOpsOrderData = new CMPNewProject.OpsOrderData(opsOrderData);
            if (substituteXtciSession(newOpsOrderData)) {
                repositoryResult = CMPRemotePackRepository.createNew(cmp, projectName, keyAccountId, shippingGroup, articleId, type, editorName, clientMetaInfo, newOpsOrderData);
                if (!repositoryResult.hasErr()) {
                    // The token-bearing copy becomes the job's order data, so later meta info and
                    // upload calls use the same token.
                    opsOrderData = newOpsOrderData;
                } else {
                    // Last try without order data. On success the field is set to null, so later
                    // calls also go without it.
                    repositoryResult = CMPRemotePackRepository.createNew(cmp, projectName, keyAccountId, shippingGroup, articleId, type, editorName, clientMetaInfo, null);
                    if (repositoryResult.isOk()) {
                        opsOrderData = null;
                    }
                }
            }
        }

        if (repositoryResult.hasErr()) {
            throw new ProcessingException("failed to create a new remote repository", repositoryResult.getErr().asException());
        }
        // An upload-only session is told which project was created, since its later calls refer to
        // that project.
        if (cmp instanceof UploadOnlySession) {
            ((UploadOnlySession) cmp).setProject(repositoryResult.get().getProject());
        }

        return repositoryResult.get();

    }

    /**
     * Adds the current XTCI session token to the given OpsOrderData instance, if one is available.
     *
     * @param newOpsOrderData the instance to receive the token
     * @return 'true' if an XtciToken was found and added to the new 'opsOrderData' instance
     * else 'false'
     */
    private boolean substituteXtciSession(CMPNewProject.OpsOrderData newOpsOrderData) {
        XTCIService xtciService = parent.getXtciService();
        if (xtciService == null) {
            return false;
        }
        String currSession = xtciService.getSession();
        if (currSession == null) {
            return false;
        }
        // The token is written into the copy passed in, so the job's own opsOrderData changes only
        // when createNew adopts that copy.
        newOpsOrderData.xtciToken = currSession;
        return true;

    }

    /**
     * Returns the editor name of the first article, or the display name in single quotes. A
     * project named Holiday without articles, or whose article is unknown, yields 'Holiday'.
     */
    private String getProductDescription(DTO dto) {
        String projectName = dto.get(DTDisplayName.class, "Unnamed project");
        DTArticles.CWArticles cwArticles = dto.get(DTArticles.class, DTArticles.CWArticles.empty());
        CWResources cwResources = getCwResources();
        int articleId = cwArticles.getArticles().isEmpty() ? 0 : Integer.parseInt(cwArticles.getArticles().get(0).getId());
        String editorName = "'" + projectName + "'";
        if (articleId != 0) {
            try {
                editorName = cwResources.getArticleProvider().getArticleById(articleId).getEditorName();
            } catch (EntityNotFoundException e) {

                LoggerFactory.getLogger(getClass()).error("article is unkown, the current tradingPartner does not support the article anymore: " + articleId, e);
            }
        }

        return editorName;
    }

    /**
     * Returns the text after the first five characters of the first order line that starts with
     * "TYPE". For example "TYPE=ABC" yields "ABC". A null argument or no matching line gives the
     * fallback.
     */
    private String parseOrderTxtType(@Nullable ArticleOrderTxtLines orderTxtLines) {
        if (orderTxtLines != null) {
            List<InnerElementString> list = orderTxtLines.getLines();
            for (InnerElementString row : list) {
                if (row.getValue().startsWith("TYPE")) {
                    return row.getValue().substring(5);
                }
            }
        }
        return "unkown";
    }

    /**
     * Links the local project to a remote project. It writes the remote id into the local
     * project's data source, then makes sure the remote client meta info names this local project
     * id.
     */
    private void connect(CMPProject project, DTO dto) throws ProcessingException {
        // The local project id is the last segment of the index entry's id.
        String projectId = dto.get(DTId.class).get().getLastSegment();
        Result<DataSource, DSErr> result = getWorkspace().loadProjectDataSource(projectId);
        if (result.hasErr()) {
            throw new ProcessingException("failed to load project datasource " + projectId, result.getErr().asException());
        }
        WIZDataSource dataSource = (WIZDataSource) result.get();
        try {
            dataSource.execute(DataSource.IsolationLevel.Default, tx -> {
                tx.getAbstraction(DSTransactionUpdateMessage.class).ifOk(mgs -> mgs.setMessage("pushing project -> locally updating remote project-id"));
                CWProjectIndex.writeRemoteProjectId(tx, project.getId());
                return Result.none();
            }).assertOk();
        } finally {
            // The data source is destroyed even when the transaction fails. assertOk turns a
            // failed transaction into an exception before this finally runs.
            Lang.destroy(dataSource);
        }

        try {
            // Remote projects without meta info are read as an empty JSON object.
            CFWAClientMetaInfo metaInfo = CFWAClientMetaInfo.fromJson(new JSONObject(project.getClientMetaInfo() != null ? project.getClientMetaInfo() : new JSONObject().toString()));
            // The meta info is updated only when the stored local id differs, which saves a remote
            // call on repeated pushes.
            if (!metaInfo.getLocalProjectId().equals(projectId)) {
                metaInfo = CFWAClientMetaInfo.setLocalProjectId(metaInfo, projectId);
                Result<CMPProject, DSErr> updateResult = getCMP().updateMetaInfo(project, project.getTitle(), metaInfo.toJson().toString(), opsOrderData);
                if (updateResult.hasErr()) {
                    throw new ProcessingException("failed to update meta info", updateResult.getErr().asException());
                }
            }
        } catch (JSONException e) {
            throw new ProcessingException("cannot read the metaInfo: " + (project.getClientMetaInfo() != null ? project.getClientMetaInfo() : ""), e);
        }
    }

    /**
     * Returns the remote repository for this project. Without a remote id, or with an upload-only
     * session, a new one is created and connected. Otherwise the existing one is opened and
     * synced. A repository that was deleted, or that lacks its commit metadata, is created again.
     * Either way the upload percent is reset to 0.
     */
    private CMPRemotePackRepository ensureRemoteRepository(DTO dto, AbsAnalyticsCewe mAnalyticsCewe, Wiz wiz) throws ProcessingException, LockException {
        CMPRemotePackRepository remotePack = null;
        String remoteId = dto.get(DTRemoteProjectId.class, null);
        if (remoteId == null) {
            remotePack = createNew(getCMP(), dto);
            connect(remotePack.getProject(), dto);

            if (mAnalyticsCewe != null) {
                mAnalyticsCewe.eventProject(ProjectAction.UPLOAD);
            }
        } else {
            Result<CMPRemotePackRepository, DSErr> openResult = null;
            // Upload-only sessions never open an existing repository. openResult stays null, so
            // the last branch creates a new one.
            boolean shouldCreate = uploadSession != null && uploadSession.getSession().isUploadOnly();
            if (!shouldCreate) {
                openResult = CMPRemotePackRepository.open(getCMP(), remoteId, opsOrderData);
            }
            if (openResult != null && openResult.isOk()) {
                remotePack = openResult.get();
                if (wiz != null) {
                    try {
                        // Fetching the remote status syncs the wiz remote with the CMP remote. The
                        // error it throws when the remote lacks its commit metadata, recognized by
                        // the message below, leads to a new remote project.
                        wiz.getRemoteStatus(remotePack, isForceLock());// sync wiz remote with cmp remote
                    } catch (PullException e) {
                        if (Objects.traceContainsMessage(e, "CMPErr[ObjectNotFound]: 'no file with name commits.master.meta was found'")) {
                            remotePack = createNew(getCMP(), dto);
                            connect(remotePack.getProject(), dto);
                        } else {
                            throw new ProcessingException(e);
                        }
                    }
                }
            } else if (openResult != null && !openResult.isErr(DSErr.DSErrType.ResourceNotFound)) {
                throw new ProcessingException(openResult.getErr().asException());
            } else {
                remotePack = createNew(getCMP(), dto);
                connect(remotePack.getProject(), dto);
            }
            if (mAnalyticsCewe != null) {

                mAnalyticsCewe.eventProject(ProjectAction.UPDATE_UP);
            }
        }

        getCMP().updateUploadPercent(remotePack.getProject(), 0.0f, opsOrderData);

        return remotePack;
    }

    @Nullable
    private List<DataToTransfer> estimateDataTransfer(CMPRemotePackRepository pack, Wiz wiz, ProjectResourceAccess access) throws ProcessingException, LockException {
        long startEstimation = System.currentTimeMillis();
        List<DataToTransfer> files = new ArrayList<>();
        List<RemoteStatus> status;
        try {
            // Upload-only sessions get no remote status. The estimate then takes the initial-push
            // branch below, which repacks everything into one file.
            if (isUploadOnlySession()) {
                status = Collections.emptyList();
            } else {
                status = wiz.getRemoteStatus(pack, isForceLock());
            }
        } catch (PullException e) {
            throw new ProcessingException(e);
        }
        long beforeRepack = System.currentTimeMillis();
        if (status.size() > 0) {
            RemoteStatus remote = status.get(0);
            if (remote.getRemoteWizMeta() != null && remote.getLocalHead() != null) {
                Head rhead = null;
                for (Head h : remote.getRemoteWizMeta().getHeads()) {
                    if (h.getName().equals(remote.getBranch())) {
                        rhead = h;
                        break;
                    }
                }
                // Heads match when the local head hash equals the commit of the remote head whose
                // name equals the status branch. Nothing is repacked then.
                if (rhead != null && remote.getLocalHead().getHash().equals(rhead.getCommit())) {
                    LoggerFactory.getLogger(getClass()).info("remote and local head are identical, nothing to do");
                    return null; // no need
                }
            }
            LoggerFactory.getLogger(getClass()).info("starting to repack wiz repository to perform push operation: {}...", wiz.getFolder());
            for (WizPackFile f : remote.getPacksLocal()) {
                LoggerFactory.getLogger(getClass()).info("local pack file: {}", f);
            }
            for (WizPackFile f : remote.getPacksRemote()) {
                LoggerFactory.getLogger(getClass()).info("remote pack file: {}", f);
            }
            try {
                // The list starts with all remote packs and adds every local pack above 4 MiB
                // (4194304 bytes). A 5 MiB local pack is added, while a 3 MiB one is not.
                List<WizPackFile> filesToMerge = new ArrayList<>(remote.getPacksRemote());
                for (WizPackFile local : remote.getPacksLocal()) {
                    if (local.getSize() > 1024L * 1024L * 4L) { // the remote has some pack files, which can be potentially big,
                        // do not try to combine and repack all of the other stuff,
                        // just ignore extra files, which cannot be found on the remote side (e.g. from cloned operation)
                        filesToMerge.add(local);
                        LoggerFactory.getLogger(getClass()).info("ignore local pack file, which is to large to repack: {}", local);
                    }
                }
                wiz.repack(Repack.toSingleFile(filesToMerge));
            } catch (IOException e) {
                throw new ProcessingException("failed to repack repository for push", e);
            }
            LoggerFactory.getLogger(getClass()).info("repack complete");
            // After repacking, each local pack that the remote does not list becomes a PROJECT
            // entry under the "packs" id with its own size.
            for (WizPackFile f : wiz.getPackFiles()) {
                LoggerFactory.getLogger(getClass()).info("local pack file: {}", f);
                if (!remote.getPacksRemote().contains(f)) {
                    files.add(new DataToTransfer(DataToTransfer.DataType.PROJECT, Id.create("packs", f.getId()), f.getId(), f.getSize(), Optional.none()));
                }
            }
        } else {
            try {
                // No pack entries are listed in this branch. Only the resource entries below are
                // added.
                wiz.repack(Repack.toSingleFile());
            } catch (IOException e) {
                throw new ProcessingException("failed to repack initial repository for push", e);
            }
        }
        LoggerFactory.getLogger(getClass()).info("repacking took {}s", (System.currentTimeMillis() - beforeRepack) / 1000f);
        // Distinct, non-null resource ids of the model. Duplicates collapse, so each resource is
        // looked up once.
        Set<Id> ids = Collections.asSet(Collections.filterNotNull((Collections.map(access.getResources(), ProjectResourceAccess.ResourceHolder::getId))));
        List<String> cmpDsrcErr = new ArrayList<>();
        // Maps each id to its md5 hash. A failure maps to null, and an AuthenticationDenied
        // anywhere in the cause chain also records the id's data source.
        Map<Id, String> onlineIdMd5 = Collections.associateWith(ids, id -> {
            try {
                return UtilProjectJob.getHash(getPool(), id);
            } catch (Exception e) {
                Lang.matchTrace(e, Lang.unmatched(unmatched -> Result.none()), Lang.is(DSErr.class, DSErr.DSErrType.AuthenticationDenied, err -> {
                    LoggerFactory.getLogger(getClass()).error("Authentication denied for " + id.toString());
                    cmpDsrcErr.add(id.getDataSourceId());
                    return Result.none();
                }));
                return null;
            }
        });

        // Denied sources are merged into requiredSources without duplicates before failing, so
        // bringRequiredSourcesOnline can log them in.
        if (cmpDsrcErr.size() > 0) {
            if (requiredSources == null) {
                requiredSources = new ArrayList<>();
            }
            for (String dsId : cmpDsrcErr) {
                if (!requiredSources.contains(dsId)) {
                    requiredSources.add(dsId);
                }
            }

            throw new ProcessingException("Login for sources failed");
        }

        List<Id> cmp = new ArrayList<>();
        List<Id> hr = new ArrayList<>();
        List<Id> upload = new ArrayList<>();
        // Splits ids by data source: "cwcloud" ids are already remote photos, "hr" ids are hash
        // resources, and "cw" ids are skipped. Any other id is uploaded only when it has a hash,
        // so ids whose hash failed are dropped.
        for (Id id : ids) {
            // idea: try to infer upload on online hash or if not, or does not exist there, directly upload
            switch (id.getDataSourceId()) {
                case "cwcloud":
                    cmp.add(id);
                    break;
                case "hr":
                    hr.add(id);
                    break;

                case "cw":
                    break;
                default:
                    String hash = onlineIdMd5.get(id);
                    if (hash != null) {

                        upload.add(id);
                        LoggerFactory.getLogger(getClass()).info("mark to upload: {}", id);
                    }
                    break;
            }
        }

        // Remote photos that cannot be fetched in detail are left out. The rest get size 0,
        // because nothing has to be sent for them.
        for (Id id : cmp) {
            Result<CMPPhoto, DSErr> detailedPhotoResult = getCMP().getDetailedPhoto(id.getLastSegment());
            if (detailedPhotoResult.isOk()) {
                files.add(new DataToTransfer(DataToTransfer.DataType.CMP, id, id.getLastSegment(), 0, Optional.some(detailedPhotoResult.get())));
            }
        }

        Map<String, CMPPhoto> md5Cmp;
        // Without an md5 lookup in upload-only sessions, every upload candidate and every "hr"
        // resource falls to its "push it" branch.
        if (isUploadOnlySession()) {
            md5Cmp = java.util.Collections.emptyMap();
        } else {
            md5Cmp = UtilProjectJob.getOnlinePhotosByHashes(getCMP(), onlineIdMd5.values());
        }

        for (Id id : upload) {
            // A remote photo with the same md5 is reused instead of uploading the bytes again.
            // initTransferProgress then leaves its size out of the total.
            CMPPhoto photo = md5Cmp.get(onlineIdMd5.get(id));
            if (photo != null) {
                // we don't need to push it, it is already there
                files.add(new DataToTransfer(DataToTransfer.DataType.CMP, id, photo.getName(), photo.getFilesize().intValue(), Optional.some(photo)));
            } else {
                // push it, the file size is still needed
                Result<DTO, DSErr> getDTOResult = DS.get(getPool(), id);
                if (getDTOResult.logErr().hasErr()) {
                    LoggerFactory.getLogger(getClass()).info("ignore: unable to grab DTO from {}", id);
                    continue;
                }
                // -1 is the marker for a missing DTBlobSize. In that case the whole stream is read
                // into a null sink just to count its bytes.
                long blobSize = getDTOResult.get().get(DTBlobSize.class, -1L);
                if (blobSize == -1) {
                    LoggerFactory.getLogger(getClass()).info("{} -> does not have DTBlobSize, need to read entire file first :(", id);
                    Result<Long, DSErr> readResult = DS.read(getPool(), id, in -> Result.ok(Streams.transfer(in, new Streams.NullOutputStream())));
                    if (readResult.logErr().hasErr()) {
                        LoggerFactory.getLogger(getClass()).info("ignore: unable to read size from {}", id);
                        continue;
                    }
                    blobSize = readResult.get();
                }
                String name = getDTOResult.get().get(DTDisplayName.class, id.getLastSegment());
                files.add(new DataToTransfer(DataToTransfer.DataType.CMP, id, name, blobSize, Optional.none()));
            }
        }
        // Hash resources are reused by md5 when they are online. Otherwise the local file's length
        // is used, and a resource found neither online nor offline is skipped with a warning.
        for (Id id : hr) {
            CMPPhoto photo = md5Cmp.get(onlineIdMd5.get(id));
            if (photo != null) {
                // we don't need to push it, it is already there
                files.add(new DataToTransfer(DataToTransfer.DataType.CMP, id, id.getLastSegment(), 0, Optional.some(photo)));
            } else {
                // push it, the file size is still needed
                Result<File, DSErr> local = getHashResources().getLocalFile(id);
                if (local.isOk()) {
                    String name = local.get().getName();
                    files.add(new DataToTransfer(DataToTransfer.DataType.CMP, id, name, local.get().length(), Optional.none()));
                } else {
                    LoggerFactory.getLogger(getClass()).warn("the hash-resource {} is neither available online nor offline. Reason: {}", id, local.getErr());
                }

            }
        }

        LoggerFactory.getLogger(getClass()).info("collected files to transfer: {}", files.size());
        for (DataToTransfer f : files) {
            LoggerFactory.getLogger(getClass()).info("  {}", f);
        }
        LoggerFactory.getLogger(getClass()).info("-");
        LoggerFactory.getLogger(getClass()).info("estimation took {}s", (System.currentTimeMillis() - startEstimation) / 1000f);
        return files;
    }


    /**
     * Uploads one photo from the opened stream into the locked project. The delegate adds blobSize
     * to the expected total and reports every byte read as progress. The read callback cannot
     * throw ProcessingException, so the exception is wrapped as a DSErr and unwrapped again by
     * the caller's getOrThrow.
     */
    public Result<Result<CMPPartialUpload, DSErr>, DSErr> uploadMediaFromStream(CMPProject lockedProject, DataToTransfer toWrite, long blobSize, InputStream in) {
        try {
            return Result.ok(getCMP().uploadMedia(lockedProject, toWrite.getName(), new ChattyInputStreamDelegate(in, blobSize), blobSize, opsOrderData));
        } catch (ProcessingException e) {
            return Result.err(DSErr.auto(e));
        }
    }

    private void uploadAndUpdateModel(CMPProject project, ProjectResourceAccess access, List<DataToTransfer> files, Map<String, String> cmpIdCache) throws ProcessingException {
        Result<CMPProject, DSErr> lockResult;
        // Upload-only sessions skip the force lock and work on the project as it was given.
        if (isUploadOnlySession()) {
            lockResult = Result.ok(project);
        } else {
            lockResult = getCMP().forceLock(project);
        }
        if (lockResult.hasErr()) {
            throw new ProcessingException("cannot lock project " + project.getId(), lockResult.getErr().asException());
        }
        Map<Id, String> newPhotoIds = new TreeMap<>();
        Map<String, CMPPartialUpload> uploadMap = new TreeMap<>();
        Map<String, String> fileNameMap = new TreeMap<>();
        CMPProject lockedProject = lockResult.get();
        try {
            ISession cmp = getCMP();
            List<CMPPhoto> connectedMedia;
            if (isUploadOnlySession()) {
                // upload-only sessions do not list the connected media
                connectedMedia = Collections.emptyList();
            } else {
                Result<List<CMPPhoto>, DSErr> connectedMediaResult = getCMP().listConnectedMedia(lockedProject);
                connectedMedia = connectedMediaResult.getOrThrow(err -> new ProcessingException("failed to get connected media", err.asException()));
            }
            getCMP().updateUploadPercent(lockedProject, 0.0f, opsOrderData).logErr();
            // Ids already connected to the project. Ids added during the loop keep a photo from
            // being connected twice when several resources share it.
            List<String> connectedPhotoIds = Collections.map(connectedMedia, CMPPhoto::getId);
            // step I: upload photos
            for (DataToTransfer toWrite : files) {
                // PROJECT entries are pack files, which push sends later.
                if (toWrite.getDataType() != DataToTransfer.DataType.CMP) {
                    continue; // only photo resources are uploaded here
                }
                DataSource src = getPool().getDataSource(toWrite.getId()).asNullable();
                if (src == null) {
                    LoggerFactory.getLogger(getClass()).info("ignore: no datasource to resolve {}", toWrite.getId());
                    continue;
                }
                final CMPPhoto existing = toWrite.getCMPExisting().asNullable();
                if (existing != null) {
                    if (!connectedPhotoIds.contains(existing.getId())) {
                        getCMP().connectMedia(lockedProject, java.util.Collections.singletonList(existing.getId())).getOrThrowCause(e -> new ProcessingException("failed to connect existing media " + toWrite.getId() + " -> " + existing.getId(), e));
                        connectedPhotoIds.add(existing.getId()); // for local caching purposes
                    }
                    newPhotoIds.put(toWrite.getId(), existing.getId());
                    LoggerFactory.getLogger(getClass()).info("replacing {} using existing photo {}", toWrite.getId(), existing.getId());
                } else {
                    Result<DTO, DSErr> getDTOResult = DS.get(src, toWrite.getId());
                    if (getDTOResult.logErr().hasErr()) {
                        LoggerFactory.getLogger(getClass()).info("ignore: unable to grab DTO from {}", toWrite.getId());
                        continue;
                    }

                    // The stream is read once to get the exact byte count. That count is passed to
                    // uploadMedia and added to the progress total before the second read uploads
                    // the bytes.
                    Result<Long, DSErr> readResult = DS.read(src, toWrite.getId(), in -> Result.ok(Streams.transfer(in, new Streams.NullOutputStream())));
                    if (readResult.logErr().hasErr()) {
                        LoggerFactory.getLogger(getClass()).info("ignore: unable to read size from {}", toWrite.getId());
                        continue;
                    }
                    long blobSize = readResult.get();
                    Result<Result<CMPPartialUpload, DSErr>, DSErr> upResult = DS.read(src, toWrite.getId(), in -> uploadMediaFromStream(lockedProject, toWrite, blobSize, in));

                    // The outer result holds read errors, including a ProcessingException wrapped
                    // by uploadMediaFromStream. The inner result holds upload errors.
                    CMPPartialUpload partialUpload = upResult.getOrThrow(err -> new ProcessingException("failed to uploadMedia (read/write)", err.asException())).getOrThrow(err -> new ProcessingException("failed to uploadMedia", err.asException()));
                    // The md5-to-id entry lets the converter's getCmpId hook resolve this photo
                    // without a remote search.
                    UtilProjectJob.putCmpId(cmpIdCache, partialUpload);

                    connectedPhotoIds.add(partialUpload.getId()); // for local caching purposes
                    newPhotoIds.put(toWrite.getId(), partialUpload.getId());
                    uploadMap.put(partialUpload.getId(), partialUpload);
                    fileNameMap.put(partialUpload.getId(), toWrite.getName());
                    LoggerFactory.getLogger(getClass()).info("replacing {} using new photo {}", toWrite.getId(), partialUpload);
                }

            }

            DataSourceHashResources hashResources;
            List<Id> hashOnly;
            // CLOUD_STYLE points holders straight at CMP photo ids. LOCAL_STYLE points them at md5
            // hash-resource ids and gathers the ones that need downloading in hashOnly. Any other
            // mode raises a Panic.
            switch (getOnlineResourceMode()) {
                case CLOUD_STYLE:
                    hashResources = null;
                    hashOnly = null;
                    break;
                case LOCAL_STYLE:
                    hashResources = getHashResources();
                    hashOnly = new ArrayList<>();
                    break;
                default:
                    throw new Panic();
            }

            // step II: update references with the final new ids
            for (ProjectResourceAccess.ResourceHolder holder : access.getResources()) {
                Id id = holder.getId();
                if (id == null) {
                    // unknown resources are ignored from the model
                    continue;
                }

                // hashOnly is null only in cloud style. A resource without a new upload keeps its
                // id.
                if (hashOnly == null) {
                    // cloud style
                    String cid = newPhotoIds.get(id);
                    if (cid != null) {
                        // An upload that returned photo id 42 turns the holder into a child id of
                        // DataSourceCeweMyPhotos.PHOTO_ID with last segment 42.
                        holder.setId(Id.createChild(DataSourceCeweMyPhotos.PHOTO_ID, cid));
                    }
                } else if (uploadSession != null) {
                    Id replacementId = getUploadOnlyReplacement(holder, newPhotoIds, uploadMap, fileNameMap, hashOnly);
                    if (replacementId != null) {
                        holder.setId(replacementId);
                    }
                } else {
                    // In local style the photo comes from the newly assigned id or, for "cwcloud"
                    // ids, from the original id. Resources with neither keep their id.
                    CMPPhoto photo = null;
                    String cmpId = newPhotoIds.get(id);
                    if (cmpId != null) {
                        Result<CMPPhoto, DSErr> photoResult = cmp.getDetailedPhoto(cmpId);
                        if (photoResult.isOk()) {
                            photo = photoResult.get();
                        } else {
                            LoggerFactory.getLogger(getClass()).error("Failed to get photo: " + id, photoResult.getErr().asException());
                        }
                    }
                    if (photo == null && id.getDataSourceId().equals("cwcloud")) {
                        Result<CMPPhoto, DSErr> photoResult = cmp.getDetailedPhoto(id.getLastSegment());

                        if(photoResult.isOk()){
                            photo = photoResult.get();
                        }else{
                            LoggerFactory.getLogger(getClass()).error("Failed to get photo: " + id, photoResult.getErr().asException());
                        }
                    }
                    String originalName = null;
                    if (photo != null) {
                        // Without an md5 the details are fetched again and originalName stays
                        // null, so the photo's own name is used below. With an md5, the service's
                        // guess of the original file name is tried.
                        if (photo.getMD5Hash() == null) {
                            try {
                                Result<CMPPhoto, DSErr> photoResult = cmp.getDetailedPhoto(photo.getId());
                                if (photoResult.isOk()) {
                                    photo = photoResult.get();
                                } else {
                                    Log.e(getClass(), "Cannot get details: " + photo.getName(), photoResult.getErr().asException());
                                }
                            } catch (Exception e) {
                                Log.e(getClass(), "Cannot get details: " + photo.getName(), e);
                            }
                        } else {
                            originalName = getCMP().tryGuessOriginalFilename(photo);
                        }
                    }

                    if (photo != null) {
                        if (originalName == null) {
                            originalName = photo.getName();
                        }

                        // The hash id is built from md5, size and name. When updateHrLink cannot
                        // link a matching local file, the id goes into hashOnly and is downloaded
                        // below.
                        Id mdId = hashResources.createMD5Id(photo.getMD5Hash(), photo.getFilesize().intValue(), originalName);
                        boolean changed = updateHrLink(hashResources, id, photo.getMD5Hash(), photo.getFilesize().intValue());
                        if (!changed) {
                            hashOnly.add(mdId);
                        }
                        holder.setId(mdId);
                        UtilProjectJob.putCmpId(cmpIdCache, photo);
                    }
                }
            }
            if (hashOnly != null) {
                LoggerFactory.getLogger(getClass()).info("need to convert additional {} remote files into local hash-resources", hashOnly.size());
                // The download adds each new maximum to the total once. A first report with max
                // 2000 adds 2000, later reports with the same max add nothing, and every report
                // adds its delta to the current bytes.
                hashResources.createProvider(DataSourceHashResources.HRMode.JUST_DOWNLOAD, hashOnly).downloadResources(new Progress<ByteProgress>() {
                    long lastAddedMax = -1;

                    @Override
                    public void publishProgress(ByteProgress progress) {
                        if (lastAddedMax == -1 || progress.getMax() != lastAddedMax) {
                            mBytesToTransfer += progress.getMax();
                            lastAddedMax = progress.getMax();
                        }
                        notifyTransferProgress(progress.getDelta());
                    }

                    @Override
                    public boolean isInterrupted() {
                        return getProgressContext().isInterrupted();
                    }
                });
            }
        } finally {
            // The lock is released only when no upload session was handed in, the same condition
            // under which none of the upload-session paths were taken.
            if (uploadSession == null) {
                getCMP().deleteLock(lockedProject).logErr();
            }
        }
    }

    /**
     * Returns the original id when no upload replaced it. It returns null when the new id came
     * from an existing photo rather than an upload in uploadMap, and the caller then keeps the
     * holder's id. Otherwise it returns an md5 hash-resource id, and adds that id to hashOnly when
     * no local file could be linked.
     */
    protected Id getUploadOnlyReplacement(ProjectResourceAccess.ResourceHolder holder, Map<Id, String> newPhotoIds,
                                          Map<String, CMPPartialUpload> uploadMap, Map<String, String> fileNameMap,
                                          List<Id> hashOnly) throws ProcessingException {
        Id id = holder.getId();
        String uploadId = newPhotoIds.get(id);
        if (uploadId == null) {
            // There is no replacement for this id, keep original one
            return id;
        }

        DataSourceHashResources hashResources = getHashResources();
        CMPPartialUpload partialUpload = uploadMap.get(uploadId);
        if (partialUpload == null) {
            return null;
        }

        Id mdId = hashResources.createMD5Id(partialUpload.getMd5Hash(), partialUpload.getFilesize(), fileNameMap.get(uploadId));
        boolean changed = updateHrLink(hashResources, id, partialUpload.getMd5Hash(), partialUpload.getFilesize());
        if (!changed) {
            hashOnly.add(mdId);
        }
        return mdId;
    }

    /**
     * Links the local file of id to the remote md5 when the local copy still matches the remote
     * one. Returns true when a link was made, and false when there is no non-empty local file or
     * when the cached md5 or size differ from the remote values.
     */
    protected boolean updateHrLink(DataSourceHashResources hashResources, Id id, String md5Hash, long filesize) {
        boolean currentIsTrashed = false;
        Result<DTO, DSErr> dtoResult = DataSourceCache.getDTO(getPool().getCache().asNullable(), getPool(), id);
        if (dtoResult.isOk()) {
            String md5 = dtoResult.get().get(DTHashMD5.class, null);
            Long size = dtoResult.get().get(DTBlobSize.class, null);
            // A cached entry without DTBlobSize compares unequal, so it counts as trashed too. For
            // example, a local md5 A of 100 bytes against a remote md5 B gives false, and the
            // caller downloads the remote copy.
            if (!md5Hash.equals(md5) || !Long.valueOf(filesize).equals(size)) {
                currentIsTrashed = true;
            }

            if (currentIsTrashed) {
                LoggerFactory.getLogger(getClass()).warn("CMP trashed an image irrecoverable: {}({} bytes) -> {}({} bytes)", md5, size, md5Hash, filesize);
            }
        }

        File file = getLocalFileIfAvailable(id);
        if (file != null && !currentIsTrashed) {
            hashResources.updateLink(md5Hash, file);
            return true;
        }

        return false;
    }

    @Nullable
    private File getLocalFileIfAvailable(Id id) {
        DataSource cewe = getPool().getDataSource(id.getDataSourceId()).asNullable();

        if (cewe == null) {
            return null;
        }

        Result<File, DSErr> result = cewe.execute(DataSource.IsolationLevel.Default, tx -> tx.getAbstraction(DSIdMirroredLocalFileSystem.class).ifOk(localFileAbs -> localFileAbs.getLocalFile(id)));

        if (result.isOk() && result.get().length() > 0) {
            return result.get();
        }

        return null;
    }

    /**
     * Resets all counters and totals the sizes of entries that have no existing remote photo. A
     * 3000-byte pack, a new 2000-byte photo and a reused 5000-byte photo give a total of 5000.
     */
    private void initTransferProgress(List<DataToTransfer> files) {
        mBytesCurrent = 0;
        mBytesToTransfer = 0;
        mLastProgress = 0;
        for (DataToTransfer file : files) {
            if (!file.getCMPExisting().isPresent()) {
                mBytesToTransfer += file.getSize();
            }
        }
    }

    /**
     * Adds the bytes and publishes the fraction if it has not gone down. With a total of 5000,
     * reaching 2500 bytes publishes 0.5.
     */
    private void notifyTransferProgress(long added) {
        mBytesCurrent += added;
        float percent = mBytesCurrent / (float) mBytesToTransfer;

        if (percent >= mLastProgress) {
            getProgressContext().publishProgress(percent);
            mLastProgress = percent;
        }
    }

    /**
     * Reads the index entry again. The model save and the connect step that ran after process
     * first read it can have changed it.
     */
    private DTO getCurrent() throws ProcessingException {
        Result<DataSource, DSErr> indexResult = getWorkspace().getIndex();
        if (indexResult.hasErr()) {
            throw new ProcessingException("the index cannot be loaded", indexResult.getErr().asException());
        }
        Result<DTO, DSErr> getResult = DS.get(indexResult.get(), Id.create(indexResult.get().getId(), getProjectId()));
        if (getResult.hasErr()) {
            throw new ProcessingException("project not found " + getProjectId());
        }
        return getResult.get();
    }

    /**
     * Pushes the local "master" history to the remote pack, then, under a lock, writes the title,
     * product description and client meta info from the reloaded entry, and uploads the teaser
     * preview when one exists.
     */
    private CMPRemotePackRepository push(List<DataToTransfer> files, WIZDataSource wizDataSource, CMPRemotePackRepository remotePack, DTO dto) throws ProcessingException, LockException {
        DTO current = getCurrent(); // reload the index entry
        // Only PROJECT entries make up the byte total for the history push, because photos were
        // sent in uploadAndUpdateModel.
        long projectSyncBytes = 0;
        for (DataToTransfer file : files) {
            if (file.getDataType() == DataToTransfer.DataType.PROJECT) {
                projectSyncBytes += file.getSize();
            }
        }

        final long totalBytes = projectSyncBytes;

        try {
            wizDataSource.getWiz().push("master", remotePack, false, MergeStrategy.AUTO_MERGE_OVERWRITE, new Progress<Float>() {
                private float lastProgress;

                @Override
                public void publishProgress(Float aFloat) {
                    // The wiz push reports fractions, and each change is turned into bytes. With
                    // 4000 pack bytes, going from 0.25 to 0.5 reports 1000 bytes.
                    double delta = aFloat - lastProgress;
                    ProjectJobPush.this.notifyTransferProgress(Math.round(delta * totalBytes));
                    lastProgress = aFloat;
                }

                @Override
                public boolean isInterrupted() {
                    return getProgressContext().isInterrupted();
                }
            });// push all we know
        } catch (PushException e) {
            throw new ProcessingException(e);
        }
        // The teaser image is optional. A failed read just skips the preview update.
        Result<byte[], DSErr> preview = DS.readBytes(wizDataSource, Path.create(CWProject.EXTRA_IMAGE_FOLDER_ID, CWProject.EXTRA_IMAGE_TEASER_ID));
        byte[] previewBytes = null;
        if (preview.isOk()) {
            previewBytes = preview.get();
        }
        CMPProject pushedProject = remotePack.getProject();
        Result<CMPProject, DSErr> lockResult = getCMP().forceLock(pushedProject);
        if (lockResult.hasErr()) {
            throw new ProcessingException("cannot lock project " + pushedProject.getId(), lockResult.getErr().asException());
        }
        try {
            pushedProject = lockResult.get();
            CFWAClientMetaInfo info = CFWAClientMetaInfo.fromDTO(current);
            Result<CMPProject, DSErr> updateResult = getCMP().updateMetaInfo(pushedProject, info.getTitle(), getProductDescription(dto), info.toJson().toString(), opsOrderData);
            if (updateResult.hasErr()) {
                throw new ProcessingException("failed to update metainfo", updateResult.getErr().asException());
            }
            if (previewBytes != null) {
                getCMP().updatePreview(pushedProject, new ByteArrayInputStream(previewBytes), previewBytes.length).logErr();
            }
        } finally {
            // The lock taken for the meta update is always released, and a release error is only
            // logged.
            getCMP().deleteLock(pushedProject).logErr();
        }

        return remotePack;
    }

    @Override
    public QueueJobKind getKind() {
        return QueueJobKind.PUSH;
    }

    /**
     * Input stream wrapper that adds its expected size to the progress total when it is created,
     * then forwards each read result as transferred bytes.
     */
    private class ChattyInputStreamDelegate extends Streams.DelegatedInputStream {
        public ChattyInputStreamDelegate(InputStream in, long t) {
            super(in);
            mBytesToTransfer += t;
        }

        private void onRead(int n) {
            // A negative result marks the end of the stream and is not counted.
            if (n >= 0) {
                notifyTransferProgress(n);
            }
        }

        @Override
        public int read() throws IOException {
            int n = super.read();
            onRead(n);
            return n;
        }

        @Override
        public int read(byte[] b) throws IOException {
            int n = super.read(b);
            onRead(n);
            return n;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            onRead(n);
            return n;
        }
    }


    /**
     * Upload hook for the MCF converter. It loads the project stored in androidCMPProjectId,
     * force-locks it, uploads the file, records its md5 in cmpIdCache and returns the upload. Any
     * failure is logged and gives null, and the lock is released whenever one was taken.
     */
    @Nullable
    private CMPPartialUpload uploadFile(Map<String, String> cmpIdCache, File file) {

        CMPProject lockedProject = null;
        try {

            Result<CMPProject, DSErr> getProjectResult = getCMP().getProject(androidCMPProjectId).logErr();
            if (getProjectResult.hasErr()) {
                return null;
            }

            CMPProject project = getProjectResult.get();
            Result<CMPProject, DSErr> lockResult = getCMP().forceLock(project).logErr();
            if (lockResult.hasErr()) {
                return null;
            }
            lockedProject = lockResult.get();

            try (FileInputStream in = new FileInputStream(file)) {
                Result<CMPPartialUpload, DSErr> uploadResult = getCMP().uploadMedia(lockedProject, file.getName(), in, file.length(), opsOrderData).logErr();
                if (uploadResult.hasErr()) {
                    return null;
                }
                CMPPartialUpload upload = uploadResult.get();
                UtilProjectJob.putCmpId(cmpIdCache, upload);
                return upload;
            }
        } catch (Exception e) {
            Log.e(getClass(), e);
        } finally {
            if (lockedProject != null) {
                try {
                    getCMP().deleteLock(lockedProject).logErr();
                } catch (ProcessingException e) {
                    Log.e(getClass(), e);
                }
            }
        }

        return null;
    }

    /**
     * Turns a text area into the rich-text HTML and attributes the MCF export needs. Without a
     * typeface it uses Arial, 16 pt, weight 400 and opaque black. Otherwise the first typeface,
     * the text size in points and the first color are used.
     */
    private AreaHtmlExportData areaHtmlCallbackFn(AreaHtml areaHtml) {

        HtmlTextEditorPPM htmlTextEditorPPM = HtmlTextEditorPPM.editHTML(areaHtml);

        List<ITypeface> typefaces = htmlTextEditorPPM.getFonttypes(AndroidGraphics.getInstance().getFontManager());
        ITypeface typeface;

        double fontSize;
        String fontFamily = "Arial";
        int fontWeight = 400;
        String fontStyle = "";
        String fontColor;
        if (typefaces.isEmpty()) {
            fontSize = 16.0f;
            fontColor = "#ff" + "000000";

        } else {
            typeface = typefaces.get(0);

            fontFamily = typeface.getFamilyName();
            fontWeight = typeface.getFontStyle().getWeight().getValue();
            fontStyle = typeface.getFontStyle().isItalic() ? "italic" : "normal";

            fontSize = htmlTextEditorPPM.getTextSize(Unit.POINT);
            int color = htmlTextEditorPPM.getFirstColor();

            // The color is written as opaque ARGB hex, so red 255, green 128, blue 0 gives
            // "#ffff8000".
            fontColor = "#ff" + String.format("%02x", Color.red(color)) + String.format("%02x", Color.green(color)) + String.format("%02x", Color.blue(color));
        }
        List<Alignment> alignments = htmlTextEditorPPM.getAlignments();

        List<String> alignmentList = new ArrayList<>();
        // The last alignment wins for the paragraph's align attribute, and the value stays "right"
        // when there are none. LEFT followed by CENTER gives "center" and the flags ALIGNLEADING,
        // ALIGNHCENTER and ALIGNVCENTER.
        String alignment = "right";
        for (Alignment a : alignments) {

            switch (a.getMode()) {
                case LEFT:
                case TOP_LEFT:
                    alignmentList.add("ALIGNLEADING");
                    alignment = "left";
                    break;
                case CENTER:
                    alignmentList.add("ALIGNHCENTER");
                    alignmentList.add("ALIGNVCENTER");
                    alignment = "center";
                    break;
                case RIGHT:
                case TOP_RIGHT:
                    alignmentList.add("ALIGNRIGHT");
                    alignment = "right";
                    break;
                case JUSTIFY:
                    alignmentList.add("ALIGNJUSTIFY");
                    alignment = "justify";
                    break;
            }

        }

        System.out.println(alignmentList.size());

        Map<String, Boolean> alignMap = new HashMap<>();
        StringBuilder alignBuilder = new StringBuilder();
        // Flags are joined in first-seen order without repeats, each with a leading comma.
        for (String alignmentFlag : alignmentList) {
            if (alignMap.containsKey(alignmentFlag)) {
                continue;
            }

            alignMap.put(alignmentFlag, true);
            alignBuilder.append(",");
            alignBuilder.append(alignmentFlag);
        }
        // Drops the first comma. With no flags the builder stays empty.
        alignBuilder.replace(0, 1, "");
        // The font size is floored to whole points, and the text is trimmed with every "/n"
        // sequence removed before being placed in the single paragraph.
        String html = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0//EN\" \"http://www.w3.org/TR/REC-html40/strict.dtd\"><html> <head> <meta name=\"qrichtext\" content=\"1\" charset=\"UTF-8\"/> <style type=\"text/css\"> p,li { white-space: pre-wrap; } </style></head><body style=\" font-family:'" + fontFamily + "'; font-size:" + (int) Math.floor(fontSize) + "pt; font-weight:" + fontWeight + ";font-style: " + fontStyle + ";\"><table style=\"-qt-table-type: root; margin-top: 5px; margin-bottom: 5px; margin-left: 5px; margin-right: 5px;\"><tr><td style=\"border: none;\"><p align=\"" + alignment + "\" style=\"margin-left: 0px;margin-right: 0px;margin-bottom: 0px;text-indent: 0px;margin-top: 0px;-qt-block-indent: 0; color:" + fontColor + ";\">" + htmlTextEditorPPM.getText().trim().replace("/n", "") + "</p></td></tr></table></body></html>";

        return new AreaHtmlExportData("" + html, alignBuilder.toString(), fontFamily, String.valueOf((int) Math.floor(fontSize)), fontColor);

    }

    /**
     * Resolves an md5 to a remote photo id, first from the cache and then through a remote md5Hash
     * search, taking the first hit. It returns null when both fail.
     */
    private static String getCmpId(Map<String, String> cmpIdCache, ISession cmp, String hashMd5) {
        String cmpId = cmpIdCache.get(hashMd5);
        if (cmpId != null) {
            return cmpId;
        }
        Result<List<CMPPhoto>, DSErr> searchResult = cmp.search("md5Hash", hashMd5).logErr();
        if (searchResult.isOk() && searchResult.get().size() > 0) {
            return searchResult.get().get(0).getId();
        }
        return null;
    }

    /**
     * True only for a handed-in session that is flagged upload-only, the case where remote status,
     * media listing and md5 lookups are skipped.
     */
    private boolean isUploadOnlySession() {
        return uploadSession != null && uploadSession.getSession().isUploadOnly();
    }

    protected boolean haveUseableUploadSession() {
        if (uploadSession == null) {
            return false;
        }
        // The session counts as usable while its validUntil has not yet passed.
        return uploadSession.getSession().getValidUntil() >= System.currentTimeMillis();
    }

    @Override
    ISession getCMP() throws ProcessingException {
        if (mSession != null) {
            return mSession;
        }

        if (uploadSession != null) {
            if (haveUseableUploadSession()) {
                try {
                    API api = SourceCWCloud.getCMPApi(UIController.getInstance(null).getApplication()).get();
                    API newApi = new API(api);
                    newApi.setSession(uploadSession);
                    mSession = new UploadOnlySession(newApi);
                    return mSession;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                } catch (Throwable e) {
                    throw new ProcessingException(e);
                }
            } else {
                uploadSession = null;
            }
        }

        mSession = parent.getCMP();
        return mSession;
    }

    @NotInMain
    void bringRequiredSourcesOnline() {
        if (requiredSources != null) {
            ArrayList<String> sources = new ArrayList<>(requiredSources);
            sources.remove("cwcloud");

            if (!haveUseableUploadSession()) {
                sources.add(0, "cwcloud");
            }

            Common.bringSourcesOnline(UIController.getInstance(null).getActivity(), sources);
        }
    }
}
