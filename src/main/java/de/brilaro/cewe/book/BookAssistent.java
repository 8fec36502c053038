/*
 * Builds an automatic photo book: photos in a data source pool become timestamped wizard items,
 * are grouped by time into clusters with per-page lists, and are then laid out page by page on
 * templates chosen by how well they fit. Page and area properties are applied along the way
 * through one shared counter state. getWizardItems fills a meta map keyed by timestamp and image
 * name, and layoutClusters reads that same map through the same key, so both calls must share one
 * map. computeClusters picks, from the static config, either a hierarchical merge/split over
 * timestamps or an equidistant time-gap clustering followed by redistribution and merging of
 * overfull clusters. Separate passes fill the cover's image areas and pull image areas crossing
 * the left page safe zone back to the bleed or safe edges, then recrop them.
 */
package de.brilaro.cewe.book;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.MetaTags;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.bitmap.BitmapLookAndFeel;
import com.brilaro.wdg.ds.DTTypedExif;
import com.brilaro.wdg.skia.Matrix;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.book.DesignStyleV2.AreaProperties;
import de.brilaro.cewe.book.DesignStyleV2.CounterState;
import de.brilaro.cewe.book.DesignStyleV2.PageProperties;
import de.brilaro.cewe.book.DesignStyleV2.exceptions.ApplicationException;
import de.brilaro.cewe.book.cluster.clustering.ClusteringByEquidistantTimeGaps;
import de.brilaro.cewe.book.cluster.model.ClusterInfo;
import de.brilaro.cewe.book.cluster.model.WizardData;
import de.brilaro.cewe.book.cluster.model.WizardImageItem;
import de.brilaro.cewe.book.layout.ImageEvaluator;
import de.brilaro.cewe.book.layout.ImageMeta;
import de.brilaro.cewe.project.CWProjectPPM;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.LayoutProvider;
import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.resources.designstyle.V2.model.Orientation;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.lang.ComposedProgress;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.core.log.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import std.ExceptionalFunction;
import std.Optional;
import std.Result;
import std.datasource.AccessId;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.Id;

public class BookAssistent {
    // share - relatively exposed parameters
    public static final AutoGeneratorConfig DefaultAutoGeneratorConfig = new AutoGeneratorConfig();
    /**
     * Static and shared by every instance; the worker threads in getWizardItems read it, and so
     * does computeClusters, so a change affects all assistants at once.
     */
    public static AutoGeneratorConfig autoGeneratorConfig = DefaultAutoGeneratorConfig;
    /**
     * Passing null restores the shared default instead of storing null, so reads through
     * autoGeneratorConfig after this setter never see null.
     */
    public static void setAutoGeneratorConfig(AutoGeneratorConfig config) {
        if (config != null) {
            autoGeneratorConfig = config;
        } else {
            autoGeneratorConfig = DefaultAutoGeneratorConfig;
        }
    }
    
    /**
     * Within this class, bUseFaceDetection is read by the PhotoEntry constructor and eClustering
     * by computeClusters; the remaining fields are carried for other consumers.
     */
    public static class AutoGeneratorConfig {
        /**
         * computeClusters tests only for CLUSTERING_HIERARCHICAL; any other value takes the
         * equidistant time-gap path.
         */
        enum ClusteringAlgo {
            CLUSTERING_EQUIDISTANT, CLUSTERING_HIERARCHICAL
        }

        public int iFaceDetectorImageWidth = 480; //width to resize original photo
        public float wImageAreaAspect = 1f;
        public float wInterestingAreaAspect = 0f;
        public boolean bUseFaceDetection = true;
        /**
         * With this default, computeClusters delegates to computeClustersHierarchical unless a
         * different config is installed.
         */
        public ClusteringAlgo eClustering = ClusteringAlgo.CLUSTERING_HIERARCHICAL;

        /**
         * eClustering and iFaceDetectorImageWidth keep their field defaults (hierarchical, 480)
         * with this constructor.
         */
        public AutoGeneratorConfig(float wImageAreaAspect, boolean bUseFaceDetection, float wInterestingAreaAspect) {
            this.wImageAreaAspect = wImageAreaAspect;
            this.bUseFaceDetection = bUseFaceDetection;
            this.wInterestingAreaAspect = wInterestingAreaAspect;
        }

        public AutoGeneratorConfig() {
        }
    }


    /**
     * PhotoEntry encapsulates a WizardImageItem and its related ImageMeta.<br>
     * Entries are kept in a meta map under the unique key {@code generateKey(WizardImageItem)} computed from the referred WizardImageItem.
     */
    public static class PhotoEntry {
        /**
         * Image description consulted by the template chooser and by filterTemplatesByOrientation,
         * which reads getArea().aspect() to classify each photo as portrait or landscape.
         */
        ImageMeta meta;
        WizardImageItem item;
        /**
         * Pool access used to evaluate the meta; it stays null for entries built from a Dimension.
         */
        AccessId src;
        /**
         * Parsed image id that setAreaImage writes into an image area and uses to look up the
         * rotated bitmap size.
         */
        Id vdo;

        /**
         * Describes the whole image as one rectangle from (0,0) to (width,height) with no
         * interesting areas; item, src and vdo stay null. For 4000x3000 the area reports aspect
         * 1.333 and midpoint (2000,1500).
         */
        public PhotoEntry(final Dimension dimension) {
            meta = new ImageMeta() {
                @Override
                public Area getArea() {
                    return new Area() {
                        @Override
                        public int x2() {
                            return dimension.getWidth();
                        }

                        @Override
                        public int y2() {
                            return dimension.getHeight();
                        }

                        @Override
                        public int width() {
                            return dimension.getWidth();
                        }

                        @Override
                        public int height() {
                            return dimension.getHeight();
                        }

                        @Override
                        public float aspect() {
                            // Multiplying by 1f forces float division; a zero height yields
                            // Infinity, or NaN when the width is zero too.
                            return dimension.getWidth() * 1f / dimension.getHeight();
                        }

                        @Override
                        public int midx() {
                            // Integer division rounds down, so a width of 4001 gives 2000.
                            return dimension.getWidth() / 2;
                        }

                        @Override
                        public int midy() {
                            return dimension.getHeight() / 2;
                        }

                        @Override
                        public int x() {
                            return 0;
                        }

                        @Override
                        public int y() {
                            return 0;
                        }
                    };
                }

                @Override
                public int getNumberOfInterestingAreas() {
                    // No regions of interest are reported, and both getAreaOfInterest variants
                    // return null, so callers must handle a missing region.
                    return 0;
                }

                @Override
                public Area getAreaOfInterest() {
                    return null;
                }

                @Override
                public AreaOfInterest getAreaOfInterest(int n) {
                    return null;
                }
            };
        }

        /**
         * Evaluate the given photo's meta
         * 
         * @param src
         * @param item
         * @param config
         * @throws Exception
         */
        PhotoEntry(AccessId src, WizardImageItem item, AutoGeneratorConfig config) throws Exception {
            // The item is stored before the null check, but a null item still aborts construction
            // with IllegalArgumentException.
            this.item = item;
            if (null == item) {
                throw new IllegalArgumentException("null item");
            }
            this.src = src;

            // The image name must hold a parseable id; convertToWizardImageItem stores
            // id.toString() there so that it parses back here.
            vdo = Id.parse(item.getImageName()).get();

            if (config.bUseFaceDetection) {
                throw new NotYetImplementedException();
            } else {
                // The meta comes straight from ImageEvaluator.unevaluated for this source and id.
                meta = ImageEvaluator.unevaluated(this.src, vdo);
            }

            // A null meta becomes a checked exception, which getMetas turns into null, so the
            // photo is dropped from the wizard items.
            if (meta == null) {
                throw new Exception("Error accquiring meta for " + item.getImageName());
            }
        }

        /**
         * Key of the entry in the meta map
         * 
         * @param item
         * @return
         */
        static public String generateKey(WizardImageItem item) {
            // Joins timestamp and name with a separator, e.g. 1500000000000 and "x" give
            // "1500000000000!:!x". The same item always maps to the same key, so a later put
            // replaces an earlier one. In the TreeMap the keys sort as strings, not numerically.
            return item.getTimestamp() + "!:!" + item.getImageName();
        }
    }

    private final Matrix mTmpMatrix = new Matrix();
    protected final float[] mTmpMatrixValues = new float[9];
    private final SimpleDateFormat mDateFormatExif = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
    private CWResources resources;
    private BookEditor bookEditor;
    /**
     * Project document that the layout, area removal and blitzer passes edit in place.
     */
    private ProjectDocumentBook ppm;
    /**
     * Pool returned by getDSPool for area images and used directly by fixAreasBleedmargin to
     * decode image sizes.
     */
    private DataSourcePool mProjectPool;

    /**
     * Converts the given photos in parallel to WizardImageItems sorted by timestamp and puts their PhotoEntries into metaMap
     */
    public static List<WizardImageItem> getWizardItems(final DataSourcePool pool, final List<Id> photos,
                                                       final TreeMap<String, PhotoEntry> metaMap, final ProgressCallback<Float> progress)
            throws InterruptedException {
        // Workers append here in completion order; the synchronized block on this list also
        // serializes writes to metaMap, so both stay consistent with each other.
        final List<WizardImageItem> items = new ArrayList<>();
        // Captured so each worker checks the caller's interrupt flag instead of its own pool
        // thread's.
        final Thread issuer = Thread.currentThread();
        // A one-element array gives the anonymous tasks a mutable counter; it is only changed
        // while the progress lock is held.
        final int[] imgProcessed = {0};
        // One worker per available processor; each photo is a separate task.
        ExecutorService service = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        for (final Id vdo : photos) {
            service.submit(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    // A thrown exception is stored in the Future returned by submit, which is
                    // discarded, so the task simply ends; the issuer itself sees the interrupt in
                    // awaitTermination.
                    if (issuer.isInterrupted()) {
                        throw new InterruptedException();
                    }
                    // A null item (a non-regular entry or a failed read) reports no progress, so
                    // with 10 photos of which 2 are skipped the progress stops at 0.8.
                    WizardImageItem item = convertToWizardImageItem(pool, vdo);
                    if (item != null) {
                        // A photo whose meta cannot be built is left out of both items and
                        // metaMap, yet it still counts toward progress below.
                        PhotoEntry metas = getMetas(pool, item, autoGeneratorConfig);
                        if (metas != null) {
                            synchronized (items) {
                                items.add(item);
                                metaMap.put(PhotoEntry.generateKey(item), metas);
                            }
                        }
                        if (progress != null) {
                            synchronized (progress) {
                                imgProcessed[0]++;
                                // The fraction is taken over all input ids, not over the accepted
                                // ones.
                                progress.notifyProgress(imgProcessed[0] * 1f / photos.size());
                            }
                        }
                    }
                    return null;
                }
            });
        }
        // shutdown lets queued tasks finish; awaitTermination then waits at most 600000 ms (ten
        // minutes), and execution continues whether or not all tasks are done.
        service.shutdown();
        service.awaitTermination(600000L, TimeUnit.MILLISECONDS);

        // Completion order is nondeterministic, so sorting by timestamp restores chronological
        // order; items with equal timestamps keep whatever order they arrived in.
        Collections.sort(items, new Comparator<WizardImageItem>() {
            @Override
            public int compare(WizardImageItem o1, WizardImageItem o2) {
                // Long.compareTo avoids the overflow that subtracting two timestamps could cause.
                return Long.valueOf(o1.getTimestamp()).compareTo(o2.getTimestamp());
            }
        });
        return items;
    }


    private BookAssistent(CWResources resources, BookEditor bookEditor, ProjectDocumentBook ppm, DataSourcePool pool) {
        this.bookEditor = bookEditor;
        this.ppm = ppm;
        this.resources = resources;
        this.mProjectPool = pool;
    }

    /**
     * The constructor is private, so instances come from here.
     */
    public static BookAssistent create(CWResources resources, BookEditor bookEditor, ProjectDocumentBook ppm, DataSourcePool pool) {
        return new BookAssistent(resources, bookEditor, ppm, pool);
    }

    // share - arguments: DesignStyleV2, List<ClusterInfo> itemsPerPageLists.getItemsPerPageLists(), PhotoEntries
    public void layoutClusters(CWProjectBook worker, List<ClusterInfo> itemsPerPageLists, CWProjectBook.AutoGeneratorParams params,
                               ProgressCallback<Float> progress) throws IOException, EntityNotFoundException, InterruptedException {
        // Planes are numbered so that odd numbers are right pages and even numbers left pages;
        // starting at 1 makes the first laid-out page the right page of the first group.
        int iCurrentPlane = 1; // only the right side
        PlaneType currentPlaneType = PlaneType.RightPageBleed;
        CounterState state = new CounterState();

        try {
            // The counter state is first advanced up to the right page of DoublePage0, so
            // numbering continues from there; ApplicationException is rethrown as IOException.
            state.countTo(params.designStyle, PageProperties.getOrientationEnum(resources, worker.getModel().get()),
                    (ProjectDocument) worker.getModel().get(), GroupId.DoublePage0, currentPlaneType, null);
        } catch (ApplicationException e) {
            throw new IOException(e);
        }

        // Cluster i of n gets the progress slice [i/n, (i+1)/n], e.g. the third of four clusters
        // reports between 0.5 and 0.75.
        for (int i = 0; i < itemsPerPageLists.size(); i++) {

            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            ClusterInfo clusterInfo = itemsPerPageLists.get(i);

            // The returned plane number is passed into the next cluster, so clusters occupy
            // consecutive pages and share one counter state.
            iCurrentPlane = utilLayoutCluster(params.designStyle, clusterInfo, worker, iCurrentPlane,
                    ComposedProgress.interval(progress, i * 1f / itemsPerPageLists.size(), (i + 1f) / itemsPerPageLists.size()),
                    params.metaMap, state);

        }
        Log.d(getClass(), "currentPage: " + iCurrentPlane);
    }

    private DataSourcePool getDSPool() {
        return mProjectPool;
    }


    /**
     * Given a WizardImageItem, return a data source id to reference the correspoinding vdo
     * 
     * @param item
     * @return
     * @throws Exception
     */
    private Id getVdoFor(WizardImageItem item) throws Exception {
        // Fails with the offending name when the image name is not a parseable id.
        Optional<Id> id = Id.parse(item.getImageName());
        if (!id.isPresent()) {
            throw new Exception("malformed id in item: " + item.getImageName());
        }
        return id.get();
    }

    /**
     * Any exception while building the entry yields null, which getWizardItems treats as "drop
     * this photo".
     */
    static PhotoEntry getMetas(AccessId src, WizardImageItem item, AutoGeneratorConfig config) {
        try {
            return new PhotoEntry(src, item, config);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Compute a good arrangement for photoEntries for given #iCurrentPlane <br>
     * If removeAreas, firstly remove all areas region exceeding a half of the page
     * 
     * @param clusterInfo
     * @param iCurrentPlane
     * @param progress
     * @return currPlane
     * @throws IOException
     * @throws InterruptedException
     */
    private int utilLayoutCluster(DesignStyleV2 designStyle, ClusterInfo clusterInfo, CWProjectBook worker, int iCurrentPlane,
                                  ProgressCallback<Float> progress, TreeMap<String, PhotoEntry> metaMap, CounterState state)
            throws IOException, InterruptedException {

        // The cluster's total image count is the denominator for area progress on every page of
        // the cluster.
        int amountOfImages = clusterInfo.getImages().size();

        // Groups are read once; each page's group is then picked by index from the plane number.
        List<Group> groups = bookEditor.getGroups(false);
        ListIterator<List<WizardImageItem>> it = clusterInfo.getItemsPerPageLists().listIterator();

        // share we should use counter state and append the counting for each page
        PageProperties.PagePropertiesRuntimeData prd = new PageProperties.PagePropertiesRuntimeData();
        // Both runtime data objects are created once per cluster and reused for each of its pages.
        AreaProperties.AreaPropertiesRuntimeData ard = new AreaProperties.AreaPropertiesRuntimeData(getDSPool());
        // r counts every page list, including skipped empty ones, so each page's progress slice
        // stays at its position.
        int r = -1;
        int imagesPlaced = 0;
        while (it.hasNext()) {
            r++;
            ProgressCallback<Float> progressOfCluster;
            progressOfCluster = null;
            if (progress != null) {
                // Page r of k gets [r/k, (r+1)/k] of the cluster's progress.
                progressOfCluster = ComposedProgress.interval(progress, r * 1f / clusterInfo.getItemsPerPageLists().size(),
                        (r + 1f) / clusterInfo.getItemsPerPageLists().size());
                progressOfCluster.notifyProgress(0f);
            }

            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }

            List<WizardImageItem> photos = it.next();
            // An empty page list is skipped without advancing iCurrentPlane, so it uses no page of
            // the book.
            if (photos.isEmpty()) {
                continue;
            }

            List<PhotoEntry> photoEntries = new ArrayList<>();

            for (WizardImageItem item : photos) {
                // Entries are found by the same key getWizardItems used; an item missing from
                // metaMap puts null into the list.
                photoEntries.add(metaMap.get(PhotoEntry.generateKey(item)));
            }

            //get the plane from the group

            boolean isLeftPage = iCurrentPlane % 2 == 0;
            // Even plane numbers are left pages, odd ones right pages.
            PlaneType currentPlaneType = isLeftPage ? PlaneType.LeftPageBleed : PlaneType.RightPageBleed;
            // Maps plane to group index: plane 1 gives (1-1)/2 = 0 (right page of group 0), plane
            // 2 gives 2/2 = 1 (left page of group 1), plane 3 gives (3-1)/2 = 1 (right page of
            // group 1).
            int iCurrentGroup = (iCurrentPlane - (isLeftPage ? 0 : 1)) / 2; //map current NO. of the plane being arranged to the group's index in ppm
            Group currentGroup = groups.get(iCurrentGroup);
            Orientation orientation;
            try {

                // Existing user areas on this side are cleared first, so the new layout does not
                // mix with older areas.
                removeAreas(currentGroup, isLeftPage);
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }
                // The design style decides the orientation for this group and plane; its layout
                // filter and ruleset are used for every step below.
                orientation = PageProperties.findMatchingOrientation(designStyle, ppm, resources, currentGroup.getId(), currentPlaneType);

                // share - resource related updates
                LayoutProvider.LayoutFilterRef layoutFilterRef = orientation.getLayoutFilter(resources.getLayoutProvider());
                // The photo count is passed for both count arguments, so the candidate ids depend
                // on how many photos this page holds.
                List<String> ids = PageProperties.findMatchingTemplateIds(prd, designStyle, ppm, currentGroup.getId(),
                        currentPlaneType, resources, photos.size(), photos.size(), 9, null);


                ArrayList<Template> arrayList = new ArrayList<>(ids.size());
                // Ids that the layout provider cannot resolve are printed and skipped, so the
                // template list can be shorter than ids.
                for (String id : ids) {
                    try {
                        arrayList.add(resources.getLayoutProvider().getTemplateById(id, layoutFilterRef));
                    } catch (EntityNotFoundException e) {
                        e.printStackTrace();
                    }
                }


                // Choosing a template uses the first 70 percent of this page's progress; filling
                // areas uses the rest.
                ProgressCallback<Float> tempProgress = ComposedProgress.interval(progressOfCluster, 0.0f, 0.7f);

                // the first choice is the best fitting template
                TemplateChooser.TemplateChoice best = new TemplateChooser().sortTemplatesByDegreeOfFitness(arrayList, photoEntries,
                        tempProgress, arrayList.size()).first();
                // best carries the chosen template and photoPermutation, the photo order matched
                // to it; the layout is applied before the areas below are read.
                PageProperties.applyLayout(ppm, currentGroup.getId(), currentPlaneType, best.template);
                // Page properties use the same counter state that the area, plane and page
                // increments below advance.
                PageProperties.applyPageProperties(prd, worker, orientation.getEffectiveRuleset(), state, currentGroup.getId(),
                        currentPlaneType);

                // share - for a good arrangement each placable photo is should be a candidate for a area on template
                LinkedList<PhotoEntry> queue = new LinkedList<>(best.photoPermutation);

                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }
                // The remaining 30 percent of the page's progress is reported as images are
                // placed.
                ProgressCallback<Float> progressAreaSetting = ComposedProgress.interval(progressOfCluster, 0.7f, 1f);
                // Sorted areas of the whole group, covering both pages; the plane check below
                // keeps only the current side.
                for (de.brilaro.cewe.wdyppm.v1.Area a : ppm.getGroup(currentGroup.getId()).getSortedAreas()) { // TODO it seems, that we need to place the images
                    // according the area order after
                    // generating the layout
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }
                    // Areas on the other side are skipped before the try, so they do not advance
                    // the area counter.
                    if (AreaProperties.getAreaPlaneType(a) != currentPlaneType) {
                        // ach:sl handle only those areas that are on the target page
                        continue;
                    }

                    try {
                        // Each image area, in sorted order, takes the next photo of the
                        // permutation; an empty queue makes pop throw NoSuchElementException.
                        AreaProperties.applyAreaProperties(ard, worker, orientation.getEffectiveRuleset(), state, a);
                        if (a.getType() == AreaType.Image) {

                            setAreaImage(getDSPool(), a, queue.pop());
                            if (progressAreaSetting != null) {
                                imagesPlaced++;
                                // imagesPlaced accumulates across all pages of the cluster, so
                                // with 6 images over two pages of 3 the second page reports 4/6 to
                                // 6/6.
                                float prog = imagesPlaced * 1f / amountOfImages;
                                progressAreaSetting.notifyProgress(prog);
                            }
                        }
                    } finally {
                        // Runs even when applying properties or setting the image throws, so the
                        // counter advances once per area on this plane before any exception
                        // propagates.
                        state.incrementByArea(orientation.getEffectiveRuleset(), a);
                    }
                }

                // all areas were handled, increment acordingly

            } catch (ApplicationException e) {
                // Design-style errors reach the caller as IOException.
                throw new IOException(e);
            }

            // The plane counter advances once per laid-out page; the page counter advances only
            // after a right plane.
            state.incrementByPlane(orientation.getEffectiveRuleset(), currentGroup.getId(), currentPlaneType);
            if (currentPlaneType == PlaneType.RightPageBleed) {
                state.incrementByPage(orientation.getEffectiveRuleset(), currentGroup.getId());
            }

            // ach:sl finish plane
            iCurrentPlane++;
        }
        // Returns the number of the next free plane, which layoutClusters passes on to the next
        // cluster.
        return iCurrentPlane;
    }

    /**
     * Assign matched area according to given WizardImageItem
     * 
     * @param pool DataSourcePool and Id together indicate the original image
     * @param area
     * @param photo
     */
    private void setAreaImage(DataSourcePool pool, de.brilaro.cewe.wdyppm.v1.Area area, PhotoEntry photo) {
        // The image id is set first, so it stays on the area even when the crop below fails.
        AreaImage abstraction = area.getAbstraction(AreaImage.class);
        abstraction.setImage(photo.vdo); // set resource id
        try {
            // The crop is fitted to the rotated image size and centered; any Throwable is printed
            // and swallowed, leaving the area's earlier crop in place.
            UtilWDYPPM.scale_cropCenter(UtilBitmap.getRotatedDimension(SkiaGraphics.getInstance(), pool, photo.vdo, VFS.getCache(), false).get(),
                    abstraction);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // share - sort by photo orientation histogram and template orientation histogram
    private List<Template> filterTemplatesByOrientation(List<Template> templates, List<PhotoEntry> photoEntries) throws InterruptedException {
        // Templates are bucketed by the distance between photo and template orientation counts;
        // the TreeMap keeps the smallest distance first.
        TreeMap<Integer, List<Template>> preRankedTemplates = new TreeMap<Integer, List<Template>>();
        int countPortraitPhotos = 0;
        int countLandscapePhotos = 0;
        for (PhotoEntry p : photoEntries) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            // An aspect of exactly 1 counts as portrait.
            if (p.meta.getArea().aspect() <= 1.0) {
                countPortraitPhotos++;
            } else {
                countLandscapePhotos++;
            }
        }

        // for each template, place differences between photo histogram and template histogram
        for (Template t : templates) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            int countLandscapeTemplates = 0;
            int countPortraitTemplates = 0;
            for (de.brilaro.cewe.resources.layout.Area to : t.getLayout().getImageAreas()) {
                // Only strictly wider slots count as landscape, so square slots count as portrait;
                // intValue drops any fraction before comparing.
                if (to.getWidth().intValue() > to.getHeight().intValue()) { // TODO add exception splash area
                    countLandscapeTemplates++;
                } else {
                    countPortraitTemplates++;
                }
            }
            // Example: photos 2 portrait, 1 landscape; a template with 1 portrait and 2 landscape
            // slots scores |2-1|+|2-1| = 2, one with 2 portrait and 1 landscape scores 0.
            Integer differenceAreaOrientationHistograms = Math.abs((countPortraitPhotos - countPortraitTemplates))
                    + Math.abs((countLandscapeTemplates - countLandscapePhotos));
            List<Template> preRanked = preRankedTemplates.get(differenceAreaOrientationHistograms);
            if (null == preRanked) {
                preRanked = new ArrayList<Template>();
                preRankedTemplates.put(differenceAreaOrientationHistograms, preRanked);
            }
            preRanked.add(t);
        }

        // An empty template list gives an empty map, and the input is returned unchanged.
        if (preRankedTemplates.size() < 1) {
            return templates;
        } else {
            // All templates tied for the smallest distance are returned, in their original order.
            return preRankedTemplates.firstEntry().getValue();
        }
    }

    @SuppressWarnings("unused")
    public void createCover(CWProjectBook.AutoGeneratorParams params, CWProjectPPM<ProjectDocumentBook> ppm) throws IOException {
        final ProjectDocument document = ppm.getModel().get();
        Random random = new Random();
        // collect all areas of the covergroup, only images are interesting
        List<AreaImage> images = new ArrayList<>(8);
        // Only image areas in the cover's USER subgroup are candidates.
        for (de.brilaro.cewe.wdyppm.v1.Area a : document.getGroup(GroupId.Cover).getSubGroup(SubGroupId.USER()).getSortedAreas()) {
            if (a.getType().equals(AreaType.Image)) {
                AreaImage ai = a.getAbstraction(AreaImage.class);
                images.add(ai);
            }
        }
        // order the areas by size and prominence
        Collections.sort(images, new Comparator<AreaImage>() {
            @Override
            public int compare(AreaImage areaImage, AreaImage t1) {
                // Multiplying by -1 sorts by descending score, so the most prominent area is
                // filled first.
                int cmp = -1 * Integer.valueOf(areaScore(areaImage)).compareTo(Integer.valueOf(areaScore(t1)));
                return cmp;
            }

            int areaScore(AreaImage image) {
                // Area in document units, truncated to int.
                int base = (int) (image.getArea().getWidth() * image.getArea().getHeight());

                // now add a bonus if it intersects the right page

                RectF rect = new RectF();
                image.getArea().get(rect);

                // Areas intersecting the right page bleed get a fixed 25000 bonus: a 100x200 left
                // area scores 20000, while an 80x100 right area scores 8000 + 25000 = 33000 and
                // ranks first.
                boolean full = document.getPlaneBounds(image.getArea().getParentGroup().getId(), PlaneType.RightPageBleed)
                        .intersect(rect);
                return base + (full ? 25000 : 0);
            }
        });

        // The project pool is merged into a new pool that gets the shared VFS cache, so the size
        // lookups below can use cached data.
        DataSourcePool pool = DataSourcePool.merge(ppm.getDSPool());
        pool.setCache(VFS.getCache());

        // When potentialCoverPhotos is set, that list itself is used: the user photos are appended
        // to it and used ids are removed from it.
        List<Id> vdos = params.potentialCoverPhotos != null ? params.potentialCoverPhotos : new ArrayList<Id>();
        if (params.usersPhotos != null) {
            // User photos are copied before shuffling, so params.usersPhotos keeps its order.
            List<Id> otoDPhotos = new ArrayList<>(params.usersPhotos);
            Collections.shuffle(otoDPhotos); // TODO maybe order by person automatically and then random
            vdos.addAll(otoDPhotos);
        }
        // assign the best available to the best area
        for (AreaImage area : images) {

            // With fewer photos than areas, the lowest-ranked areas keep their current content.
            if (vdos.isEmpty()) {
                break; // no more images,stop here
            }
            // Preferred cover photos are used first, then the shuffled user photos.
            Id id = vdos.remove(0);
            Dimension dimension = UtilBitmap.getRotatedDimension(SkiaGraphics.getInstance(), pool, id, VFS.getCache(), false).get();

            area.setImage(id); // set resource id
            UtilWDYPPM.scale_cropCenter(dimension, area);
        }
    }

    /**
     * These scratch rectangles are shared by removeAreas and relayoutForBlitzer, so two of those
     * calls running at once on one instance would overwrite each other's values.
     */
    private RectF mTmpRectF = new RectF();
    private RectF mTmpRectF2 = new RectF();

    /**
     * Removes the current group's USER areas belonging to the side about to be laid out and keeps
     * those of the other side.
     */
    private void removeAreas(Group currentGroup, boolean isLeftSide) throws InterruptedException {
        // The right edge of the left page's cut inset is the dividing line between the two pages.
        mTmpRectF.set(ppm.getPlane(currentGroup.getId(), PlaneType.LeftPageCut).getInset().asRectF());
        List<de.brilaro.cewe.wdyppm.v1.Area> areas = currentGroup.getSubGroup(SubGroupId.USER()).getSortedAreas();
        for (int i = 0; i < areas.size(); i++) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            de.brilaro.cewe.wdyppm.v1.Area area = areas.get(i);
            // An area straddling the divider is assigned by its horizontal center: left 900 and
            // width 300 give midX 1050, so with a divider at 1000 it belongs to the right page.
            float midX = area.getLeft() + area.getWidth() / 2F;
            float safe = mTmpRectF.right;
            // check if the midX lies on the left page

            if (midX < safe) {
                // area lies on the left page, remove it when laying out the left page
                if (isLeftSide) {
                    ppm.removeArea(area.getId());
                }
            } else {
                // area lies on the right page, remove it when laying out the right page
                if (!isLeftSide) {
                    ppm.removeArea(area.getId());
                }
            }
        }
    }

    /**
     * en: add an optimization for blitzer<br>
     * While images are in the bleed zone that they are actually not required, generate another crop which is in the save zone. <br>
     * And shrink the bleed zone image if parts are outside the cut bleed zone.
     */
    public void relayoutForBlitzer(CWProjectPPM<ProjectDocumentBook> worker) throws IOException, InterruptedException {
        // Every group uses its own left page safe and cut insets as reference, and only USER areas
        // are adjusted.
        List<Group> groups = bookEditor.getGroups(false);

        // all user areas, but only by left side safe zone as identifier
        for (Group g : groups) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            mTmpRectF.set(ppm.getPlane(g.getId(), PlaneType.LeftPageSafe).getInset().asRectF());
            mTmpRectF2.set(ppm.getPlane(g.getId(), PlaneType.LeftPageCut).getInset().asRectF());
            fixAreasBleedmargin(g.getSubGroup(SubGroupId.USER()).getSortedAreas(), mTmpRectF, mTmpRectF2);
        }
    }

    /**
     * en: if at least fMax photos per page are available, cut off the rest
     * 
     * @param photos
     * @param fMax
     * @param nPages
     * @return
     */
    public static List<Id> utilReducePhotos(List<Id> photos, int fMax, int nPages) {
        // With 100 photos, fMax 4 and 20 pages the ratio 5 is not below 4, so the first 80 photos
        // are kept. With 60 photos the ratio 3 is below 4, and the same list instance is returned.
        // nPages 0 gives an empty result.
        if (photos.size() * 1f / nPages < fMax) {
            return photos;
        }

        // Reached only when photos.size() is at least fMax*nPages, so the loop stays within the
        // list.
        int amountMax = fMax * nPages;
        List<Id> res = new ArrayList<>();

        for (int i = 0; i < amountMax; i++) {
            res.add(photos.get(i));
        }
        return res;
    }

    public List<ClusterInfo> computeClusters(int iRequiredPages, int iPhotoMax, final List<WizardImageItem> photoItemEntries)
            throws InterruptedException {
        // The static config chooses the algorithm; only the non-hierarchical setting runs the code
        // below.
        if (BookAssistent.autoGeneratorConfig.eClustering == AutoGeneratorConfig.ClusteringAlgo.CLUSTERING_HIERARCHICAL) {
            return computeClustersHierarchical(iRequiredPages, iPhotoMax, photoItemEntries);
        }

        // Gap length in milliseconds passed to the equidistant clustering.
        int durationMs = 1000 * 60 * 1; // at least one minute

        List<ClusterInfo> clusters = new ClusteringByEquidistantTimeGaps(durationMs).calculateClusters(WizardData.OrderType.DATE,
                photoItemEntries);

        ClusterInfo lastClusterWithImages = null;

        // Running count of items not yet placed, and the target items per page for the remaining
        // pages.
        int currentAmountOfItems = photoItemEntries.size();
        float currentAmountOfItemsPerPage = currentAmountOfItems * 1f / iRequiredPages;

        int restingPages = iRequiredPages;
        List<WizardImageItem> imagesForNextCluster = null;

        for (ClusterInfo ci : clusters) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            if (imagesForNextCluster != null) {
                // Images of a cluster that got no page are put in front of the next cluster's
                // images.
                ci.getImages().addAll(0, imagesForNextCluster);
            }
            currentAmountOfItems -= ci.getImages().size();
            // Distributes the cluster's images over pages using the current target per page and
            // the maximum per page.
            ci.calculateItemDistribution(currentAmountOfItemsPerPage, iPhotoMax);

            restingPages -= ci.getItemsPerPageLists().size();

            // A cluster that got no page hands all its images on, and its count is added back as
            // unplaced.
            if (ci.getItemsPerPageLists().size() < 1) {
                imagesForNextCluster = ci.getImages();
                currentAmountOfItems += ci.getImages().size();
            } else {
                imagesForNextCluster = null;
                lastClusterWithImages = ci;
            }
            // The target is recomputed over the remaining pages: 120 photos over 30 pages target
            // 4; after a cluster of 10 uses 3 pages, 110 over 27 gives about 4.07. When
            // restingPages reaches zero the float division yields Infinity, or NaN with no items
            // left.
            currentAmountOfItemsPerPage = (currentAmountOfItems * 1f) / restingPages;
        }
        for (ClusterInfo ci : clusters) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            // Each cluster's image list is rebuilt from its page lists, without duplicates and in
            // page order, so images not placed on any page drop out.
            List<WizardImageItem> newImages = new ArrayList<>();
            for (List<WizardImageItem> ll : ci.getItemsPerPageLists()) {
                for (WizardImageItem in : ll) {
                    if (!newImages.contains(in)) {
                        newImages.add(in);
                    }
                }
            }
            ci.setImages(newImages);
        }

        Log.d(getClass(), "Test for " + iRequiredPages + " / netto photos: " + photoItemEntries.size());
        for (ClusterInfo ci : clusters) {
            for (List<WizardImageItem> l : ci.getItemsPerPageLists()) {
                if (l.isEmpty()) {
                    // this should not happen
                }
            }
        }
        // Images still carried past the last cluster are added to the last cluster that got pages
        // and redistributed over its same page count, e.g. 8 images on 2 pages plus 3 leftovers
        // target 11/2 = 5.5 per page.
        if (imagesForNextCluster != null && lastClusterWithImages != null) {
            // the last cluster has not enough space to hold all images
            // as the algorithm cannot overfill, enter the last cluster and do it again
            ClusterInfo ci = lastClusterWithImages;
            int lastClusterRequiredPages = ci.getItemsPerPageLists().size();
            List<WizardImageItem> newImages = new ArrayList<>(ci.getImages());
            newImages.addAll(imagesForNextCluster);
            ci.getItemsPerPageLists().clear();
            ci.setImages(newImages);
            ci.calculateItemDistribution(newImages.size() * 1f / lastClusterRequiredPages, iPhotoMax);
        }

        Log.d(getClass(), "Test for " + iRequiredPages + " / netto photos: " + photoItemEntries.size());
        for (ClusterInfo ci : clusters) {
            for (List<WizardImageItem> l : ci.getItemsPerPageLists()) {
                if (l.isEmpty()) {
                    // this should not happen
                }
            }
        }

        // at this point, there should only be a slight up of iPhotoMax
        // this could be caused by clustering effects, remove some items
        utilReduceImagesPerPage(clusters, iPhotoMax);

        // assign list of images for this page into the currAmountOfItems
        for (ClusterInfo ci : clusters) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            // Merging rebuilt the page lists, so the image lists are derived from them again.
            List<WizardImageItem> newImages = new ArrayList<>();
            for (List<WizardImageItem> ll : ci.getItemsPerPageLists()) {
                for (WizardImageItem id : ll) {
                    if (!newImages.contains(id)) {
                        newImages.add(id);
                    }
                }
            }
            ci.setImages(newImages);
        }

        Log.d(getClass(), "Test for " + iRequiredPages + " / netto photos: " + photoItemEntries.size());
        for (ClusterInfo ci : clusters) {
            for (List<WizardImageItem> l : ci.getItemsPerPageLists()) {
                if (l.isEmpty()) {
                    // this should not happen
                }
            }
        }
        // Each returned cluster's images match the union of its page lists.
        return clusters;
    }

    public static Date readExifDate(DataSourcePool pool, Id id) {
        try {
            // Looks for a cached typed EXIF record first and reads the file itself only when none
            // is available.
            DTO dao = DS.get(pool, id).get();
            Result<?, ?> exif = dao.get(DTTypedExif.class);

            String sDate = null;

            if (exif.isOk()) {
                MetaTags.IExifRead exifDao = (MetaTags.IExifRead) exif.get();
                // The original capture time is formatted into EXIF text so that both paths share
                // the format parsing below.
                sDate = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").format(new Date(exifDao.getDateTimeOriginal()));
            } else {
                // okay, get it from the file directly
                Result<MetaTags, DSErr> read = DS.read(pool, id, new ExceptionalFunction<Result<MetaTags, DSErr>, InputStream, IOException>() {
                    @Override
                    public Result<MetaTags, DSErr> apply(InputStream inputStream) throws IOException {
                        return Result.ok(MetaTags.loadFromStream(inputStream));
                    }
                });
                // On a successful file read the EXIF is stored in the cache, so the next call for
                // this id takes the faster typed path; a cache error is only logged.
                if (read.isOk()) {
                    UtilBitmap.putExifIntoCache(dao, read.get().toExifRead()).logErr();

                    // DateTimeOriginal is preferred, with DateTime as the fallback.
                    sDate = read.get().get("DateTimeOriginal");
                    if (sDate == null) {
                        sDate = read.get().get("DateTime");
                    }
                }
            }

            if (sDate != null && !sDate.isEmpty()) {
                // The patterns are tried in order and the first that parses wins; SimpleDateFormat
                // is lenient by default and parse need not consume the whole text.
                for (String pattern : MetaTags.DATE_FORMATS) {
                    try {
                        return new SimpleDateFormat(pattern).parse(sDate);
                    } catch (ParseException e) {
                        // try the next
                    }
                }
                Log.e(BookAssistent.class, "Unknown date format " + sDate);

            }

            // null means no date tag or no matching pattern; the caller then falls back to other
            // timestamps.
            return null;
        } catch (Throwable e) {
            // Any failure, including a missing entry, is printed and reported as null.
            e.printStackTrace();
        }
        return null;
    }

    private static WizardImageItem convertToWizardImageItem(DataSourcePool pool, Id id) {
        try {
            DTO dao = DS.get(pool, id).get();
            // Entries that are not regular entries produce no item.
            if (dao.get(DTEntryType.class).get() != DTEntryType.EntryType.Regular) {
                return null;
            }
            WizardImageItem res = new WizardImageItem();
            // The id's string form is stored as the name; PhotoEntry and getVdoFor parse it back
            // into an Id.
            res.setImageName(id.toString());

            try {
                // Timestamp fallback order: EXIF date, then the entry's last-modified value, then
                // the local file's lastModified.
                Date dateTimeOriginal = readExifDate(pool, id);
                if (dateTimeOriginal != null) {
                    res.setTimestamp(dateTimeOriginal.getTime());
                } else {
                    Result<?, ?> lastMod = dao.get(DTLastMod.class);
                    if (lastMod.isOk()) {
                        res.setTimestamp((Long) lastMod.get());
                    } else {
                        // well, last, load file and get last modified timestamp
                        File localFile = DS.provideLocalFile(pool, id);
                        if (localFile == null) {
                            // Caught by the inner handler below, so such an id is logged and
                            // yields null.
                            throw new RuntimeException("This vdo doesnt has OperationLocalFile abstraction, provide new code!");
                        }

                        // File.lastModified returns 0 when the file does not exist, giving the
                        // item the earliest possible timestamp.
                        res.setTimestamp(localFile.lastModified());
                    }
                }

                return res;
            } catch (Exception e) {
                String vdo = id.toString();
                // Evaluation failures are logged and fall through to the null return.
                Log.w(BookAssistent.class, "Vdo cannot be evaluated " + vdo, e);
            }

        } catch (Throwable e) {
            String vdo = id.toString();
            // Failures before evaluation, such as a failing get, are logged as an invalid id.
            Log.w(BookAssistent.class, "Invalid id " + vdo, e);
            e.printStackTrace();

        }
        return null;
    }

    private static void utilReduceImagesPerPage(List<ClusterInfo> clusters, int iPhotoMax) throws InterruptedException {

        // Each pass merges one overfull cluster with a neighbour and reduces the cluster count by
        // one, so the loop ends when no page exceeds iPhotoMax or one cluster is left;
        // interruption leaves the loop and throws.
        while (!Thread.currentThread().isInterrupted()) {

            // check if there is any cluster with too many images per page
            // any cluster with too many? then merge with neighbor

            final int size = clusters.size();
            // A single cluster has no neighbour, so an overfull single cluster is returned as it
            // is.
            if (size < 2) {
                return;
            }

            int iClustersToMerge = -1;
            // Only the first cluster with an overfull page is handled per pass.
            for (int i = 0; i < size; i++) {
                ClusterInfo clusterInfo = clusters.get(i);
                boolean bFoundOne = false;
                ListIterator<List<WizardImageItem>> it = clusterInfo.getItemsPerPageLists().listIterator();
                while (it.hasNext()) {
                    List<WizardImageItem> intList = it.next();
                    if (intList.size() > iPhotoMax) {
                        bFoundOne = true;
                        break;
                    }
                }
                if (bFoundOne) {
                    iClustersToMerge = i;
                    break;
                }
            }

            if (iClustersToMerge == -1) {
                // everything is fine
                return;
            }

            int iIndex = iClustersToMerge;
            ClusterInfo clusterInfo = clusters.get(iIndex);
            // A middle cluster merges with the neighbour that has fewer images per page: previous
            // 9 over 3 pages (3.0) and next 8 over 2 (4.0) merges it into the previous one. On a
            // tie it merges with the next one.
            if (iIndex > 0 && iIndex < size - 1) {
                // just a middle one, merge with the neighbor holding fewer images per page
                ClusterInfo ci2 = clusters.get(iIndex - 1);
                ClusterInfo ci3 = clusters.get(iIndex + 1);
                float previous = ci2.getImages().size() * 1f / ci2.getItemsPerPageLists().size();
                float next = ci3.getImages().size() * 1f / ci3.getItemsPerPageLists().size();
                if (previous < next) {
                    // merge itself into the previous one
                    int noPages = utilCombineClusters(clusters, iIndex - 1, iIndex);
                    // now divide this over its two pages
                    utilCalculatioItemDistribution(ci2, noPages);
                } else {
                    // merge the next one
                    int noPages = utilCombineClusters(clusters, iIndex, iIndex + 1);
                    // now divide this over its two pages
                    utilCalculatioItemDistribution(clusterInfo, noPages);
                }

            } else if (iIndex == 0) {
                // merge itself with next
                int noPages = utilCombineClusters(clusters, iIndex, iIndex + 1);
                // now divide this over its two pages
                utilCalculatioItemDistribution(clusterInfo, noPages);
            } else {
                // last one merge one before

                int noPages = utilCombineClusters(clusters, iIndex - 1, iIndex);
                // now divide this over its two pages
                ClusterInfo ci2 = clusters.get(iIndex - 1);
                // utilCombineClusters keeps the lower index and removes the higher one, so the
                // merged cluster now sits at iIndex-1.
                utilCalculatioItemDistribution(ci2, noPages);
            }
        }
        throw new InterruptedException();
    }

    /**
     * Splits the cluster's image list into pages after utilCombineClusters cleared the page lists;
     * the image list is consumed and left empty.
     */
    private static void utilCalculatioItemDistribution(ClusterInfo clusterInfo, int noPages) throws InterruptedException {
        List<WizardImageItem> xItems = clusterInfo.getImages();
        int currentImage = xItems.size();
        List<List<WizardImageItem>> lItems = clusterInfo.getItemsPerPageLists();
        int avg;

        while (noPages > 0 && currentImage > 0) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            // Each page takes the rounded share of what remains: 11 images over 3 pages give 4,
            // then round(7/2) = 4, then 3. With 2 images over 3 pages the pages get 1 and 1, and
            // the third page is never created.
            avg = Math.round((float) currentImage / (float) noPages);
            avg = Math.max(avg, 1);
            List<WizardImageItem> left = new ArrayList<>();
            for (int i = 0; i < avg; i++) {
                WizardImageItem item = xItems.remove(0);
                left.add(item);
            }
            lItems.add(left);
            currentImage -= avg;
            noPages--;
        }
    }

    private static int utilCombineClusters(List<ClusterInfo> clusters, int iIndexCluster1, int iIndexCluster2)
            throws InterruptedException {
        ClusterInfo ci1 = clusters.get(iIndexCluster1);
        ClusterInfo ci2 = clusters.get(iIndexCluster2);
        // The combined page count is returned so the merged cluster is spread over as many pages
        // as the two had.
        int noPages = ci1.getItemsPerPageLists().size() + ci2.getItemsPerPageLists().size();
        // merge them
        List<WizardImageItem> combined = new ArrayList<>();
        // Images are gathered from the page lists, not from getImages, so images on no page are
        // dropped; the first cluster's pages come first.
        for (List<WizardImageItem> l : ci1.getItemsPerPageLists()) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            combined.addAll(l);
        }
        for (List<WizardImageItem> l : ci2.getItemsPerPageLists()) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            combined.addAll(l);
        }
        // add both
        ci1.setImages(combined);
        // Cleared so that utilCalculatioItemDistribution can append fresh pages.
        ci1.getItemsPerPageLists().clear();
        // remove the second one
        clusters.remove(iIndexCluster2);
        // The lower-index cluster now holds both image sets, and the higher-index one has been
        // removed from clusters.
        return noPages;
    }

    /*
     * Image areas exceeding the left page SAFE zone are clipped at the bleed zone (bottom: at the safe zone) and their image is
     * cropped again
     */
    public void fixAreasBleedmargin(List<de.brilaro.cewe.wdyppm.v1.Area> areas, RectF rSafeLeftPage, RectF rBleedLeftPage)
            throws IOException, InterruptedException {
        // One rectangle is reused for every area; a.get fills it with the area's bounds.
        RectF r = new RectF();
        for (de.brilaro.cewe.wdyppm.v1.Area a : areas) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            if (a.getType().equals(AreaType.Image)) {
                a.get(r);

                boolean isChanged = false;
                // TODO support MAX l/r t/b ???
                if (r.top < rSafeLeftPage.top) {
                    // move all down
                    float delta = rBleedLeftPage.top - r.top;
                    // Shifting both edges by delta and then taking delta back off the bottom moves
                    // only the top, to the bleed top: top -50, bleed top -20 gives delta 30, so
                    // top becomes -20 and the bottom stays.
                    r.offset(0, delta);
                    r.bottom -= delta;
                    isChanged = true;
                }
                if (r.bottom > rSafeLeftPage.bottom) {
                    // move all up
                    float delta = rSafeLeftPage.bottom - r.bottom;
                    // delta is negative here; the shift plus the top correction moves only the
                    // bottom, onto the safe bottom edge.
                    r.offset(0, delta);
                    r.top -= delta;
                    isChanged = true;
                }
                if (r.left < rSafeLeftPage.left) {
                    // move everything right
                    float delta = rBleedLeftPage.left - r.left;
                    // As for the top, only the left edge moves, onto the bleed left edge.
                    r.offset(delta, 0);
                    r.right -= delta;
                    isChanged = true;
                }
                // The right edge is pulled to the bleed right only when the area's center lies
                // left of it: right 1100, left 700 (center 900) with bleed right 1020 gives right
                // 1020.
                if (r.right > rSafeLeftPage.right && (r.left + r.right) / 2F < rBleedLeftPage.right) {
                    // move everything left
                    float delta = rBleedLeftPage.right - r.right;
                    r.offset(delta, 0);
                    r.left -= delta;
                    isChanged = true;
                }
                // Only changed areas are written back and recropped, using the decoded source size
                // and a centered crop.
                if (isChanged) {
                    a.set(r);
                    AreaImage ai = a.getAbstraction(AreaImage.class);

                    // FIXME the scale? as good as this?
                    ImageInfo imageInfo = UtilBitmap
                            .decodeInfo(SkiaGraphics.getInstance(), mProjectPool, ai.getImage(), new BitmapLookAndFeel.LoadFlag[0]).get();

                    Dimension sourceDim = imageInfo.getSize();

                    UtilWDYPPM.scale_cropCenter(sourceDim, ai);

                }
            }
        }
    }

    /**
     * Clusters the photos by their timestamps until at most iRequiredPages clusters remain; each cluster holds one page.
     * 
     * @param iRequiredPages
     * @param iPhotoMax
     * @param photos
     * @return
     */
    public List<ClusterInfo> computeClustersHierarchical(int iRequiredPages, int iPhotoMax, final List<WizardImageItem> photos)
            throws InterruptedException {
        // Upper bound on items per cluster, rounded up: 25 photos for 10 pages give 3.
        final int avgItemCount = (int) Math.ceil(photos.size() * 1f / iRequiredPages);

        // Create the initial treeSet
        TreeSet<HierarchicalCluster> clusters = new TreeSet<>(new Comparator<HierarchicalCluster>() {
            // Orders by mean timestamp; clusters with equal centers are told apart by identity
            // hash, so the TreeSet does not drop one of them as a duplicate.
            @Override
            public int compare(HierarchicalCluster o1, HierarchicalCluster o2) {
                long diff = o1.mCenter - o2.mCenter;
                if (diff < 0) {
                    return -1;
                } else if (diff > 0) {
                    return 1;
                } else {
                    return new Integer(System.identityHashCode(o1)).compareTo(System.identityHashCode(o2));
                }
            }
        });

        for (WizardImageItem wizardImageItem : photos) {
            // Every photo starts as its own single-item cluster.
            clusters.add(new HierarchicalCluster(null, wizardImageItem));
        }

        // repeat as often as we must reduce to match the given slot count
        int currSize = clusters.size();
        // Each pass either merges two neighbours (one cluster fewer) or moves one item between
        // neighbours, which lowers the count only when the donor becomes empty.
        while (currSize > iRequiredPages) {
            // search the gap with smallest time delta and merge them to one
            long smallestDelta = Long.MAX_VALUE;
            HierarchicalCluster clusterA = null;
            HierarchicalCluster clusterB = null;
            HierarchicalCluster next = null;
            for (HierarchicalCluster cluster : clusters) {
                if (next != null) {
                    // Centers are visited in ascending order, so delta is the gap between
                    // neighbouring centers.
                    long delta = cluster.mCenter - next.mCenter;
                    // A pair merges only if the result stays within avgItemCount: with 3, clusters
                    // of 2 and 1 may merge, but 2 and 2 may not.
                    if (delta < smallestDelta && next.mItems.length + cluster.mItems.length <= avgItemCount) { // less than one average item per
                                                                                                               // cluster
                        smallestDelta = delta;
                        clusterA = next;
                        clusterB = cluster;
                    }
                }
                next = cluster;
            }

            if (clusterA != null) {
                // join the both
                clusters.remove(clusterA);
                // Removal happens before the join, since TreeSet positions depend on mCenter.
                clusters.remove(clusterB);

                clusters.add(HierarchicalCluster.join(clusterA, clusterB));
            } else {
                // split to reduce
                smallestDelta = Long.MAX_VALUE;
                next = null;
                for (HierarchicalCluster cluster : clusters) {
                    if (next != null) {
                        // When no merge fits, the pair with the smallest gap between A's latest
                        // and B's earliest timestamp is chosen, as long as A is below
                        // avgItemCount.
                        long delta = cluster.mMin - next.mMax;
                        if (delta < smallestDelta && next.mItems.length < avgItemCount) { // less than one average item per cluster
                            smallestDelta = delta;
                            clusterA = next;
                            clusterB = cluster;
                        }
                    }
                    next = cluster;
                }
                // No eligible pair exists, so the cluster count cannot be reduced further.
                if (clusterA == null) {
                    throw new IllegalStateException();
                }
                // Both are removed before set changes them, because a changed mCenter would break
                // their position inside the TreeSet.
                clusters.remove(clusterA);
                clusters.remove(clusterB);

                // move one from B to A
                WizardImageItem itemForA = clusterB.reduceStart();
                // B's earliest item is appended to A, and A's center, bounds and span are
                // recomputed.
                clusterA.set(clusterA.mItems, 0, clusterA.mItems.length, itemForA);
                // A always holds at least the moved item; B drops out when emptied, which is the
                // pass that lowers the count.
                if (clusterA.mItems.length > 0) {
                    clusters.add(clusterA);
                }
                if (clusterB.mItems.length > 0) {
                    clusters.add(clusterB);
                }
            }

            currSize = clusters.size();
        }

        // The result keeps the TreeSet's center order, so clusters come out chronologically.
        List<ClusterInfo> res = new ArrayList<>(clusters.size());
        for (HierarchicalCluster next : clusters) {
            ClusterInfo ci = new ClusterInfo();
            // Each cluster becomes exactly one page, and that page list is the same list object as
            // the cluster's images.
            ci.getImages().addAll(Arrays.asList(next.mItems));
            ci.getItemsPerPageLists().add(ci.getImages());
            res.add(ci);
        }
        return res;
    }

    /**
     * Items in a cluster plus cached statistics: mean timestamp (mCenter), earliest (mMin), latest
     * (mMax) and mSpan = mMax - mMin.
     */
    static class HierarchicalCluster {
        long mCenter;
        long mSpan;
        WizardImageItem[] mItems;
        long mMin = Long.MAX_VALUE;
        long mMax = Long.MIN_VALUE;

        /**
         * Copies prev[min..max) with no extra items.
         */
        public HierarchicalCluster(WizardImageItem[] prev, int min, int max) {
            set(prev, min, max);
        }

        /**
         * Copies all of prev, if any, then appends values.
         */
        public HierarchicalCluster(WizardImageItem[] prev, WizardImageItem... values) {
            set(prev, 0, prev != null ? prev.length : 0, values);
        }

        /**
         * Rebuilds the array and statistics from scratch, so a cluster's fields stay consistent
         * after every change.
         */
        public void set(WizardImageItem[] prev, int min, int max, WizardImageItem... values) {
            mCenter = 0;
            mMin = Long.MAX_VALUE;
            mMax = Long.MIN_VALUE;
            int dst = 0;
            if (prev != null) {
                // Copied items come first; the values are written after them starting at dst.
                mItems = new WizardImageItem[(max - min) + values.length];
                for (int i = min; i < max; i++) {
                    mItems[dst++] = prev[i];
                    long value = prev[i].getTimestamp();
                    mCenter += value;
                    mMin = Math.min(mMin, value);
                    mMax = Math.max(mMax, value);
                }
            } else {
                mItems = new WizardImageItem[values.length];
            }
            // the values are appended behind the copied items
            for (int i = 0; i < values.length; i++) {
                // The mean uses integer division: timestamps 1000, 2000 and 4000 give mCenter
                // 2333.
                mItems[dst + i] = values[i];
                long value = values[i].getTimestamp();
                mCenter += value;
                mMin = Math.min(mMin, value);
                mMax = Math.max(mMax, value);
            }
            // With no items, mCenter stays 0 and mMin and mMax keep their sentinel values.
            if (mItems.length > 0) {
                mCenter /= mItems.length;
            }
            // TODO this only works for timestampls or int32 of seconds!
            mSpan = mMax - mMin;
        }

        /**
         * Passing mItems as prev works because set reads from the old array while mItems already
         * points to the new one.
         */
        public WizardImageItem reduceStart() {
            WizardImageItem res = mItems[0];
            set(mItems, 1, mItems.length);
            return res;
        }

        /**
         * Removes the last item in the same way and returns it.
         */
        public WizardImageItem reduceEnd() {
            WizardImageItem res = mItems[mItems.length - 1];
            set(mItems, 0, mItems.length - 1);
            return res;
        }

        /**
         * Produces a new cluster with a's items followed by b's; the callers pass the lower-center
         * cluster as a.
         */
        static HierarchicalCluster join(HierarchicalCluster a, HierarchicalCluster b) {
            return new HierarchicalCluster(a.mItems, b.mItems);
        }

    }
}
