/*
 * Resolves downloadable content (designs, cliparts, backgrounds, fonts, design styles and layout
 * collections) from a local data source, and fetches anything missing over HTTP as a zip archive
 * or as preview images that are then unpacked into that data source. Public lookups first test
 * local presence, then either read the stored entry or start a download, which runs through
 * downloadToWiz, downloadZip, download and one of the unzip variants. Design styles and layout
 * collections are serialized per id through mLockedIds, and they count as complete only once a
 * marker child entry has been written. The constructor builds an array of design style metadata on
 * a forked thread; readers wait on mDesignStylesSetup before using it, and later downloads add to
 * it. HTTP status codes become DSErr types through checkCode.
 */
package de.brilaro.cewe.resources.dlp;

import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.skia.Util;
import com.brilaro.wiz.connector.datasource.WIZDataSource;

import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.designstyle.V2.dlp.UtilDesignStyleDLP;
import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.resources.provider.designsprovider.DesignsProvider;
import de.brilaro.cewe.resources.provider.designsprovider.DesignsProvider.DesignDefinition;
import de.brilaro.cewe.resources.provider.fontsprovider.FontsProvider.FontDefinition;
import de.brilaro.cewe.resources.provider.fontsprovider.impl.FontDefinitionImpl;
import de.brilaro.cewe.wdyppm.v1.DTDependencies;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.SimpleCondition;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.lang.RefInt;
import de.brilaro.core.log.Log;
import de.brilaro.ds.onlineassets.CWClient;
import de.brilaro.ds.onlineassets.DataSourceOnlineAssets;
import de.brilaro.ds.onlineassets.DataSourceOnlineAssetsTransaction.PreviewOrientation;
import de.brilaro.ds.onlineassets.DesignElement;
import de.brilaro.ds.onlineassets.DesignElementArticle;
import de.brilaro.httpclient.HTTPErr;
import de.brilaro.httpclient.HTTPRequest;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.HTTPResponse;
import de.brilaro.httpclient.URLBuilder;

import io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

import org.slf4j.LoggerFactory;

import std.Err;
import std.ExceptionalFunction;
import std.None;
import std.Optional;
import std.Panic;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.LockSet;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DSHandle;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.implementations.DSZipFileRead;

/**
 * Manages content which can be acquired through network.
 * <br>
 * Content is resolved from a local cache and downloaded into it when missing.
 * <b>Thread safety</b>
 * Access to each single id is serialized, therefore calls may block.
 * Content may be removed anytime, therefore acquire the content when you need it
 * and do not cache or hold the path.
 */
public class DLCManagerImpl implements DLCManager {


    /**
     * A mapping for all requested ids to disk access. It is allowed to have only one access to each single id
     * at a moment. Otherwise we end up in race conditions
     */
    LockSet<Id> mLockedIds = LockSet.createLockHashSet();

    /**
     * Holds the design style metadata array. It is null until the constructor's forked read
     * publishes a value. Updates replace the whole array rather than changing it in place. The
     * reference object also serves as the monitor for wait/notify and for read-modify-write
     * updates of the array.
     */
    private AtomicReference<DLCManager.DesignStyleMeta[]> mDesignStyleMetas = new AtomicReference<>();
    /**
     * Signalled by the constructor's forked task after the array has been set, even when reading
     * failed. Methods that touch design styles await it before taking any id lock.
     */
    private SimpleCondition mDesignStylesSetup = new SimpleCondition();


    /**
     * Callbacks into the font manager. addFontFamily is used when a family already exists locally,
     * and addFont is used for each file unpacked by a fresh font download.
     */
    public interface FontManagerBindings {

        void addFontFamily(String fontName, CWResources resources) throws IOException;

        void addFont(FontDefinition fontDef, CWResources resources);
    }

    /**
     * DesignDefinition returned by getDesign. Both creation sites pass 0 as supported product and
     * pass the design id parsed with Integer.valueOf as element id.
     */
    class OnlineDesignDefinition implements DesignDefinition {

        String designId;
        int supportedProduct;
        Path designPath;
        int designElementId;

        public OnlineDesignDefinition(Path lDesignPath, String sDesignId, int iSupportedProductIds, int iElementId) {
            designId = sDesignId;
            supportedProduct = iSupportedProductIds;
            designPath = lDesignPath;
            designElementId = iElementId;
        }

        @Override
        public String getDesignId() {
            return designId;
        }

        @Override
        public Path getDesignPath() {
            return designPath;
        }

        @Override
        public int getSupportedProduct() {
            return supportedProduct;
        }

        @Override
        public int getDesignElementId() {
            return designElementId;
        }
    }

    /**
     * Works out, for one design element, how many style previews to download per orientation. It
     * uses the element's supported-orientation strings and its
     * "style_preview_count-<orientation>-<n>" entries.
     */
    private class DesignPreviewInformation {

        /**
         * Map for holding the amount of existing style previews for each orientation
         */
        Map<PreviewOrientation, Integer> countMap = new HashMap<>();

        DesignPreviewInformation(DesignElement element) {
            for (PreviewOrientation previewOrientation : getPreviewOrientationsToDownload()) {
                boolean bOrientationSupported = false;
                for (String orientation : element.getSupportedOrientations()) {
                    // An orientation is supported when any supported-orientation string contains
                    // its lowercased enum name, so a substring match is enough.
                    if (orientation.contains(previewOrientation.name().toLowerCase())) {
                        bOrientationSupported = true;
                        break;
                    }
                }
                if (bOrientationSupported) {
                    // An element with no preview-count entries at all gets exactly one preview for
                    // each supported orientation.
                    if (element.getStylePreviewCounts().size() == 0) {
                        countMap.put(previewOrientation, 1);
                    } else {
                        for (String previewCount : element.getStylePreviewCounts()) {
                            if (previewCount.startsWith("style_preview_count-" + previewOrientation.toString().toLowerCase())) {
                                // The count is the text after the last hyphen, so
                                // "style_preview_count-landscape-3" gives 3 for LANDSCAPE. A
                                // non-numeric tail makes Integer.valueOf throw out of the
                                // constructor. A supported orientation with no matching entry gets
                                // no map entry, which later reads as 0.
                                countMap.put(previewOrientation, Integer.valueOf(previewCount.substring(previewCount.lastIndexOf('-') + 1, previewCount.length())));
                                break;
                            }
                        }
                    }
                }
            }
        }

        List<PreviewOrientation> getPreviewOrientationsToDownload() {
            return DLCManagerImpl.this.getPreviewOrientationsToDownload();
        }

        /**
         * Orientations missing from the map yield 0, so downloadPreviewToWiz fetches no previews
         * for them.
         */
        int getPreviewCountForOrientation(PreviewOrientation previewOrientation) {
            Integer previewCount = countMap.get(previewOrientation);
            return previewCount == null ? 0 : previewCount.intValue();
        }
    }

    FontManagerBindings mFontsModule;
    /**
     * Local directory that holds one subfolder per content type. Zip archives and preview PNGs are
     * written there before being copied into the data source.
     */
    File mCacheDir;
    CWResources mResources;
    private CWClient mClient;
    /**
     * Base URL for every web request. It is taken from the client's alternate link when one is
     * set, otherwise ensureApiUrl fills it on the first request.
     */
    private String apiURL;
    /**
     * Default dependency set that the addDefault methods add to, and that setDefaultDependencies
     * replaces as a whole.
     */
    private DTDependencies.CCWDependencies mDefaultDependencies;
    private ThreadGroup mThreads = new ThreadGroup(Thread.currentThread().getThreadGroup(), "dlcManager");

    public DLCManagerImpl(File cacheDir, CWResources resources, FontManagerBindings fontManager, CWClient client) {
        mCacheDir = cacheDir;
        mResources = resources;
        mFontsModule = fontManager;
        mClient = client;
        // Without an alternate link, apiURL stays null until ensureApiUrl resolves it on the first
        // network call.
        if (mClient.getAlternateApiLink() != null) {
            apiURL = mClient.getAlternateApiLink();
        }

        /*
          async compute meta information stored locally in design styles dir
         */
        Forked.fork(() -> {
            // Starts as an empty array so that a failed read still publishes a non-null value, and
            // threads waiting in getDesignStyleMetas are released.
            DesignStyleMeta[] metas = new DesignStyleMeta[0];
            try {
                metas = readLocallyPresentDesignStyles();
            } catch (Exception e) {
                Log.e(getClass(), e);
            } finally {
                // Set and notify inside the monitor, then signal the condition. Both wait paths in
                // getDesignStyleMetas are released whatever the read produced.
                synchronized (mDesignStyleMetas) {
                    mDesignStyleMetas.set(metas);
                    mDesignStyleMetas.notifyAll();
                }
                mDesignStylesSetup.signal();
            }
        });


        mDefaultDependencies = new DTDependencies.CCWDependencies();

        // Seeds the default design list with a fixed set of ids. Further defaults arrive through
        // addDefault or setDefaultDependencies.
        mDefaultDependencies.addDesigns("0","54136", "54294", "73330", "96184");
    }//end constructor

    /**
     * A design counts as local when "designs/elements/<id>" lists at least one entry. Otherwise it
     * is downloaded. Either way the result is a background Task.
     */
    @Override
    public Task<DesignsProvider.DesignDefinition> getDesign(String id) {
        if (!isPresentLocally(id, "designs")) {
            return downloadDesign(id);
        }
        return loadDesignFromWIZ(id);

    }

    @Override
    public boolean isClipartPresentLocally(String id) {
        return isPresentLocally(id, "cliparts");
    }

    /**
     * Same presence rule as designs, under "cliparts/elements/<id>". The Task yields the id of the
     * stored clipart entry.
     */
    @Override
    public Task<Id> getClipart(String id) {
        if (!isPresentLocally(id, "cliparts")) {
            return downloadClipart(id);
        } else {
            return loadClipartFromWIZ(id);
        }
    }

    /**
     * Waits first for the one-time setup signal. The loop under the monitor then guards against
     * reading before the array is set. Callers that change the result copy it into a list and
     * store a new array.
     */
    DesignStyleMeta[] getDesignStyleMetas() throws InterruptedException {
        mDesignStylesSetup.await();
        synchronized (mDesignStyleMetas) {
            while (mDesignStyleMetas.get() == null) {
                mDesignStyleMetas.wait();
            }
            return mDesignStyleMetas.get();
        }
    }


    /**
     * For example, id "123" becomes cw/styleV2/elements/123. Every design style method uses this
     * layout, some of them inline.
     */
    private Id makeDesignStylePath(String id) {
        return Id.create("cw", "styleV2", "elements", id);
    }

    /**
     * A style is present only when its completion marker exists, not merely its directory. The
     * per-id lock keeps the check from overlapping a download of the same id.
     */
    @Override
    public boolean isDesignStylePresentLocally(String id) throws InterruptedException {
        Id path = makeDesignStylePath(id);
        mLockedIds.lock(path);
        try {
            return isOkay(path);
        } finally {
            mLockedIds.unlock(path);
        }
    }

    /**
     * Returns the parsed style and downloads it first when the marker is missing. The per-id lock
     * is held for the whole download and parse. After a fresh download a meta file is written, and
     * once the lock is released its meta is appended to the shared array. Any failure while
     * parsing or writing meta deletes the style directory, so the next call starts over. An
     * interrupt found anywhere in a cause chain is rethrown as InterruptedException.
     */
    @Override
    public DesignStyleV2 getDesignStyle(String id) throws DLCManagerException, InterruptedException {

        Id path = makeDesignStylePath(id);

        DesignStyleMeta designStyleMeta = null;
        boolean bWasDownloaded = false;

        // Awaiting setup before locking guarantees the array exists when the finally block reads
        // it.
        mDesignStylesSetup.await();
        mLockedIds.lock(path);
        try {
            Interrupt.check();

            DesignElement designElement = null;

            if (!isOkay(path)) {
                bWasDownloaded = true;
                // The design element is fetched before the archive because its articles, scores,
                // colors and visibility go into the meta file written below.
                Result<DesignElement, DSErr> designElementResult = getDesignElement(id);
                if (designElementResult.isOk()) {
                    designElement = designElementResult.get();
                } else {
                    if (Interrupt.traceContainsInterrupt(designElementResult.getErr().asException())) {
                        throw new InterruptedException();
                    }
                    throw new DLCManagerException(designElementResult.getErr().asException());
                }

                // The archive is unpacked into the style's own path. The "stylesV2" cache
                // subfolder holds the temporary zip.
                Result<String, DSErr> sResult = downloadToWiz(id, Optional.some(path.toPath()), "stylesV2");
                if (!sResult.isOk()) {
                    if (Interrupt.traceContainsInterrupt(sResult.getErr().asException())) {
                        throw new InterruptedException();
                    }
                    throw new DLCManagerException(sResult.getErr().asException());
                } else {
                    try {
                        //the previews are stored locally and read from there later

                        ensureDesignStylePreviews(id);
                        // The marker is written only after the previews succeed. If either step
                        // fails, the error is only logged and parsing continues on an unmarked
                        // style, so the next call downloads again.
                        markOkay(path);
                    } catch (DLCManagerException e) {
                        LoggerFactory.getLogger(getClass()).error("Could not ensure previews", e);
                    } catch (IOException e) {
                        LoggerFactory.getLogger(getClass()).error("Could not place mark", e);
                    }
                }
            }

            DesignStyleV2 designStyleV2;
            Interrupt.check();
            try {
                // Parsing runs inside a data source transaction. Any throwable is turned into a
                // DSErr, and its cause is rethrown below so that the single catch block handles
                // parse errors and later errors alike.
                Result<DesignStyleV2, DSErr> result = DS.executeTransaction(mResources.getResources(), DataSource.IsolationLevel.Default,
                        t -> {
                            try {
                                return Result.ok(UtilDesignStyleDLP.parseDesignStyleXML(t, path));
                            } catch (Throwable th) {
                                return Result.err(DSErr.auto(th));
                            }
                        });
                if (result.hasErr()) {
                    throw result.getErr().asException().getCause();
                }
                designStyleV2 = result.get();
                // Meta is written only after a fresh download, and designElement is non-null here
                // because the download branch either set it or threw.
                if (bWasDownloaded) {
                    Interrupt.check();
                    Map<PreviewOrientation, List<Id>> stylePreviews = collectPreviewIds(path);

                    Interrupt.check();
                    List<Integer> colors = new ArrayList<>();
                    if (designElement.getArticles() != null) {
                        for (DesignElementArticle article : designElement.getArticles()) {
                            // Each article id is parsed to an Integer and collected as the color
                            // list for the meta file. A non-numeric id throws and goes to the
                            // cleanup path.
                            colors.add(Integer.valueOf(article.getId()));
                        }
                    }
                    // save meta information
                    designStyleMeta = UtilDesignStyleDLP.writeMetaInfoFile(mResources.getResources(), path, designStyleV2, stylePreviews, designElement.isVisible(),
                            colors, designElement.getScore() + designElement.getCustomScore(), designElement.getColors());
                }
            } catch (Throwable t) {
                // Cleanup deletes the whole style directory when it exists, marker included, so a
                // half-written style never reads as present.
                Result<?, DSErr> reget = DS.get(mResources.getResources(), path);

                if (reget.isOk()) {// on failure, wholes must clean up
                    DS.delete(mResources.getResources(), path);
                }

                // an interrupt may be wrapped inside other exceptions, propagate it to the callers
                if (Interrupt.traceContainsInterrupt(t)) {
                    throw new InterruptedException();
                }
                throw new DLCManagerException("styleId: " + id, t);
            }

            return designStyleV2;
        } finally {
            // The id lock is released before the array update, which is guarded by the array
            // monitor instead.
            mLockedIds.unlock(path);
            if (bWasDownloaded && designStyleMeta != null) {
                synchronized (mDesignStyleMetas) {
                    ArrayList<DesignStyleMeta> list = new ArrayList<>(Arrays.asList(getDesignStyleMetas()));
                    // Relies on DesignStyleMeta equality, so a meta equal to one already listed is
                    // not added again.
                    if (!list.contains(designStyleMeta)) { //a new meta information has to be added

                        list.add(designStyleMeta);
                        mDesignStyleMetas.set(list.toArray(new DesignStyleMeta[list.size()]));
                    }
                }
            }
        }
    }

    /**
     * Downloads previews only when the first preview of some orientation is missing. It then
     * stores the freshly listed preview ids on every in-memory meta with this id and rewrites that
     * meta's file. An IOException from the file update becomes DLCManagerException.
     */
    @Override
    public void ensureDesignStylePreviews(String id) throws DLCManagerException, InterruptedException {
        Id path = Id.create("cw", "styleV2", "elements", id);
        DesignElement designElement;
        mDesignStylesSetup.await();
        mLockedIds.lock(path);
        try {

            if (!areAllPreviewsAvailable(path)) {
                Result<DesignElement, DSErr> designElementResult = getDesignElement(id);
                if (designElementResult.isOk()) {
                    designElement = designElementResult.get();

                    // Previews are first written as temp PNGs under the "stylesV2" cache folder,
                    // then copied into the style path.
                    Result<None, DSErr> previewResult = downloadPreviewToWiz(id, Optional.some(path.toPath()), "stylesV2", new DesignPreviewInformation(designElement));
                    if (!previewResult.isOk()) {
                        if (Interrupt.traceContainsInterrupt(previewResult.getErr().asException())) {
                            throw new InterruptedException();
                        }

                        throw new DLCManagerException(previewResult.getErr().asException());
                    }

                    Map<PreviewOrientation, List<Id>> stylePreviews = collectPreviewIds(path);
                    synchronized (mDesignStyleMetas) {
                        List<DesignStyleMeta> list = new ArrayList<>(Arrays.asList(getDesignStyleMetas()));
                        for (DesignStyleMeta meta : list) {
                            // Metas are matched by comparing their design element id with the
                            // string id. For a style that is still being downloaded, no meta
                            // matches yet.
                            if (meta.getDesignElementId().equals(id)) {
                                meta.setStylePreviews(stylePreviews);
                                UtilDesignStyleDLP.updateMetaInfoFile(mResources.getResources(), path, meta);
                            }
                        }

                    }

                } else {
                    if (Interrupt.traceContainsInterrupt(designElementResult.getErr().asException())) {
                        throw new InterruptedException();
                    }
                    throw new DLCManagerException(designElementResult.getErr().asException());
                }
            }
        } catch (IOException e) {
            throw new DLCManagerException(e);
        } finally {
            mLockedIds.unlock(path);
        }

    }

    /**
     * Queries the datasource to determine, whether the Id provided delivers style preview images. If not all previews
     * are available, returns false
     */
    private boolean areAllPreviewsAvailable(Id path) throws InterruptedException {
        boolean bAllPreviewsAvailable = false;
        mLockedIds.lock(path);
        try {
            List<PreviewOrientation> previewOrientations = getPreviewOrientationsToDownload();
            Result<List<DTO>, DSErr> listResult = DS.list(mResources.getResources(), path);
            if (!listResult.hasErr()) {
                int iMatches = 0;
                for (PreviewOrientation previewOrientation : previewOrientations) {
                    for (DTO dto : listResult.get()) {
                        // Only preview index 0 of each orientation is checked. Temp file names
                        // carry "<id>-preview-<ORIENTATION>-<i>" followed by generated digits, so
                        // "preview-PORTRAIT-0" matches the first portrait preview. All previews
                        // count as available when each of the three orientations has such an
                        // entry. A failed listing returns false, which triggers a download.
                        if (dto.getAbstraction(DTId.class).get().getValue().getLastSegment().contains("preview-" + previewOrientation.toString() + "-0")) {
                            iMatches++;
                            break;
                        }
                    }
                }

                if (iMatches == previewOrientations.size()) {
                    bAllPreviewsAvailable = true;
                }
            }
            return bAllPreviewsAvailable;
        } finally {
            mLockedIds.unlock(path);
        }
    }

    /**
     * Builds and returns a map from orientation to the Ids of all preview images available for the given style id,
     * sorted alphabetically
     */
    private Map<PreviewOrientation, List<Id>> collectPreviewIds(Id path) throws InterruptedException {
        Map<PreviewOrientation, List<Id>> stylePreviews;
        mLockedIds.lock(path);
        try {
            stylePreviews = new HashMap<>();
            List<PreviewOrientation> previewOrientations = getPreviewOrientationsToDownload();
            Result<List<DTO>, DSErr> listResult = DS.list(mResources.getResources(), path);
            if (listResult.isOk()) {
                for (PreviewOrientation previewOrientation : previewOrientations) {
                    for (DTO dto : listResult.get()) {
                        // Collects every index for the orientation, because any entry whose name
                        // contains "-preview-<ORIENTATION>" matches.
                        if (dto.getAbstraction(DTId.class).get().getValue().getLastSegment().contains("-preview-" + previewOrientation.toString())) {
                            if (stylePreviews.get(previewOrientation) == null) {
                                stylePreviews.put(previewOrientation, new ArrayList<>());
                            }
                            stylePreviews.get(previewOrientation).add(dto.getAbstraction(DTId.class).get().getValue());
                        }
                    }
                }
            }
            //sort preview file paths alphabetically
            for (PreviewOrientation previewOrientation : previewOrientations) {
                List<Id> previewsById = stylePreviews.get(previewOrientation);
                if (previewsById != null) {
                    // Sorting compares the full id strings, so each list follows the lexical order
                    // of the names.
                    Collections.sort(
                            previewsById, (id, id2) ->
                                    id.toString().compareTo(id2.toString()));
                }
            }
        } finally {
            mLockedIds.unlock(path);
        }
        return stylePreviews;
    }


    /**
     * reads meta information for given style Id
     */
    DesignStyleMeta readMeta(DSHandle ds, String styleIdStr) throws InterruptedException, IOException {
        Id path = Id.create("cw", "styleV2", "elements", styleIdStr);
        mLockedIds.lock(path);
        try {
            return UtilDesignStyleDLP.readMetaInfoFile(ds, path);
        } finally {
            mLockedIds.unlock(path);
        }
    }

    /**
     * Reads the meta file of every directory under styleV2/elements, locking one directory at a
     * time. A directory whose meta cannot be read is logged and left out, while an interrupt
     * aborts the whole scan. A failed listing of the root throws IOException, which the
     * constructor's task logs before publishing an empty array.
     */
    protected DesignStyleMeta[] readLocallyPresentDesignStyles() throws IOException, InterruptedException {

        Result<List<DTO>, DSErr> listResult;

        DataSource ds = mResources.getResources();
        Id path = Id.create("cw", "styleV2", "elements");

        listResult = DS.list(ds, path);

        if (!listResult.isOk()) {
            throw new IOException(listResult.getErr().asException());
        }

        ArrayList<DesignStyleMeta> tmp = new ArrayList<>(64);
        for (DTO dto : listResult.get()) {
            Interrupt.check();
            if (dto.get(DTEntryType.class).get() == DTEntryType.EntryType.Directory) {

                mLockedIds.lock(dto.get(DTId.class).get());
                try {
                    tmp.add(UtilDesignStyleDLP.readMetaInfoFile(ds, dto.get(DTId.class).get()));
                } catch (InterruptedException e) {
                    throw e;
                } catch (Exception e) {
                    Log.e(getClass(), e);
                } finally {
                    mLockedIds.unlock(dto.get(DTId.class).get());
                }
            }
        }
        return tmp.toArray(new DesignStyleMeta[tmp.size()]);
    }


    @Override
    public DesignStyleMeta[] getAllLocallyPresentDesignStyles() throws InterruptedException {
        return getDesignStyleMetas();
    }


    /**
     * Returns the names of all style directories, whether or not they carry the completion marker.
     */
    List<String> getLocallyPresentDesignStyles() {
        Result<List<DTO>, DSErr> listResult;
        DataSource ds = mResources.getResources();
        Id path = Id.create("cw", "styleV2", "elements");
        listResult = DS.list(ds, path);

        List<String> tmp = new ArrayList<>();
        for (DTO dto : listResult.get()) {
            if (dto.get(DTEntryType.class).get() == DTEntryType.EntryType.Directory) {
                tmp.add(dto.get(DTId.class).get().getLastSegment());
            }
        }
        return tmp;
    }

    /**
     * Backgrounds are stored flat under "backgrounds" and are found by an entry name equal to the
     * id.
     */
    @Override
    public Task<Id> getBackground(String id) {
        if (!isBackgroundPresentLocally(id)) {
            return downloadBackground(id);
        } else {
            return loadBackgroundFromWIZ(id);
        }

    }

    /**
     * The marker is a child entry with a fixed name inside the content directory. Its existence
     * alone signals a complete download.
     */
    private Id okayMark(Id path) {
        return Id.createChild(path, "______OK_____");
    }

    private void markOkay(Id path) throws IOException {
        try {
            // Writes the marker with a writer callback that produces no data. Any failure,
            // including assertOk rejecting the result, becomes IOException.
            DS.write(mResources.getResources(), okayMark(path), (throwing) -> Result.none()).assertOk();
        } catch (Throwable t) {
            throw new IOException(t);
        }
    }

    /**
     * Any error from the lookup, not-found included, counts as incomplete.
     */
    private boolean isOkay(Id path) {
        return DS.get(mResources.getResources(), okayMark(path)).isOk();
    }

    @Override
    public boolean isLayoutCollectionPresentLocally(String id) {
        Id path = Id.create("cw", "layoutCollections", "elements", id);
        return isOkay(path);
    }

    /**
     * Under the id lock, a marked collection is returned directly. Otherwise any partial directory
     * is deleted, and the collection is downloaded, extracted and marked. Any failure deletes the
     * directory again, so no unmarked leftovers remain.
     */
    @Override
    public Id getLayoutCollection(String id) throws DLCManagerException, InterruptedException {
        Id path = Id.create("cw", "layoutCollections", "elements", id);

        mLockedIds.lock(path);
        try {
            if (isOkay(path)) { // only use our fully downloaded collection with our mark
                return path;
            }

            DS.delete(mResources.getResources(), path);
            try {
                Id id1 = downloadLayoutCollection(id);
                markOkay(path);
                return id1;
            } catch (Throwable t) {
                DS.delete(mResources.getResources(), path);
                throw new DLCManagerException(t);
            }
        } finally {
            mLockedIds.unlock(path);
        }
    }

    /**
     * Lists collection directory names without checking their markers.
     */
    List<String> getLocallyPresentLayoutCollections() {
        Result<List<DTO>, DSErr> listResult;
        DataSource ds = mResources.getResources();
        Id path = Id.create("cw", "layoutCollections", "elements");
        listResult = DS.list(ds, path);

        List<String> tmp = new ArrayList<>();
        for (DTO dto : listResult.get()) {
            if (dto.get(DTEntryType.class).get() == DTEntryType.EntryType.Directory) {
                tmp.add(dto.get(DTId.class).get().getLastSegment());
            }
        }
        return tmp;
    }//end getLocallyPresentLayoutCollections

    @Override
    public Task<None> ensureFont(String family) {
        return ensureFont(family, true);
    }

    @Override
    public Task<None> ensureFont(String family, boolean registerFont) {
        boolean bPresent = isFontPresentLocally(family);

        if (!bPresent) {
            return Task.create(Exec.inBackground(), () -> {
                return downloadMissingFont(family, new ExceptionalFunction<Result<None, DSErr>, InputStream, IOException>() {
                    @Override
                    public Result<None, DSErr> apply(InputStream inputStream) throws IOException {
                        if (bPresent) {
                            return Result.none();
                        }

                        // download the font to the cache and unzip it
                        File tmp = new File(mCacheDir, "onlineDesigns");
                        try {
                            Files.mkdirs(tmp);
                        } catch (Files.AccessDeniedException e) {
                            return Result.err(new DSErr(DSErr.DSErrType.PermissionDenied));
                        }
                        File tmp2;
                        try {
                            // createTempFile puts generated characters between the "temp<family>"
                            // prefix and ".zip", so concurrent downloads of one family use
                            // different files.
                            tmp2 = File.createTempFile("temp" + family, ".zip", tmp);
                        } catch (IOException e) {
                            return Result.err(new DSErr(DSErr.DSErrType.ChannelError));
                        }


                        Util.transfer(inputStream, tmp2);

                        // Files land in fonts/<family>. unzipFont returns the names stored there,
                        // which encode weight and slant.
                        Result<List<String>, DSErr> listDSErrResult = unzipFont(tmp2, Path.create("fonts", family), family).logErr();


                        if (listDSErrResult.isOk()) {
                            LoggerFactory.getLogger(getClass()).info("Unzip successful for: " + Path.create("fonts", family));
                            for (String fileName : listDSErrResult.get()) {//Create a FontDefinition
                                try {
                                    String sSubName;
                                    if (fileName.contains(".")) {
                                        sSubName = fileName.substring(0, fileName .lastIndexOf('.'));
                                    } else {
                                        sSubName = fileName;
                                    }

                                    // A name such as "400_0.ttf" becomes sub-name "400_0", weight
                                    // "400" and slant "0", which are then looked up by value. A
                                    // name without an underscore makes indexOf return -1 and
                                    // substring throw. That is caught per file and logged, and the
                                    // remaining files still register.
                                    String sWeight = sSubName.substring(0, sSubName.indexOf('_'));
                                    String sSlant = sSubName.substring(sSubName.indexOf('_') + 1);
                                    FontStyle.Weight fontStyleWeight = FontStyle.Weight.getByValue(Integer.valueOf(sWeight));
                                    FontStyle.Slant fontStyleSlant = FontStyle.Slant.getByValue(Integer.valueOf(sSlant));
                                    FontDefinition fd = new FontDefinitionImpl(family, fileName, fontStyleWeight.getValue(), fontStyleSlant.getValue());
                                    if (registerFont) {
                                        mFontsModule.addFont(fd, mResources);
                                    }
                                } catch (Exception e) {
                                    LoggerFactory.getLogger(getClass()).error("Could not add font:" + family + ", " + fileName, e);
                                }

                            }//next fileName

                            return Result.none();
                        } else {
                            // Any unzip failure is reported as ChannelError wrapping an
                            // UnknownHostException. The real cause was logged by logErr above.
                            return Result.err(new DSErr(DSErr.DSErrType.ChannelError, new UnknownHostException()));
                        }
                    }
                });
            });
        } else {
            if (registerFont) {
                try {
                    mFontsModule.addFontFamily(family, mResources);
                } catch (IOException e) {
                    return Task.create(Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, e)));
                }
            }
            return Task.create(Result.none());
        }
    }

    /**
     * The returned definition uses, as its design id, the name of the first entry under the
     * unpacked design directory. A non-numeric id fails inside the task at Integer.valueOf.
     */
    private Task<DesignDefinition> downloadDesign(String id) {
        Optional<Path> path = Path.parse("designs/elements/" + id);
        return Task.create(Exec.inBackground(), () -> {
            Result<String, DSErr> sResult = downloadToWiz(id, path, "onlineDesigns");
            if (sResult.hasErr()) {
                return Result.err(sResult.getErr());
            }

            return Result.ok(new OnlineDesignDefinition(path.get(), sResult.get(), 0, Integer.valueOf(id)));
        });
    }


    /**
     * Source and destination ids are the same, so layouts are extracted in place inside the
     * unpacked collection directory. Download and extraction errors both surface as
     * DLCManagerException.
     */
    private Id downloadLayoutCollection(String id) throws DLCManagerException {
        Optional<Path> path = Path.parse("layoutCollections/elements/" + id);
        Path dstDs = Path.parse("layoutCollections/elements/" + id + "/").get();

        Id fSource = dstDs.toId("cw");
        Id fDest = dstDs.toId("cw");

        Result<String, DSErr> sResult = downloadToWiz(id, path, "layoutpacks");

        if (sResult.hasErr()) {
            throw new DLCManagerException(sResult.getErr().asException());
        } else {
            try {
                LayoutCollectionUtil.extractLayouts(mResources.getResources(), fSource, mResources.getResources(), fDest);
            } catch (LayoutCollectionUtil.ExtractionException e) {
                throw new DLCManagerException(e);
            }
            return fDest;
        }
    }

    /**
     * The resulting id points at the entry found in the unpacked directory,
     * "cliparts/elements/<id>/<name>".
     */
    private Task<Id> downloadClipart(String id) {
        Optional<Path> path = Path.parse("cliparts/elements/" + id);
        return Task.create(Exec.inBackground(), () -> {
            Result<String, DSErr> sResult = downloadToWiz(id, path, "cliparts");
            if (sResult.hasErr()) {
                return Result.err(sResult.getErr());
            }

            Path idStr = Path.parse("cliparts/elements/" + id + "/" + sResult.get()).get();
            return Result.ok(idStr.toId("cw"));

        });
    }


    /**
     * Backgrounds unpack into the flat "backgrounds" folder. The returned id is built from the
     * entry name that unzipBackground found, which equals the id.
     */
    private Task<Id> downloadBackground(String id) {
        Optional<Path> path = Path.parse("backgrounds");
        return Task.create(Exec.inBackground(), () -> {
            Result<String, DSErr> sResult = downloadToWiz(id, path, "backgrounds");
            if (sResult.hasErr()) {
                return Result.err(sResult.getErr());
            }
            Id idStr = Path.parse("backgrounds/" + sResult.get()).get().toId("cw");
            return Result.ok(idStr);
        });
    }


    @Nonnull
    private Result<String, DSErr> downloadToWiz(String id, Optional<Path> path, String type) {
        File tmp = new File(mCacheDir, type);
        try {
            Files.mkdirs(tmp); // always assure our dir exists
        } catch (Files.AccessDeniedException e) {
            return Result.err(new DSErr(DSErr.DSErrType.PermissionDenied, e));
        }
        File tmp2;
        try {
            tmp2 = File.createTempFile("tmp" + id, ".zip", tmp);
        } catch (IOException e) {
            return Result.err(new DSErr(DSErr.DSErrType.ChannelError, e));
        }
        Result<File, DSErr> fileDSErrResult = downloadZip(id, (inputStream) -> {
            // download to cache
            Util.transfer(inputStream, tmp2);
            return Result.ok(tmp2);
        });


        if (fileDSErrResult.hasErr()) {
            return Result.err(fileDSErrResult.getErr());
        } else {
            return unzip(tmp2, path.get(), id, type);
        }

    }


    /**
     * For each orientation, fetches previews 0 to count-1 into temp PNGs, then copies the kept
     * files into the destination. If preview 0 fails, the whole call fails, while a failed later
     * preview is just dropped. A null information object makes this a no-op that succeeds.
     */
    private Result<None, DSErr> downloadPreviewToWiz(String id, Optional<Path> path, String type, DesignPreviewInformation previewInformation) {

        if (previewInformation != null) {

            File dstDir = new File(mCacheDir, type);
            try {
                Files.mkdirs(dstDir); // always assure our dir exists
            } catch (Files.AccessDeniedException e) {
                return Result.err(new DSErr(DSErr.DSErrType.PermissionDenied, e));
            }
            List<PreviewOrientation> previewOrientations = previewInformation.getPreviewOrientationsToDownload();
            List<File> filesToCopy = new ArrayList<>();
            for (PreviewOrientation previewOrientation : previewOrientations) {

                int counter = previewInformation.getPreviewCountForOrientation(previewOrientation);
                for (int i = 0; i < counter; i++) {
                    File filePreviewToCopy = null;
                    try {
                        filePreviewToCopy = File.createTempFile("temp" + id + "-preview-" + previewOrientation.toString() + "-" + i, ".png", dstDir);
                        filesToCopy.add(filePreviewToCopy); //if the previews are okay bring them later to the right fs location
                    } catch (IOException e) {
                        // Failing to create a temp file aborts at once and returns a ChannelError.
                        return Result.err(new DSErr(DSErr.DSErrType.ChannelError, e));
                    }
                    File finalFilePreviewToCopy = filePreviewToCopy;
                    Result<File, DSErr> fileDSErrResult = downloadPreview(id, previewOrientation, i, (inputStream) -> {
                        //download to cache
                        Util.transfer(inputStream, finalFilePreviewToCopy);
                        return Result.ok(finalFilePreviewToCopy);
                    });

                    if (fileDSErrResult.hasErr()) {
                        //only the very first preview is essential
                        if (i == 0) {
                            return Result.err(fileDSErrResult.getErr());
                        } else {
                            // Dropping the failed file from the list keeps it from being copied
                            // into the data source.
                            filesToCopy.remove(filePreviewToCopy);
                        }
                    }
                }//next i (index of current preview)
            }

            return copyPreviewsToDst(filesToCopy, path.get());


        } else {
            return Result.none();
        }

    }


    /**
     * Returns a new list on each call in a fixed order: PORTRAIT, LANDSCAPE, SQUARE. Download,
     * check and collect loops all follow this order.
     */
    private List<PreviewOrientation> getPreviewOrientationsToDownload() {
        List<PreviewOrientation> previewOrientations = new ArrayList<>();
        previewOrientations.add(PreviewOrientation.PORTRAIT);
        previewOrientations.add(PreviewOrientation.LANDSCAPE);
        previewOrientations.add(PreviewOrientation.SQUARE);
        return previewOrientations;
    }


    /**
     * The "backgrounds" type uses flat extraction, and every other type copies the archive's
     * directory. Any failure collapses into ChannelError wrapping UnknownHostException, and the
     * original error is logged by logErr.
     */
    private Result<String, DSErr> unzip(File src, Path dst, String styleId, String str) {

        Result<String, DSErr> sResult;
        if (str.equals("backgrounds")) {
            sResult = unzipBackground(src, dst, styleId).logErr();
        } else {
            sResult = unzipGeneral(src, dst, styleId).logErr();
        }

        if (sResult.isOk()) {
            LoggerFactory.getLogger(getClass()).info("Unzip successful for: " + dst);
            return sResult;
        } else {
            return Result.err(new DSErr(DSErr.DSErrType.ChannelError, new UnknownHostException()));
        }
    }

    /**
     * Uses the name of the first listed entry under the design directory as the design id, which
     * matches what a fresh download reports.
     */
    private Task<DesignDefinition> loadDesignFromWIZ(String id) {
        return Task.create(Exec.inBackground(), () -> {
            Optional<Path> path = Path.parse("designs/elements/" + id);
            Result<List<DTO>, DSErr> listResult = DS.list(mResources.getResources(), path.get());
            if (listResult.isOk()) {
                DTO dto = listResult.get().get(0);
                return
                        Result.ok((new OnlineDesignDefinition(
                                path.get(),
                                dto.get(DTId.class).get().getLastSegment(), 0, Integer.valueOf(id))));

            } else {
                return Result.err(listResult.getErr());
            }

        });
    }

    /**
     * Returns the id of the first entry under "cliparts/elements/<id>".
     */
    private Task<Id> loadClipartFromWIZ(String id) {
        return Task.create(Exec.inBackground(), () -> {

            Optional<Path> path = Path.parse("cliparts/elements/" + id);

            Result<List<DTO>, DSErr> listResult = DS.list(mResources.getResources(), path.get());
            if (listResult.isOk()) {
                DTO dto = listResult.get().get(0);
                return
                        Result.ok((dto.get(DTId.class).get()));

            } else {
                return Result.err(listResult.getErr());
            }
        });
    }


    /**
     * Scans the flat backgrounds folder for an entry whose name equals the id. It returns
     * ResourceNotFound when none matches, and passes on the listing error when listing fails.
     */
    private Task<Id> loadBackgroundFromWIZ(String id) {
        return Task.create(Exec.inBackground(), () -> {
            Optional<Path> path = Path.parse("backgrounds");

            Id getID;
            Result<List<DTO>, DSErr> listResult = DS.list(mResources.getResources(), path.get());

            if (listResult.isOk()) {
                for (DTO dto : listResult.get()) {
                    getID = dto.get(DTId.class).get();
                    if (getID.getLastSegment().equals(id)) {
                        return Result.ok(dto.get(DTId.class).get());
                    }
                }
                return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
            } else {
                return Result.err(listResult.getErr());
            }
        });

    }

    /**
     * A family is present when fonts/<family> lists at least one entry. A listing error counts as
     * absent.
     */
    @Override
    public boolean isFontPresentLocally(String family) {
        Result<List<DTO>, DSErr> result;
        result = DS.list(mResources.getResources(), Path.create("fonts", family));
        return result.isOk() && result.get().size() > 0;
    }

    /**
     * Only regular entries count, because backgrounds are stored as flat files rather than
     * directories.
     */
    List<String> getLocallyPresentBackgrounds() {
        DataSource ds = mResources.getResources();
        Result<List<DTO>, DSErr> listResult = DS.list(ds, Path.create("backgrounds"));

        List<String> tmp = new ArrayList<>();
        for (DTO dto : listResult.get()) {
            if (dto.get(DTEntryType.class).get() == DTEntryType.EntryType.Regular) {
                tmp.add(dto.get(DTId.class).get().getLastSegment());
            }
        }
        return tmp;
    }

    /**
     * Presence is an exact name match in the flat backgrounds folder. A listing error counts as
     * absent.
     */
    @Override
    public boolean isBackgroundPresentLocally(String id) {
        Result<List<DTO>, DSErr> listResult = DS.list(mResources.getResources(), Path.create("backgrounds"));
        if (listResult.isOk()) {
            for (DTO dto : listResult.get()) {
                if (dto.get(DTId.class).get().getLastSegment().equals(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Concatenates local ids per requested type in a fixed order: fonts, cliparts, designs, design
     * styles, backgrounds, layout collections. Repeating a type in the arguments does not repeat
     * its ids, since only contains is tested. Listing errors for fonts, cliparts and designs
     * surface as RuntimeException, and the timing is still logged.
     */
    @Override
    public List<String> getAvailable(DLCType... types) {
        long start = System.currentTimeMillis();
        try {
            List<String> tmp = new ArrayList<>();

            List<DLCType> dlcTypes = Arrays.asList(types);
            if (dlcTypes.contains(DLCType.FONT)) {
                tmp.addAll(getLocallyPresentFonts());
            }
            if (dlcTypes.contains(DLCType.CLIPART)) {
                tmp.addAll(getLocallyPresentClipart());
            }
            if (dlcTypes.contains(DLCType.DESIGN)) {
                tmp.addAll(getLocallyPresentDesigns());
            }
            if (dlcTypes.contains(DLCType.DESIGN_STYLE)) {
                tmp.addAll(getLocallyPresentDesignStyles());
            }
            if (dlcTypes.contains(DLCType.BACKGROUND)) {
                tmp.addAll(getLocallyPresentBackgrounds());
            }
            if (dlcTypes.contains(DLCType.LAYOUT_COLLECTION)) {
                tmp.addAll(getLocallyPresentLayoutCollections());
            }

            return tmp;
        } finally {
            long end = System.currentTimeMillis();
            Log.d(getClass(), "getAvailable() took " + (end - start));
        }
    }

    @Override
    public void addDefault(DLCType mType, List<String> ids) {
        switch (mType) {
            case DESIGN:
                mDefaultDependencies.addDesigns(ids.toArray(new String[ids.size()]));
                break;
            case CLIPART:
                mDefaultDependencies.addCliparts(ids.toArray(new String[ids.size()]));
                break;
            case FONT:
                mDefaultDependencies.addFonts(ids.toArray(new String[ids.size()]));
                break;
            case LAYOUT_COLLECTION:
                mDefaultDependencies.addLayoutCollections((ids.toArray(new String[ids.size()])));
                break;
            case BACKGROUND:
                mDefaultDependencies.addBackgrounds((ids.toArray(new String[ids.size()])));
                break;
            case DESIGN_STYLE:
                mDefaultDependencies.addDesignStyles((ids.toArray(new String[ids.size()])));
                break;
        }
    }//end addDefault

    @Override
    public void addDefault(DTDependencies.CWDependencies dependencies) {
        // Merges a whole dependency set into the current defaults.
        mDefaultDependencies.add(dependencies);

    }//end addDefault

    @Override
    public DTDependencies.CWDependencies getDefaultDependencies() {
        return mDefaultDependencies;
    }

    @Override
    public void setDefaultDependencies(DTDependencies.CWDependencies dependencies) {
        mDefaultDependencies = new DTDependencies.CCWDependencies(dependencies);

    }//end setDefaultDependencies

    @Override
    public List<String> getDefault(DLCType... types) {
        List<String> tmp = new ArrayList<>();
        List<DLCType> dlcTypes = Arrays.asList(types);

        if (dlcTypes.contains(DLCType.FONT)) {
            tmp.addAll(Arrays.asList(mDefaultDependencies.getFonts()));
        }
        if (dlcTypes.contains(DLCType.CLIPART)) {
            tmp.addAll(Arrays.asList(mDefaultDependencies.getClipart()));
        }
        if (dlcTypes.contains(DLCType.DESIGN)) {
            tmp.addAll(Arrays.asList(mDefaultDependencies.getDesigns()));
        }
        if (dlcTypes.contains(DLCType.LAYOUT_COLLECTION)) {
            tmp.addAll(Arrays.asList(mDefaultDependencies.getLayoutCollections()));
        }
        if (dlcTypes.contains(DLCType.BACKGROUND)) {
            tmp.addAll(Arrays.asList(mDefaultDependencies.getBackgrounds()));
        }
        if (dlcTypes.contains(DLCType.DESIGN_STYLE)) {
            tmp.addAll(Arrays.asList(mDefaultDependencies.getDesignStyles()));
        }

        return tmp;
    }//end getDefault

    /**
     * Returns the directory names under "fonts". A listing error throws RuntimeException.
     */
    private List<String> getLocallyPresentFonts() {
        Path path = Path.create("fonts");
        Result<List<DTO>, DSErr> listResult = DS.list(mResources.getResources(), path);
        if (listResult.hasErr()) {
            throw new RuntimeException("Error accessing resources", listResult.getErr().asException());
        }

        ArrayList<String> tmp = new ArrayList<>(64);
        for (DTO dto : listResult.get()) {
            // With null as the default entry type, entries without one fail the equals test and
            // are skipped.
            if (DTEntryType.EntryType.Directory.equals(dto.get(DTEntryType.class, null))) {
                tmp.add(dto.get(DTPath.class, null).getName());
            }

        }
        return tmp;

    }

    /**
     * Returns directory names under /cliparts/elements. A listing error throws RuntimeException.
     */
    private List<String> getLocallyPresentClipart() {
        Path path = Path.parse("/cliparts/elements/").get();
        Result<List<DTO>, DSErr> listResult = DS.list(mResources.getResources(), path);
        if (listResult.hasErr()) {
            throw new RuntimeException("Error accessing resources", listResult.getErr().asException());
        }

        ArrayList<String> tmp = new ArrayList<>(64);
        for (DTO dto : listResult.get()) {
            if (DTEntryType.EntryType.Directory.equals(dto.get(DTEntryType.class, null))) {
                tmp.add(dto.get(DTPath.class, null).getName());
            }
        }
        return tmp;
    }


    @Override
    public Result<None, DSErr> removeDesignStyle(String id) {
        Id path = Id.create("cw", "styleV2", "elements", id);
        return DS.delete(mResources.getResources(), path);

    }

    @Override
    public Result<None, DSErr> removeBackground(String id) {
        Path path = Path.create("backgrounds", id);
        return DS.delete(mResources.getResources(), path);
    }

    @Override
    public Result<None, DSErr> removeLayoutCollection(String id) {
        Id path = Id.create("cw", "layoutCollections", "elements", id);
        return DS.delete(mResources.getResources(), path);
    }

    @Override
    public Result<None, DSErr> removeFont(String family) {
        return DS.delete(mResources.getResources(), Path.create("fonts", family));
    }

    @Override
    public Result<None, DSErr> removeClipart(String id) {
        Path path = Path.parse("/cliparts/elements/" + id).get();
        return DS.delete(mResources.getResources(), path);
    }

    /**
     * Returns directory names under /designs/elements. A listing error throws RuntimeException.
     */
    private List<String> getLocallyPresentDesigns() {

        Path path = Path.parse("/designs/elements/").get();
        Result<List<DTO>, DSErr> listResult = DS.list(mResources.getResources(), path);
        if (listResult.hasErr()) {
            throw new RuntimeException("Error accessing resources", listResult.getErr().asException());
        }

        ArrayList<String> tmp = new ArrayList<>(64);
        for (DTO dto : listResult.get()) {
            if (DTEntryType.EntryType.Directory.equals(dto.get(DTEntryType.class, null))) {
                tmp.add(dto.get(DTPath.class, null).getName());
            }
        }
        return tmp;
    }

    @Override
    public Result<None, DSErr> removeDesign(String id) {
        Path path = Path.parse("/designs/elements/" + id).get();
        return DS.delete(mResources.getResources(), path);
    }

    /**
     * Acts only when the resources are a WIZDataSource, and then packs only when the fragmentation
     * score equals exactly 1. An IOException becomes a Panic.
     */
    @Override
    public void compact() {
        if (mResources.getResources() instanceof WIZDataSource) {
            WIZDataSource wds = (WIZDataSource) mResources.getResources();
            try {
                if (wds.getWiz().getFragmentation().getScore() == 1) {
                    // only with full fragmentation
                    LoggerFactory.getLogger(getClass())
                            .info("truncpacking resources...");
                    wds.getWiz().truncpack();
                    LoggerFactory.getLogger(getClass())
                            .info("... resource compaction complete");
                }

            } catch (IOException e) {
                throw new Panic(e);
            }
        }
    }

    //************************************************************************************************/
    //Zip and unzip
    //************************************************************************************************/
    private boolean isPresentLocally(String id, String type) {
        Result<List<DTO>, DSErr> result;
        Optional<Path> path = Path.parse(type + "/elements/" + id);

        result = DS.list(mResources.getResources(), path.get());
        return result.isOk() && result.get().size() > 0;
    }

    /**
     * Opens the zip as a read-only data source named styleId and copies its "<styleId>" folder
     * into designDirectory. It then returns the name of the first entry found there.
     */
    private Result<String, DSErr> unzipGeneral(File zipFile, Path designDirectory, String styleId) {
        try {
            Result<?, DSErr> dsErrResult = DS.copyDirectory(new DSZipFileRead(styleId, zipFile)
                    , Path.create(styleId), mResources.getResources(),
                    designDirectory, null);
            if (dsErrResult.isOk()) {

                Result<List<DTO>, DSErr> listResult = DS.list(mResources.getResources(), designDirectory);
                if (listResult.isOk()) {
                    DTO dto = listResult.get().get(0);
                    return Result.ok(dto.getAbstraction(DTId.class).get().getValue().
                            getLastSegment());
                } else {
                    return Result.err(listResult.getErr());
                }
            } else {
                return Result.err(dsErrResult.getErr());
            }

        } catch (IOException e) {
            return Result.err(DSErr.auto(e));
        }
    }

    /**
     * Copies any previews into the destination directory
     */
    private Result<None, DSErr> copyPreviewsToDst(List<File> previewsToCopy, Path designDirectory) {
        Result<DTO, DSErr> pathResult = DS.get(mResources.getResources(), designDirectory);
        if (pathResult.isOk()) {
            if (!previewsToCopy.isEmpty()) {
                for (int i = 0; i < previewsToCopy.size(); i++) {//copy previews
                    Result<?, DSErr> dsErrResult;
                    try {
                        Path toCopy = Path.createChild(designDirectory, previewsToCopy.get(i).getName());
                        dsErrResult = DS.write(mResources.getResources(), toCopy,
                                new FileInputStream(previewsToCopy.get(i)));

                    } catch (FileNotFoundException e) {
                        return Result.err(DSErr.auto(e));
                    }
                    if (dsErrResult.hasErr()) {
                        return Result.err(dsErrResult.getErr());
                    }
                }

            }
            return Result.none();
        } else {
            return Result.err(pathResult.getErr());
        }

    }

    /**
     * Opens the zip and the target data source in nested executes, then lists
     * "<styleId>/<styleId>" in the archive. Each entry whose extension ends in "jpg" is copied to
     * "backgrounds/<name of its parent folder>", without its extension. For example, "42/42/a.jpg"
     * becomes "backgrounds/42". Finally the method checks that an entry named styleId exists in
     * dst.
     */
    private Result<String, DSErr> unzipBackground(File src, Path dst, String styleId) {
        try {
            Result<List<DTO>, DSErr> listResult;
            DSZipFileRead fromDS = new DSZipFileRead(styleId, src);
            Result<Long, DSErr> dsErrLongResult = fromDS.execute(DataSource.IsolationLevel.Default, (ds) ->
                    mResources.getResources().execute(DataSource.IsolationLevel.Default, (ds2) -> {
                        Result<List<DTO>, DSErr> listResultCopy = DS.list(fromDS, Path.create(styleId, styleId));
                        long total = 0;
                        if (listResultCopy.isOk()) {
                            for (DTO dto : listResultCopy.get()) {
                                Path getPath = dto.getAbstraction(DTPath.class).get().getValue();

                                // get extension of file name
                                String temp = getPath.getSegment(getPath.getSegmentCount() - 1);
                                String extension = "";
                                if (temp.contains(".")) {
                                    extension = temp.substring(temp.lastIndexOf('.'));
                                }

                                // The test is case-sensitive and includes the dot, so ".jpg" files
                                // are copied and ".JPG" files are not.
                                if (extension.endsWith("jpg")) {
                                    Result<Long, DSErr> copyResult = DS.copyBlob(ds, getPath, ds2,
                                            Path.create("backgrounds", getPath.getSegment(getPath.getSegmentCount() - 2)));
                                    if (copyResult.hasErr()) {
                                        return Result.err(copyResult.getErr());
                                    }
                                    total += copyResult.get();
                                }
                            }
                        }
                        return Result.ok(total);
                    }));

            if (dsErrLongResult.isOk()) {
                listResult = DS.list(mResources.getResources(), dst);
                if (listResult.isOk()) {
                    for (DTO dto : listResult.get()) {
                        Id getPath = dto.get(DTId.class).get();
                        if (getPath.getLastSegment().equals(styleId)) {
                            return Result.ok(dto.get(DTId.class).get().getLastSegment());
                        }
                    }
                    // When no entry matches the id after copying, the result is ResourceNotFound.
                    return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
                } else {
                    return Result.err(listResult.getErr());
                }

            } else {
                return Result.err(dsErrLongResult.getErr());
            }

        } catch (IOException e) {
            return Result.err(DSErr.auto(e));
        }

    }

    /**
     * Lists the archive's "fonts" folder and copies every entry, whatever its type, to
     * fonts/<styleId>/<weight>_<slant><ext>. Weight and slant are chosen from the lowercased file
     * name. The method then returns the names stored under dst, which ensureFont parses back into
     * weight and slant.
     */
    final Result<List<String>, DSErr> unzipFont(File src, Path dst, String styleId) {

        try {
            DSZipFileRead fromDS = new DSZipFileRead(styleId, src);
            Result<List<DTO>, DSErr> result = fromDS.execute(DataSource.IsolationLevel.Default, (ds) -> {
                return mResources.getResources().execute(DataSource.IsolationLevel.Default, (ds2) -> {
                    Result<List<DTO>, DSErr> listResult = DS.list(ds, Path.create("fonts"));

                    if (listResult.isOk()) {
                        for (DTO dto : listResult.get()) {
                            Path getPath = dto.getAbstraction(DTPath.class).get().getValue();

                            // get extension of file name
                            String temp = getPath.getSegment(getPath.getSegmentCount() - 1);
                            String extension = "";
                            if (temp.contains(".")) {
                                extension = temp.substring(temp.lastIndexOf('.'));
                            }

                            FontStyle.Weight fontWeight;
                            FontStyle.Slant fontSlant;
                            // Order matters: "-bolditalic" is tested before "-bold", which it also
                            // contains. "x-mediumitalic" does not contain "-italic", because its
                            // hyphen precedes "medium". For example, "Name-BoldItalic.ttf" maps to
                            // bold weight and italic slant, and a name with no known suffix maps
                            // to normal upright.
                            if (getPath.getSegment(getPath.getSegmentCount() - 1).toLowerCase().contains("-bolditalic")) {
                                fontWeight = FontStyle.Weight.BOLD_WEIGHT;
                                fontSlant = FontStyle.Slant.ITALIC_SLANT;
                            } else if (getPath.getSegment(getPath.getSegmentCount() - 1).toLowerCase().contains("-bold")) {
                                fontWeight = FontStyle.Weight.BOLD_WEIGHT;
                                fontSlant = FontStyle.Slant.UPRIGHT_SLANT;
                            } else if (getPath.getSegment(getPath.getSegmentCount() - 1).toLowerCase().contains("-italic")) {
                                fontWeight = FontStyle.Weight.NORMAL_WEIGHT;
                                fontSlant = FontStyle.Slant.ITALIC_SLANT;
                            } else if (getPath.getSegment(getPath.getSegmentCount() - 1).toLowerCase().contains("-mediumitalic")) {
                                fontWeight = FontStyle.Weight.MEDIUM_WEIGHT;
                                fontSlant = FontStyle.Slant.ITALIC_SLANT;
                            } else if (getPath.getSegment(getPath.getSegmentCount() - 1).toLowerCase().contains("-medium")) {
                                fontWeight = FontStyle.Weight.MEDIUM_WEIGHT;
                                fontSlant = FontStyle.Slant.UPRIGHT_SLANT;
                            } else {
                                fontWeight = FontStyle.Weight.NORMAL_WEIGHT;
                                fontSlant = FontStyle.Slant.UPRIGHT_SLANT;
                            }

                            Result<Long, DSErr> copyResult = DS.copyBlob(ds, getPath, ds2,
                                    Path.create("fonts", styleId, fontWeight.getValue() + "_" + fontSlant.getValue() + extension));
                            if (copyResult.hasErr()) {
                                return Result.err(copyResult.getErr());
                            }

                        }
                    }
                    // Returns the archive listing, or its error, so the outer result reflects
                    // whether the copy phase ran. A copy failure has already returned early.
                    return listResult;
                });
            });

            if (result.isOk()) {
                Result<List<DTO>, DSErr> listResult = DS.list(mResources.getResources(), dst);
                if (listResult.isOk()) {
                    List<String> list = new ArrayList<>();
                    for (DTO dto : listResult.get()) {
                        // Only the last path segment is kept, giving names such as
                        // "<weight>_<slant>.ttf".
                        list.add(dto.get(DTPath.class).get().getSegment(dto.get(DTPath.class).get().getSegmentCount() - 1));
                    }
                    return Result.ok(list);
                } else {
                    return Result.err(listResult.getErr());
                }
            } else {
                return Result.err(result.getErr());
            }

        } catch (IOException e) {
            return Result.err(DSErr.auto(e));
        }
    }

    //************************************************************************************************/
    //Web Service section: ensured calls
    //************************************************************************************************/
    private URLBuilder getZipURL(String interId) {
        return new URLBuilder(apiURL)
                .addPath("designElements")
                .addPath(interId + ".zip")
                .addQuery("clientid", mClient.getClientId())
                .addQuery("version", mClient.getVersion())
                .addQuery("language", mClient.getLanguage())
                .addQuery("keyaccount", mClient.getKeyaccount());
    }

    /**
     * Resolves the base URL lazily. A failure leaves apiURL null, so the next call tries again.
     */
    private Result<String, DSErr> ensureApiUrl() {
        if (apiURL == null) {
            Result<String, DSErr> result = DataSourceOnlineAssets.getApiURL();
            if (result.isOk()) {
                apiURL = result.get();
            } else {
                return result;
            }
        }
        return Result.ok(apiURL);
    }

    /**
     * Fetches the JSON description of one design element and wraps it in a DesignElement. An empty
     * body yields an element built from an empty JSONObject.
     */
    private Result<DesignElement, DSErr> getDesignElement(String id) {

        Result<String, DSErr> apiUrlResult = ensureApiUrl();
        if (apiUrlResult.hasErr()) {
            return Result.err(apiUrlResult.getErr());
        }
        HTTPRequestBuilder rb = new HTTPRequestBuilder().setURL(new URLBuilder(apiURL)
                .addPath("designElements")
                .addPath(id)
                .addQuery("clientid", mClient.getClientId())
                .addQuery("version", mClient.getVersion())
                .addQuery("language", mClient.getLanguage())
                .addQuery("keyaccount", mClient.getKeyaccount()))
                .setMethod("GET");
        Result<JSONObject, DSErr> jsonObjectDSErrResult = handleJSONObject(rb.prepare());
        if (jsonObjectDSErrResult.isOk()) {
           return Result.ok(new DesignElement(jsonObjectDSErrResult.get()));
        } else {
            return Result.err(jsonObjectDSErrResult.getErr());
        }
    }

    /**
     * For example, id "42", PORTRAIT and counter 0 give the file name
     * "42-preview-portrait-0-1000.png".
     */
    private URLBuilder getPreviewURL(String id, PreviewOrientation orientation, int counter) {
        return new URLBuilder(apiURL)
                .addPath("designElements")
                .addPath(
                        id + "-preview-" + orientation.name().toLowerCase() + "-" + counter + "-" + "1000.png")
                .addQuery("clientid", mClient.getClientId())
                .addQuery("version", mClient.getVersion())
                .addQuery("language", mClient.getLanguage())
                .addQuery("keyaccount", mClient.getKeyaccount());
    }

    /**
     * Spaces are encoded as %20 before the name is added to the path, so "My Font" becomes
     * "My%20Font.ttf.zip" for the archive and "My%20Font" for the metadata request.
     */
    private URLBuilder getFontURL(String family, boolean asZip) {
        family = family.replaceAll(" ", "%20");
        if (asZip) {
            return new URLBuilder(apiURL)
                    .addPath("fontFamilies")
                    .addPath(false, new Object[]{family + ".ttf.zip"})
                    .addQuery("clientid", mClient.getClientId())
                    .addQuery("version", mClient.getVersion())
                    .addQuery("language", mClient.getLanguage())
                    .addQuery("keyaccount", mClient.getKeyaccount());
        } else {
            return new URLBuilder(apiURL)
                    .addPath("fontFamilies")
                    .addPath(false, new Object[]{family})
                    .addQuery("clientid", mClient.getClientId())
                    .addQuery("version", mClient.getVersion())
                    .addQuery("language", mClient.getLanguage())
                    .addQuery("keyaccount", mClient.getKeyaccount());
        }
    }

    /**
     * A transport failure becomes ChannelError, and a status other than 200 or 201 is mapped by
     * checkCode. An empty body yields an empty JSONObject instead of a parse error.
     */
    private Result<JSONObject, DSErr> handleJSONObject(HTTPRequest httpRequest) {
        Result<HTTPResponse<String>, HTTPErr> httpResponseDSErrResult = HTTPRequestBuilder.asText(httpRequest);

        if (!httpResponseDSErrResult.isOk()) {
            return Result.err(new DSErr(DSErr.DSErrType.ChannelError, httpResponseDSErrResult.getErr()));
        }
        HTTPResponse<String> httpResponse = httpResponseDSErrResult.get();
        DSErr err = checkCode(httpResponse);
        if (err != null) {
            return Result.err(err);
        } else {
            JSONObject object = new JSONObject();
            if (!httpResponse.getResponseContent().get().equals("")) {
                object = new JSONObject(httpResponse.getResponseContent().get());
            }
            return Result.ok(object);
        }
    }


    /**
     * Only status 200 streams the body into fnction. Any other status is stored in responseCode
     * and aborted with an IOException, so the failure branch can still build an error from the
     * real code. The error value is always a DSErr from checkCode, which is why callers cast it.
     */
    private <Res> Result<Res, Err> download(URLBuilder ub, ExceptionalFunction<Res, InputStream, IOException> fnction) {
        HTTPRequest httpRequest = new HTTPRequestBuilder().setURL(ub).setMethod("GET").prepare();
        RefInt responseCode = new RefInt();
        Result<HTTPResponse<Res>, HTTPErr> result = HTTPRequestBuilder.asInputStream(httpRequest, (httpHeaderResponse, inputStream) -> {
            if (httpHeaderResponse.getCode() == 200) {
                return fnction.apply(inputStream);
            } else {
                responseCode.set(httpHeaderResponse.getCode());
                throw new IOException("result code " + httpHeaderResponse.getCode());
            }
        });
        if (result.isOk()) {
            HTTPResponse<Res> httpResponse = result.get();
            switch (httpResponse.getCode()) {
                case 200:
                    return Result.ok(httpResponse.getResponseContent().get());
                default:
                    return Result.err(checkCode(httpResponse));
            }
        } else {
            return Result.err(checkCode(httpRequest.getUrl().toString(), responseCode.get(), "unexpected response code " + responseCode.get()));
        }
    }

    /**
     * Takes two requests: a metadata lookup that yields the family name used for download, then
     * the zip download itself. Each step returns the first error it meets.
     */
    private <Res> Result<Res, DSErr> downloadMissingFont(String name, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> fnction) {
        Log.d(getClass(), "Begin downloading font " + name);
        Result<String, DSErr> apiUrlResult = ensureApiUrl();
        if (apiUrlResult.hasErr()) {
            return Result.err(apiUrlResult.getErr());
        }
        Result<String, DSErr> fontNameForDownloadResult = getFontNameForDownload(name);
        if (fontNameForDownloadResult.hasErr()) {
            return Result.err(fontNameForDownloadResult.getErr());
        }
        URLBuilder urlBuilder = getFontURL(fontNameForDownloadResult.get(), true);
        Result<Result<Res, DSErr>, Err> resultResErr = download(urlBuilder, fnction::apply);
        if (resultResErr.isOk()) {
            return resultResErr.get();
        }
        return Result.err((DSErr) resultResErr.getErr());
    }


    /**
     * Downloads designElements/<id>.zip after making sure the base URL is known, and passes the
     * stream to fnction.
     */
    private <Res> Result<Res, DSErr> downloadZip(String id, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> fnction) {
        Result<String, DSErr> apiUrlResult = ensureApiUrl();
        if (apiUrlResult.hasErr()) {
            return Result.err(apiUrlResult.getErr());
        }
        URLBuilder urlBuilder = getZipURL(id);
        Result<Result<Res, DSErr>, Err> resultResErr = download(urlBuilder, fnction::apply);
        if (resultResErr.isOk()) {
            return resultResErr.get();
        }
        return Result.err((DSErr) resultResErr.getErr());
    }

    /**
     * Downloads one preview image for the given orientation and index, and passes the stream to
     * fnction.
     */
    private <Res> Result<Res, DSErr> downloadPreview(String id, PreviewOrientation previewOrientation,
                                                     int i, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> fnction) {
        Result<String, DSErr> apiUrlResult = ensureApiUrl();
        if (apiUrlResult.hasErr()) {
            return Result.err(apiUrlResult.getErr());
        }

        URLBuilder urlBuilder = getPreviewURL(id, previewOrientation, i);

        Result<Result<Res, DSErr>, Err> resultResErr = download(urlBuilder, fnction::apply);
        if (resultResErr.isOk()) {
            return resultResErr.get();
        }
        return Result.err((DSErr) resultResErr.getErr());
    }

    @Override
    public Result<String, DSErr> getFontNameForDownload(String family) {
        HTTPRequestBuilder rb = new HTTPRequestBuilder().setURL(getFontURL(family, false)).setMethod("GET");
        Result<HTTPResponse<String>, HTTPErr> responseResult = HTTPRequestBuilder.asText(rb.prepare());
        if (responseResult.isOk()) {

            HTTPResponse<String> response = responseResult.get();
            DSErr err = null;
            switch (response.getCode()) {
                case 200:
                case 201:
                    break;
                case 400:
                case 405:
                case 411:
                case 412:
                    err = new DSErr(DSErr.DSErrType.ProtocolError, response.toString());
                    break;
                case 401:
                    err = new DSErr(DSErr.DSErrType.AuthenticationDenied, response.toString());
                    break;
                case 404:
                    err = new DSErr(DSErr.DSErrType.ResourceNotFound, response.toString());
                    break;
                case 500:
                case 503:
                    err = new DSErr(DSErr.DSErrType.ServiceUnavailable, response.toString());
                    break;
                default:
                    err = new DSErr(DSErr.DSErrType.ChannelError, response.toString());
            }
            if (err != null) {
                Log.e(getClass(), "Error loading font " + family, err.asException());
                return Result.err(err);
            } else {
                JSONObject object = new JSONObject();
                if (!response.getResponseContent().get().equals("")) {
                    JSONObject json = new JSONObject(response.getResponseContent().get());

                    String sSubFamily = json.optString("family");
                    if (sSubFamily != null) {
                        return Result.ok(sSubFamily);
                    } else {
                        return Result.err(new DSErr(DSErr.DSErrType.ChannelError, responseResult.getErr()));
                    }
                } else {
                    return Result.err(new DSErr(DSErr.DSErrType.ChannelError, responseResult.getErr()));
                }
            }
        } else {
            return Result.err(new DSErr(DSErr.DSErrType.ChannelError, responseResult.getErr()));
        }


    }


    /**
     * Returns null for 200 and 201, meaning no error. Otherwise it maps the code to a DSErr type
     * with the message "<url> -> <message>". A code of 0 is treated like 500 and 503, as
     * ServiceUnavailable.
     */
    private DSErr checkCode(String url, int code, String message) {
        switch (code) {
            case 200:
            case 201:
                return null;
            case 400:
            case 405:
            case 411:
            case 412:
                return new DSErr(DSErr.DSErrType.ProtocolError, String.format("%s -> %s", url, message));
            case 401:
                return new DSErr(DSErr.DSErrType.AuthenticationDenied, String.format("%s -> %s", url, message));
            case 404:
                return new DSErr(DSErr.DSErrType.ResourceNotFound, String.format("%s -> %s", url, message));
            case 500:
            case 503:
                return new DSErr(DSErr.DSErrType.ServiceUnavailable,String.format("%s -> %s", url, message));
            case 0:
                return new DSErr(DSErr.DSErrType.ServiceUnavailable,String.format("%s -> %s", url, message));
            default:
                return new DSErr(DSErr.DSErrType.ChannelError, String.format("%s -> %s", url, message));
        }
    }

    /**
     * Takes the URL, status and text from the response itself.
     */
    private DSErr checkCode(HTTPResponse<?> httpResponse) {
        return checkCode(httpResponse.getRequest().getUrl().toString(), httpResponse.getCode(), httpResponse.toString());
    }//end checkCode
}
