/*
 * Runs shopping-cart purchases through XTCI on a single worker thread and tracks each purchase as
 * a UID-named folder that moves between directories, one per PurchaseState, under the working
 * directory. purchase() builds a PurchaseJob, registers it as an ActivePurchase and submits it.
 * The future's callbacks then move the folder to COMPLETED or FAILED, or delete it when purchases
 * are not kept. Inside the job, processNew produces order declarations, declares each on its own
 * XTCI session, collects form-based payments, uploads files, finishes the orders and handles late
 * payments, reporting progress and results to the frontend service found on the message bus. Most
 * remote steps run through repeatOrDie, which repeats a step until it succeeds or the frontend
 * declines another attempt.
 */
package de.brilaro.cewe.cart;

import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.project.DTOrderInformation;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.xtci.XTCI;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.cewe.xtci.enums.SessionEndMode;
import de.brilaro.cewe.xtci.enums.SessionEndReason;
import de.brilaro.cewe.xtci.internal.XTCIImpl;
import de.brilaro.cewe.xtci.model.CouponCampaign;
import de.brilaro.cewe.xtci.model.OrderDeclarationRequest;
import de.brilaro.cewe.xtci.model.OrderDeclarationResponse;
import de.brilaro.cewe.xtci.model.OrderFinishResponse;
import de.brilaro.cewe.xtci.model.OrderFinishResponsePaymentReturnUrl;
import de.brilaro.cewe.xtci.model.OrderPosition;
import de.brilaro.cewe.xtci.model.Upload;
import de.brilaro.cewe.xtci.model.UploadCtrlResponse;
import de.brilaro.core.concurrent.FutureCallback;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListenableProgressFuture;
import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.concurrent.MoreExecutors;
import de.brilaro.core.concurrent.NamedThreadFactory;
import de.brilaro.core.concurrent.ProgressCallable;
import de.brilaro.core.i18n.Money;
import de.brilaro.core.io.files.Filesystem;
import de.brilaro.core.lang.Function;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.lang.ProgressByteStream;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.core.lang.RefLong;
import de.brilaro.core.log.Log;
import de.brilaro.core.mbus.MessageBusFactory;
import de.brilaro.shoppingcart.Cart;
import de.brilaro.shoppingcart.CartOrderpartsCalculations;
import de.brilaro.shoppingcart.CostType;
import de.brilaro.shoppingcart.Order;
import de.brilaro.shoppingcart.OrderPartCalculation;
import de.brilaro.shoppingcart.OrderWithPartsCalculation;
import de.brilaro.xml.serializer.reflection.XMLMarshaller;

import io.Files;

import java.io.File;
import java.io.Serializable;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.RefObject;
import std.datasource.abstractions.dao.Id;

/**
 * The XTCIFulfillmentProcessor handles the purchase of shopping cart calculations via XTCI.<p>
 * Every purchase gets its own sub-folder, identified by a UID, below a folder per
 * {@link PurchaseState} in the working directory. Purchases which are still active at startup are
 * moved to the interrupted ones, so that they can be resumed or removed later.
 * <p>
 * <b>Note:</b> Purchases are executed one after another by a single thread.
 */
public class XTCIFulfillmentProcessor {
    /**
     * The module id of the used service
     */
    public static String MBUS_FULFILLMENT_FRONTEND_SERVICE = "MBUS_FULFILLMENT_FRONTEND_SERVICE";
    private static Logger logger = LoggerFactory.getLogger(XTCIFulfillmentProcessor.class);
    /**
     * Absolute working-directory paths claimed by live processors in this JVM. The constructor
     * adds its path and refuses one already present, and destroy() removes it. A second processor
     * on the same directory therefore fails in its constructor until the first one has been
     * destroyed.
     */
    private static Set<String> secureCheck = new HashSet<String>();
    private File mWorkingDir;
    private CWWorkspace mWorkspace;
    /**
     * When true, finished purchase folders are moved to COMPLETED or FAILED and stay on disk. When
     * false, the whole UID folder is deleted recursively once the job ends.
     */
    private boolean mKeepPurchases;
    private CWResources mCWResources;
    /**
     * One directory per PurchaseState, each named by the constant's name(). getUIDFolder searches
     * them in the order ACTIVE, FAILED, INTERRUPTED, COMPLETED.
     */
    private File mPurchasesActive;
    private File mPurchasesFailed;
    private File mPurchasesCompleted;
    private File mPurchasesInterrupted;
    /**
     * Backed by a fixed pool of one thread, so submitted jobs run one after another in submission
     * order. A second purchase waits until the first one's call() has returned.
     */
    private ListeningExecutorService mExec;
    /**
     * Copy-on-write, so the completion callbacks on the worker thread can remove entries while
     * callers iterate in cancel, getResult or getActivePurchases without a
     * ConcurrentModificationException.
     */
    private List<ActivePurchase> mActivePurchases;

    /**
     * Creates a new processor which uses the given base directory .
     *
     * @param baseDir       The base directory where all purchases will be placed
     * @param workspace     The workspace of the projects to purchase
     * @param currentSdkRes The current sdk resources service to obtain relevant settings and data
     * @param keepFiles     Determines whether the purchase folders are kept after a purchase has
     *                      finished or will be removed
     */
    public XTCIFulfillmentProcessor(File baseDir, CWWorkspace workspace,
                                    CWResources currentSdkRes, boolean keepFiles)
            throws FulfillmentException {
        mWorkingDir = baseDir;
        mWorkspace = workspace;
        mKeepPurchases = keepFiles;
        mCWResources = currentSdkRes;
        // The check and the add happen under one lock on the static set. Two constructors racing
        // on the same directory therefore cannot both pass the check.
        synchronized(secureCheck) {
            if (secureCheck.contains(mWorkingDir.getAbsolutePath())) {
                throw new FulfillmentException("already in use " + mWorkingDir);
            }
            secureCheck.add(mWorkingDir.getAbsolutePath());
        }

        // Each state directory is created if it is missing. A failed mkDirs aborts construction
        // with a FulfillmentException naming the directory.
        mPurchasesActive = new File(baseDir, PurchaseState.ACTIVE.name());
        if (!Filesystem.getInstance().mkDirs(mPurchasesActive)) {
            throw new FulfillmentException("not able to create " + mPurchasesActive);
        }
        mPurchasesFailed = new File(baseDir, PurchaseState.FAILED.name());
        if (!Filesystem.getInstance().mkDirs(mPurchasesFailed)) {
            throw new FulfillmentException("not able to create " + mPurchasesFailed);
        }
        mPurchasesCompleted = new File(baseDir, PurchaseState.COMPLETED.name());
        if (!Filesystem.getInstance().mkDirs(mPurchasesCompleted)) {
            throw new FulfillmentException("not able to create " + mPurchasesCompleted);
        }
        mPurchasesInterrupted = new File(baseDir, PurchaseState.INTERRUPTED.name());
        if (!Filesystem.getInstance().mkDirs(mPurchasesInterrupted)) {
            throw new FulfillmentException("not able to create " + mPurchasesInterrupted);
        }
        mActivePurchases = new CopyOnWriteArrayList<ActivePurchase>();
        // With a pool size of 1, all purchase jobs of this processor are serialized on one thread.
        mExec = MoreExecutors.listeningDecorator(
                Executors.newFixedThreadPool(1, new NamedThreadFactory("xtci_purchasing", Thread.NORM_PRIORITY)));

        // handle all purchases, which we havent completed so far. this can only happen,
        // when the system breaks down during a purchase or if shutdown hooks did
        // not have been executed correctly. so we can safely move the whole active to interrupted
        moveAllPurchases(PurchaseState.ACTIVE, PurchaseState.INTERRUPTED);
    }

    /**
     * This call should move all purchases from $from to the folder $to without any check.
     * <b>It should only be used during startups and inits.</b>
     *
     * @param from
     * @param to
     * @throws FulfillmentException
     */
    private void moveAllPurchases(PurchaseState from, PurchaseState to) throws FulfillmentException {

        // Both paths are built from the enum names, matching the directories created in the
        // constructor.
        File f0 = new File(mWorkingDir, from.name());
        File f1 = new File(mWorkingDir, to.name());
        // Renames every entry of the source state directory into the target under the same name,
        // for example ACTIVE/a to INTERRUPTED/a. The first failing rename stops the loop with a
        // FulfillmentException; entries moved before it stay moved.
        for (File file : f0.listFiles()) {
            File target = new File(f1, file.getName());
            if (!file.renameTo(target)) {
                throw new FulfillmentException("cannot move " + file + "=>" + target);
            }
        }
    }

    /**
     * Tries to move a purchase from $from to $to. If its not possible, in cases, where GC is needed
     * to remove faulty fds, it retries for a small amount of time.
     *
     * @param purchaseId
     * @param from
     * @param to
     */
    private void movePurchase(String purchaseId, PurchaseState from, PurchaseState to) {
        // Source and target are the purchase's UID folder inside the from and to state
        // directories.
        File f0 = new File(new File(mWorkingDir, from.name()), purchaseId);
        File f1 = new File(new File(mWorkingDir, to.name()), purchaseId);
        // Makes up to ten attempts, and each failure is followed by a GC request and a one-second
        // sleep. One last attempt follows below, giving at most eleven renames over about ten
        // seconds before giving up.
        for (int i = 0; i < 10; i++) {
            if (f0.renameTo(f1)) {
                logger.info("move successfully: " + f0 + " -> " + f1);
                return;
            }
            logger.warn(
                    "not able to move purchase, give GC some time to remove open but unused fds from faulty plugins...");
            try {
                System.gc();
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Final attempt after the last sleep. A success here returns without the info log.
        if (f0.renameTo(f1)) {
            return;
        }

        // The failure is raised as an unchecked RuntimeException that wraps a
        // FulfillmentException, so callers such as the future callbacks in fulfill() need not
        // declare it.
        try {
            throw new FulfillmentException("cannot move " + f0 + "=>" + f1);
        } catch (FulfillmentException e) {
            throw new RuntimeException("failed move of " + purchaseId, e);
        }

    }

    /**
     * Toggles the hold before order finishing for the active purchase with this id, changing only
     * the first match. Unlike cancel(), an id with no active purchase is ignored without an error.
     */
    public void setDelayOrderFinishOf(String id, boolean doDelay) {
        if (id == null) {
            throw new IllegalArgumentException("id cannot be null");
        }
        for (ActivePurchase act : mActivePurchases) {
            if (id.equals(act.purchaseId)) {
                act.purchaseJob.setDelayOrderFinish(doDelay);
                break;
            }
        }

    }

    /**
     * Cancels the given purchase.
     *
     * @param id           The purchase id
     * @param mayInterrupt Whether the running purchase job may be interrupted
     */
    public void cancel(String id, boolean mayInterrupt) {
        if (id == null) {
            throw new IllegalArgumentException("id cannot be null");
        }
        // Cancels the future of the first matching active purchase and passes mayInterrupt on to
        // it. The job sees the cancellation through isCancelled() at its checkpoints and in
        // retry().
        for (ActivePurchase act : mActivePurchases) {
            if (id.equals(act.purchaseId)) {
                act.getFuture().cancel(mayInterrupt);
                return;
            }
        }

        // Also reached for purchases whose job has already ended, because fulfill's callbacks
        // remove them from the active list.
        throw new IllegalArgumentException("no such active order to cancel " + id);
    }

    /**
     * Immediately processes the purchase.
     */
    public String purchase(CartOrderpartsCalculations cart, XTCIService baseXTCI, boolean checkForDuplicatesRemote)
            throws FulfillmentException {
        // The job is created synchronously, so its UID folder exists under ACTIVE before this
        // returns. The purchase itself runs later on the worker thread. The returned id is the key
        // for cancel, getResult and setDelayOrderFinishOf.
        PurchaseJob job = create(cart,
                mWorkspace,
                baseXTCI, checkForDuplicatesRemote);
        fulfill(job);
        return job.getId();
    }

    /**
     * Gets the result of the given active order. This blocks until the task is finished.
     *
     * @param id
     * @return
     */
    public PurchaseResult getResult(final String id) throws InterruptedException, ExecutionException {
        // Only purchases still in the active list can be queried. Once the completion callback has
        // removed the entry, this throws even for a successful purchase.
        ActivePurchase act = getActivePurchase(id);
        if (act == null) {
            throw new IllegalArgumentException("no such active order " + id);
        }

        // Blocks the caller until the job on the worker thread has ended.
        return act.getFuture().get();
    }

    /**
     * Linear search over the active list. Returns null when no entry has this id.
     */
    ActivePurchase getActivePurchase(String id) {
        for (ActivePurchase ap : mActivePurchases) {
            if (ap.getPurchaseId().equals(id)) {
                return ap;
            }
        }
        return null;
    }

    /**
     * Removes all interrupted purchases. Can be used to clear up the storage
     *
     * @return
     */
    public ListenableFuture<Void> removeAllInterruptedPurchases() {

        // Deletion runs asynchronously through GCD rather than on the purchase thread. Directories
        // are removed recursively and plain files one by one.
        return GCD.submit("remove all interrupted", new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (File file : mPurchasesInterrupted.listFiles()) {
                    if (file.isDirectory()) {
                        Filesystem.getInstance().deleteRecursive(file);
                    } else {
                        Filesystem.getInstance().delete(file);
                    }
                }
                return null;
            }
        });
    }

    /**
     * Resumes an interrupted purchase
     *
     * @param id
     */
    public void resumeInterruptedPurchase(String id) throws FulfillmentException {
        // resume() moves the folder from INTERRUPTED back to ACTIVE before the job is submitted.
        fulfill(resume(mWorkspace, id));
    }

    /**
     * Starts a new process for the given work unit
     *
     * @param job
     */
    private ListenableProgressFuture<Void, PurchaseResult> fulfill(final PurchaseJob job) {
        // The entry is added and given its id before the job is submitted, so cancel, getResult
        // and getActivePurchases can find it as soon as fulfill returns.
        final ActivePurchase purContext = new ActivePurchase();
        purContext.setPurchaseId(job.getId());
        mActivePurchases.add(purContext);
        purContext.setPurchaseJob(job);
        // The job may be queued behind others on the single thread. Its future is stored for
        // cancel and getResult.
        ListenableProgressFuture<Void, PurchaseResult> future = mExec.submit(job);
        purContext.setFuture(future);
        future.addCallback(new FutureCallback<PurchaseResult>() {
            // Both outcomes remove the entry first, so a finished purchase no longer appears in
            // getActivePurchases.
            private void removeFromActiveFutures() {
                mActivePurchases.remove(purContext);
            }

            @Override
            public void onSuccess(PurchaseResult result) {
                logger.info("purchase is complete and successful");
                removeFromActiveFutures();
                // A kept purchase moves from ACTIVE to COMPLETED; otherwise the whole UID folder
                // is deleted.
                if (mKeepPurchases) {
                    movePurchase(job.getId(), PurchaseState.ACTIVE, PurchaseState.COMPLETED);
                } else {
                    Filesystem.getInstance().deleteRecursive(getUIDFolder(job.getId()));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                t.printStackTrace();
                logger.warn("failed to purchase", t);
                removeFromActiveFutures();

                // On failure the folder moves to FAILED or is deleted. movePurchase can throw a
                // RuntimeException from inside this callback once its attempts run out.
                if (job.getId() != null) {
                    if (mKeepPurchases) {
                        movePurchase(job.getId(), PurchaseState.ACTIVE, PurchaseState.FAILED);
                    } else {
                        Filesystem.getInstance().deleteRecursive(getUIDFolder(job.getId()));
                    }
                }
            }
        });

        return future;
    }

    /**
     * Draws a new random UUID for as long as a folder of that name exists in any of the four state
     * directories. A new purchase therefore does not reuse the name of an old folder still on
     * disk.
     */
    private String nextRealUID() {
        // a collision may occur very rarely
        String uuid = UUID.randomUUID().toString();
        while (getUIDFolder(uuid) != null) {
            uuid = UUID.randomUUID().toString();
        }

        return uuid;
    }

    /**
     * Returns the first existing UID folder in the order ACTIVE, FAILED, INTERRUPTED, COMPLETED,
     * or null if there is none. nextRealUID uses it to avoid collisions, and the completion
     * callback uses it to locate the folder to delete.
     */
    private File getUIDFolder(String uuid) {
        File f0 = new File(mPurchasesActive, uuid);
        if (f0.exists()) {
            return f0;
        }
        f0 = new File(mPurchasesFailed, uuid);
        if (f0.exists()) {
            return f0;
        }
        f0 = new File(mPurchasesInterrupted, uuid);
        if (f0.exists()) {
            return f0;
        }
        f0 = new File(mPurchasesCompleted, uuid);
        if (f0.exists()) {
            return f0;
        }

        return null;

    }

    /**
     * Lists the names of all entries in INTERRUPTED; these are the ids resumeInterruptedPurchase
     * expects.
     */
    public List<String> getInterruptedPurchases() {
        ArrayList<String> list = new ArrayList<String>();
        File[] files = mPurchasesInterrupted.listFiles();
        for (File f : files) {
            list.add(f.getName());
        }
        return list;
    }

    Purchase getPurchase(String id) {
        getUIDFolder(id);

        throw new NotYetImplementedException();
    }

    /**
     * Returns a snapshot of the active ids in insertion order. An entry without an id appears as
     * "<pending>".
     */
    public List<String> getActivePurchases() {
        List<String> list = new ArrayList<String>();
        for (ActivePurchase act : mActivePurchases) {
            String pid = act.getPurchaseId();
            if (pid != null) {
                list.add(act.getPurchaseId());
            } else {
                list.add("<pending>");
            }
        }
        return list;
    }

    /**
     * Shuts the executor down and waits until all submitted purchase jobs have finished. This
     * could be a long wait.
     */
    public void destroy() {
        // After shutdown no new jobs are accepted, while queued and running ones go on; the wait
        // lasts up to ten days. An interrupt is only logged. In both cases the directory claim is
        // released, so a new processor can use the same working directory.
        mExec.shutdown();
        try {
            mExec.awaitTermination(10, TimeUnit.DAYS);
        } catch (InterruptedException e) {
            LoggerFactory.getLogger(getClass()).error("failed to terminate", e);
        }
        secureCheck.remove(mWorkingDir.getAbsolutePath());
    }

    /**
     * Builds a fresh job for the cart. It gets a new UID, a folder under ACTIVE, production
     * settings rooted at that folder and the login data copied from the given service.
     */
    private PurchaseJob create(CartOrderpartsCalculations cart, CWWorkspace workspace, XTCIService baseXTCI,
                               boolean checkForDuplicates) throws FulfillmentException {

        PurchaseJob job = new PurchaseJob();
        job.mCart = cart;
        job.mId = nextRealUID();
        job.mWorkingDir = new File(mPurchasesActive, job.mId);
        job.mResume = false;
        job.mWorkspace = workspace;
        // Production output goes into the job's own folder, which processNew clears and recreates
        // before producing.
        job.mProductionSettings = new XTCIBuilderProducer.ProductionSettings(job.mWorkingDir, 1,
                null, 90, true);
        job.mCWResources = mCWResources;
        job.mBaseXtci = baseXTCI;
        job.mUserLogin = baseXTCI.getLoginName();
        job.mCheckForDuplicateOrders = checkForDuplicates;
        // Only one credential is stored: the password when the base service does not use an OAuth
        // token, otherwise the token. The job later logs in with the token whenever mOAuthToken is
        // set.
        if (!baseXTCI.usesOAuthToken()) {
            job.mUserPwd = baseXTCI.getLoginPassword();
        } else {
            job.mOAuthToken = baseXTCI.getOAuthToken();
        }
        // The backing XTCI's request and response callbacks are copied into the job.
        job.mXtciRequestCallback = baseXTCI.getBackingXTCI().getRequestCallback();
        job.mXtciResponseCallback = baseXTCI.getBackingXTCI().getResponseCallback();
        // A failed mkDirs aborts creation. At that point no ActivePurchase exists yet, so nothing
        // is registered.
        if (!Filesystem.getInstance().mkDirs(job.mWorkingDir)) {
            throw new FulfillmentException("cannot access " + job.mWorkingDir);
        }
        System.out.println("producing in: " + job.mWorkingDir);
        return job;
    }


    /**
     * Tries to resume an old interrupted state, if still possible.
     *
     * @param id
     */
    private PurchaseJob resume(CWWorkspace workspace, String id) throws FulfillmentException {

        // resume
        movePurchase(id, PurchaseState.INTERRUPTED, PurchaseState.ACTIVE);
        // A resumed job carries only its id and folder; cart, services and credentials stay unset.
        // Because mResume is true, call() dispatches it to the job's resume path.
        PurchaseJob job = new PurchaseJob();
        job.mCart = null;
        job.mId = id;
        job.mWorkingDir = new File(mPurchasesActive, job.mId);
        job.mResume = true;
        // Checked after the move, which itself throws a RuntimeException when the folder cannot be
        // renamed.
        if (!Filesystem.getInstance().exists(job.mWorkingDir)) {
            throw new FulfillmentException("resumed folder not there " + job.mWorkingDir);
        }

        return job;
    }

    /**
     * Progress for video production. signalProgress forwards it to onProgress unscaled and skips
     * the group/print notification filter.
     */
    public static class VideoProducerProgress extends ProducerProgress {

        private Id videoUri;

        /**
         * @param prjId The identification of the project to produce
         */
        public VideoProducerProgress(String prjId) {
            super(prjId);

        }

        /**
         * Sets the identification of the currently produced video
         *
         * @param id
         * @return
         */
        public VideoProducerProgress setVideoUri(Id id) {
            // Returns this so calls can be chained, as the other progress setters do.
            this.videoUri = id;
            return this;
        }

        /**
         * Returns the identification of the currently produced video
         *
         */
        public Id getVideoUri() {
            return videoUri;
        }
    }

    /**
     * Progress for print production. signalProgress reports it as produced when
     * shouldNotifyProducerProgress allows it, then rescales its value across the stages and sends
     * it to onProgress.
     */
    public static class PrintProducerProgress extends ProducerProgress {

        private Id currentPrint;

        /**
         * @param prjId The identification of the project to produce
         */
        public PrintProducerProgress(String prjId) {
            super(prjId);

        }

        /**
         * Sets the identification of the currently produced print
         *
         * @param id
         * @return
         */
        public PrintProducerProgress setCurrentPrint(Id id) {
            this.currentPrint = id;
            return this;
        }

        /**
         * Returns the identification of the currently produced print
         *
         */
        public Id getCurrentPrint() {
            return currentPrint;
        }
    }

    /**
     * Reports a produced area file. signalProgress passes it to notifyProducedArea instead of
     * onProgress.
     */
    public static class AreaProducerProgress extends ProducerProgress {
        private File producedArea;
        private String areaId;

        public AreaProducerProgress(String prjId) {
            super(prjId);
        }

        /**
         * The file and its area id are always set together, so both describe the same area.
         */
        public void setProducedArea(File producedArea, String areaId) {
            this.producedArea = producedArea;
            this.areaId = areaId;
        }

        public File getProducedArea() {
            return producedArea;
        }

        public String getAreaId() {
            return areaId;
        }
    }

    /**
     * Progress for a group. signalProgress reports it only through notifyProduced, and a repeated
     * report for the same group id within a project is suppressed.
     */
    public static class GroupProducerProgress extends ProducerProgress {

        private GroupId currentGrpId;

        /**
         * @param prjId The identification of the project to produce
         */
        public GroupProducerProgress(String prjId) {
            super(prjId);
        }

        /**
         * Sets under which id this group is identified in the project.
         *
         * @param id
         * @return
         */
        public GroupProducerProgress setCurrentGrpId(GroupId id) {
            this.currentGrpId = id;
            return this;
        }

        /**
         * Returns the identification of the currently produced group
         *
         * @return
         */
        public GroupId getCurrentGrpId() {
            return currentGrpId;
        }

    }

    /**
     * Adds the project id that shouldNotifyProducerProgress compares between consecutive reports.
     */
    public static abstract class ProducerProgress extends FulfillmentProgress {
        private String projectId;

        public ProducerProgress(String projectId) {
            this.projectId = projectId;
        }

        /**
         * Replaces the project id given to the constructor and returns this for chaining.
         */
        public ProducerProgress setPrjId(String id) {
            this.projectId = id;
            return this;
        }

        public String getPrjId() {
            return projectId;
        }

    }

    /**
     * Base progress record holding stage, local progress and purchase id. The purchase id is
     * stamped by signalProgress, not by the producer. Like the other records handed to the
     * frontend, it implements Serializable.
     */
    public static class FulfillmentProgress implements Serializable {
        private PurchaseProgressStage currentStage;
        /**
         * Local progress within the current stage, nominally 0 to 1. signalProgress clamps values
         * above 1 and, for most kinds, overwrites this field with the overall fraction.
         */
        private float progress;
        private String purchaseId;

        /**
         * To identify different processes independent of cancellation etc
         *
         * @param id
         * @return
         */
        public FulfillmentProgress setPurchaseId(String id) {
            this.purchaseId = id;
            return this;
        }

        public FulfillmentProgress setCurrentStage(PurchaseProgressStage type) {
            this.currentStage = type;
            return this;
        }

        public String getPurchaseId() {
            return purchaseId;
        }

        public PurchaseProgressStage getCurrentStage() {
            return currentStage;
        }

        /**
         * Sets the progress in the local part of this stage.
         *
         * @param progress
         * @return
         */
        public FulfillmentProgress setProgress(float progress) {
            this.progress = progress;
            return this;
        }

        public float getProgress() {
            return progress;
        }
    }

    /**
     * order is a stage's offset and SIZE the divisor when local progress is mapped onto the whole
     * purchase. With SIZE 2, a local 0.5 in PREPARE becomes 0.25 and a local 0.5 in UPLOAD becomes
     * 0.75.
     */
    public enum PurchaseProgressStage {
        PREPARE(0), UPLOAD(1);
        public static final int SIZE = values().length;
        private final int order;

        PurchaseProgressStage(int order) {
            this.order = order;
        }
    }

    /**
     * Like a function, except that apply may throw any exception. repeatOrDie catches it and asks
     * whether to run the same step again with the same argument.
     */
    public interface FunctionWithException<Input, Result> {
        public Result apply(final Input arg) throws Exception;
    }

    /**
     * Each constant's name() is also the name of its directory below the working directory.
     */
    public enum PurchaseState {
        /**
         * The order is currently active
         */
        ACTIVE,
        /**
         * The order has been completed successfully
         */
        COMPLETED,
        /**
         * The order has been failed
         */
        FAILED,
        /**
         * The order was still active when the processor was started again
         */
        INTERRUPTED;
    }

    /**
     * Thrown if a purchase cannot be set up or processed.
     */
    public static class FulfillmentException extends Exception {
        private static final long serialVersionUID = 7193171255922535007L;

        public FulfillmentException() {
            super();
        }

        public FulfillmentException(final String message, final Throwable cause) {
            super(message, cause);
        }

        public FulfillmentException(final String message) {
            super(message);
        }

        public FulfillmentException(final Throwable cause) {
            super(cause);
        }

        /**
         * Walks this exception and its cause chain and reports whether any link is an instance of
         * the given class. Example: a FulfillmentException caused by a PaymentFailedException
         * returns true for PaymentFailedException.class.
         */
        public boolean isException(Class<? extends FulfillmentException> exceptionClass) {
            Throwable cause = this;
            while (cause != null) {
                if (exceptionClass.isInstance(cause)) {
                    return true;
                }
                cause = cause.getCause();
            }
            return false;
        }
    }

    /**
     * Signals that the job was cancelled, either during a payment or before the orders are
     * finished.
     */
    public static class FulfillmentCancellationException extends FulfillmentException {
        private static final long serialVersionUID = 3771037482446126782L;

        public FulfillmentCancellationException() {
            super();
        }

        public FulfillmentCancellationException(final String message, final Throwable cause) {
            super(message, cause);
        }

        public FulfillmentCancellationException(final String message) {
            super(message);
        }

        public FulfillmentCancellationException(final Throwable cause) {
            super(cause);
        }
    }

    /**
     * Raised when the form-based payment before upload does not succeed. The provider response is
     * kept and supplies the message.
     */
    public static class PaymentFailedException extends FulfillmentException {
        private static final long serialVersionUID = 5312803738112931282L;
        private final ProviderResponse res;

        /**
         * Private, so only code inside the processor creates it.
         */
        private PaymentFailedException(final ProviderResponse res) {
            this.res = res;
        }

        public ProviderResponse getResponse() {
            return res;
        }

        @Override
        public String getMessage() {
            return res.getMessage();
        }

    }

    /**
     * Counterpart of PaymentFailedException for a payment that a finish response requests after
     * the orders were finished.
     */
    public static class LatePaymentFailedException extends FulfillmentException {
        private static final long serialVersionUID = 5312803738112931282L;
        private final ProviderResponse res;

        private LatePaymentFailedException(final ProviderResponse res) {
            this.res = res;
        }

        public ProviderResponse getResponse() {
            return res;
        }

        @Override
        public String getMessage() {
            return res.getMessage();
        }

    }

    private static class ResumeData {
        private String session;
        private Date   validUntil;

        public Date getValidUntil() {
            return validUntil;
        }

        public String getSession() {
            return session;
        }
    }

    /**
     * A single purchase job. It reports its progress and results via the MessageBus to the
     * frontend service and can be cancelled until the orders are finished.
     */
    private static class PurchaseJob extends ProgressCallable<Void, PurchaseResult> {
        /**
         * Login name plus one of password or OAuth token, copied by create().
         */
        private String mUserLogin;
        private String mUserPwd;
        private String mOAuthToken;
        /**
         * Passed to the producer when building declarations. After a declareOrder error, the
         * frontend may still switch the check off for that declaration.
         */
        private boolean mCheckForDuplicateOrders;
        private CartOrderpartsCalculations mCart;
        private File mWorkingDir;
        private boolean mResume;
        /**
         * Looked up on the standard message bus at the start of call(). Every progress, payment,
         * retry and completion callback goes through it, so the job's other methods rely on call()
         * having run first.
         */
        private XTCIFulfillmentFrontendService mFrontendService;
        private String mId;
        private XTCIService mBaseXtci;
        private CWResources mCWResources;
        private XTCIBuilderProducer.ProductionSettings mProductionSettings;
        /**
         * The last producer progress passed through signalProgress; shouldNotifyProducerProgress
         * compares the next one against it.
         */
        private ProducerProgress mLastNotifiedProducerProgress;
        private CWWorkspace mWorkspace;
        private Function<String, Void> mXtciRequestCallback;
        private Function<String, Void> mXtciResponseCallback;
        private List<ResumeData> mResumeData;
        /**
         * Also the monitor on which checkDelayOrderFinish waits. setDelayOrderFinish may be called
         * from another thread.
         */
        private AtomicBoolean mDelayOrderFinish = new AtomicBoolean();

        /**
         * Collects the sorted, duplicate-free content ids of every order position that has a wdy
         * order payload. These serve as the project ids in payment contexts and order information.
         * The set is empty when no position has one.
         */
        public Set<String> getIndiviualWDYPayloadsAsStrings(OrderDeclarationRequest request) {
            final Set<String> contentIds = new TreeSet<String>();
            for (final OrderPosition o : request.getOrderPositions()) {
                Order d = (Order) o.getWdyOrderPayload();
                // Note that we only check for wdy order payloads
                if (d == null) {
                    continue;
                }
                contentIds.add(d.getContentId());
            }
            return contentIds;
        }

        private boolean shouldNotifyProducerProgress(final ProducerProgress progress) {
            if (mLastNotifiedProducerProgress == null) {
                // definitly notify
                return true;
            }
            // Switching between group and print progress always notifies.
            if (mLastNotifiedProducerProgress instanceof GroupProducerProgress
                    && (progress instanceof PrintProducerProgress)) {
                return true;
            }
            if (mLastNotifiedProducerProgress instanceof PrintProducerProgress
                    && (progress instanceof GroupProducerProgress)) {
                return true;
            }
            // A different project id also notifies.
            if (!progress.getPrjId().equals(mLastNotifiedProducerProgress.getPrjId())) {
                return true;
            }

            // Within the same project, a group report is suppressed when its group id is the same
            // object as the last one, compared with ==. Every other case notifies.
            ProducerProgress last = mLastNotifiedProducerProgress;
            if (last instanceof GroupProducerProgress && (((GroupProducerProgress) last)
                    .getCurrentGrpId() == ((GroupProducerProgress) progress)
                    .getCurrentGrpId())) {
                return false;
            }
            return true;
        }

        /**
         * Sends the notification to the associated frontend
         *
         * @param progress
         */
        private void signalProgress(FulfillmentProgress progress) {
            // Stamps the job id on every progress before routing it.
            progress.setPurchaseId(mId);
            // The order of these checks matters: VideoProducerProgress and AreaProducerProgress
            // are also ProducerProgress, so they must be matched before the generic producer
            // branch.
            if (progress instanceof VideoProducerProgress) {
                mFrontendService.onProgress(progress);
            } else if (progress instanceof AreaProducerProgress) {
                mFrontendService.notifyProducedArea((AreaProducerProgress) progress);
            } else if (progress instanceof ProducerProgress) {
                ProducerProgress p = (ProducerProgress) progress;
                if (shouldNotifyProducerProgress(p)) {
                    mFrontendService.notifyProduced(p);
                }
                // Remembered even when the notification was suppressed, so the next comparison is
                // against the latest report.
                mLastNotifiedProducerProgress = p;
                if (progress instanceof PrintProducerProgress) {
                    // override and adjust progress to the overall progress of all stages
                    float total = PurchaseProgressStage.SIZE;
                    float myprogress = Math.min(1, progress.getProgress());
                    progress.setProgress((myprogress + progress.getCurrentStage().order) / total);
                    mFrontendService.onProgress(progress);
                }

            } else {
                // Plain progress, such as the upload reports, is mapped the same way. A local 0.5
                // in UPLOAD gives (0.5 + 1) / 2 = 0.75, and a local 1.4 is clamped to 1, giving
                // 1.0.
                float total = PurchaseProgressStage.SIZE;
                float myprogress = Math.min(1, progress.getProgress());

                progress.setProgress((myprogress + (float) progress.getCurrentStage().order) / total);
                mFrontendService.onProgress(progress);
            }

        }

        /**
         * Delivers the final result together with the order information map and a session id.
         */
        private void signalComplete(PurchaseResult result, Map<DTOrderInformation.CWOrderInfomation, Set<String>> toProjectIds, String callid) {
            mFrontendService.onPurchaseComplete(result, toProjectIds, callid);
        }

        @Override
        public PurchaseResult call() throws Exception {
            // lookup the ui service
            mFrontendService = MessageBusFactory.getStandardBus().getService(MBUS_FULFILLMENT_FRONTEND_SERVICE,
                    XTCIFulfillmentFrontendService.class);

            // A job created by resume() takes the resume path; a new one goes through processNew.
            if (mResume) {
                return resume();// 'resume' restore state
            }
            return processNew();// restart
        }



        private PurchaseResult resume() throws FulfillmentException {
            throw new NotYetImplementedException();
        }

        /**
         * Clearing the flag wakes any thread blocked in checkDelayOrderFinish. Setting it makes
         * the next check block.
         */
        public void setDelayOrderFinish(boolean doDelay) {
            synchronized(mDelayOrderFinish) {
                mDelayOrderFinish.set(doDelay);
                mDelayOrderFinish.notifyAll();
            }
        }

        /**
         * Called once, just before orders are finished. The loop rechecks the flag after each
         * wakeup, so a spurious wakeup does not end the wait.
         */
        protected void checkDelayOrderFinish() throws InterruptedException {
            synchronized(mDelayOrderFinish) {
                while (mDelayOrderFinish.get()) {
                    mDelayOrderFinish.wait();
                }
            }
        }

        private PurchaseResult processNew() throws Exception {
            // Clears leftover production output in the job folder before producing again.
            Files.delete(mProductionSettings.getBaseFolder());
            Files.mkdirs(mProductionSettings.getBaseFolder());

            // Reads payment method and delivery type from the original cart's properties. Both go
            // into the result, and the payment method decides below whether orders count as paid.
            CEWECartProperties cartProperties = new CEWECartProperties(mCart.getOriginalCart().getProperties());
            // create the xtci orders
            XTCIBuilderProducer producer = new XTCIBuilderProducer(mWorkspace, mCWResources, mProductionSettings);
            // Producer progress is tagged with the PREPARE stage and routed through
            // signalProgress. isInterrupted reflects the job's cancellation, so the producer can
            // stop early.
            final ProgressCallback producerCallback = new ProgressCallback<FulfillmentProgress>() {

                @Override
                public boolean isInterrupted() {
                    return isCancelled();
                }

                @Override
                public void notifyProgress(FulfillmentProgress progress) {
                    signalProgress(progress.setCurrentStage(PurchaseProgressStage.PREPARE));
                }

                @Override
                public void interrupt() {
                }
            };

            // Merges all order parts by content id, summing quantities and gross costs. Parts (A,
            // 2, 3.00) and (A, 1, 1.50) give one XTCIArticleOrder A with quantity 3 and price
            // 4.50. The merged values become the result's article orders.
            final Map<String, XTCIArticleOrder> aoutPurchasesMap = new HashMap<String, XTCIArticleOrder>();
            final List<String> productids = new ArrayList<String>();
            for (final OrderWithPartsCalculation opc : mCart.getOrders()) {
                // Content ids of the cart orders in cart order. They are sent to the frontend and
                // hashed into the group id.
                productids.add(opc.getContentId());
                for (final OrderPartCalculation pc : opc.getParts()) {
                    if (aoutPurchasesMap.get(pc.getContentId()) == null) {
                        XTCIArticleOrder afterOrder = new XTCIArticleOrder(
                                pc.getContentId(), pc.getQuantity(), pc.getCost().getGross());
                        aoutPurchasesMap.put(pc.getContentId(), afterOrder);
                    } else {
                        aoutPurchasesMap.get(pc.getContentId()).update(pc.getQuantity(), pc.getCost()
                                .getGross());
                    }
                }
            }
            mFrontendService.notifyOrders(productids);

            // convert the product order calculations to xtci order declarations
            final List<OrderDeclarationRequest> declarations = repeatOrDie((new
                    FunctionWithException<Cart, List<OrderDeclarationRequest>>() {
                @Override
                public List<OrderDeclarationRequest> apply(Cart arg) throws Exception {
                    // Each attempt restarts PREPARE progress at 0 before the producer builds
                    // declarations from the original cart.
                    producerCallback.notifyProgress(new FulfillmentProgress().setProgress(0));
                    return producer.createOrderdeclarations(arg, producerCallback,
                            mCheckForDuplicateOrders, mCart, mCart.getTotalQuantity());
                }
            }), mCart.getOriginalCart());

            // open one connection per declaration
            final List<XTCIService> services = new ArrayList<XTCIService>();
            // Declarations, responses and services are kept index-aligned: entry i of each belongs
            // to declaration i.
            final List<OrderDeclarationResponse> declarationResponses = new ArrayList<OrderDeclarationResponse>();
            final List<XTCIPurchase> purchases = new ArrayList<XTCIPurchase>();
            // Maps each declared order's information to the project ids of its declaration. The
            // entries are later marked paid and given access codes before being handed to
            // signalComplete.
            final Map<DTOrderInformation.CWOrderInfomation, Set<String>> toProjectIds =
                    new HashMap<DTOrderInformation.CWOrderInfomation, Set<String>>();
            // family id of the first declaration, reused for the following declarations
            final RefObject<String> ocsId1stDeclaration = new RefObject<String>();

            // Set when any finish response asks for a payment.
            boolean latePayment = false;
            try {
                // Shared by all order information entries of this purchase once it has been
                // computed.
                String groupId = null;
                for (final OrderDeclarationRequest declarationRequest : declarations) {
                    final XTCI xtci = new XTCIImpl();
                    xtci.setRequestCallback(mXtciRequestCallback);
                    xtci.setResponseCallback(mXtciResponseCallback);
                    // Each declaration uses its own service derived from the base one, connected
                    // and logged in inside the retried step below.
                    final XTCIService service = new XTCIService(mBaseXtci);

                    OrderDeclarationResponse declarationResponse = repeatOrDie(new
                                                                                       FunctionWithException<XTCIService, OrderDeclarationResponse>() {
                                                                                           @Override
                                                                                           public OrderDeclarationResponse apply(XTCIService arg) throws Exception {
                                                                                               // connect and login run on every attempt, so a retry
                                                                                               // after a dropped connection reconnects. Login is
                                                                                               // skipped while the session is still logged in.
                                                                                               arg.connect();
                                                                                               if (!arg.isLoggedIn()) {
                                                                                                   if (mOAuthToken != null) {
                                                                                                       arg.loginWithToken(mUserLogin, mOAuthToken);
                                                                                                   } else {
                                                                                                       arg.login(mUserLogin, mUserPwd);
                                                                                                   }
                                                                                               }
                                                                                               // On a retry the same service is not added again, so the
                                                                                               // services list stays in step with the declaration
                                                                                               // index used later.
                                                                                               if (services.isEmpty() || services.get(services.size() - 1) != arg) {
                                                                                                   services.add(arg);
                                                                                               }

                                                                                               // The producer may adjust the request for this
                                                                                               // session before it is sent.
                                                                                               producer.modifyPostDeclaration(mCart.getOriginalCart(),
                                                                                                                              arg,
                                                                                                                              declarationRequest);

                                                                                               // Applies only once an id is stored and this request
                                                                                               // has a family. The first such request is sent with
                                                                                               // its own family, and its response supplies the
                                                                                               // stored id.
                                                                                               if ((ocsId1stDeclaration.get() != null) && (null != declarationRequest.getFamily())) {
                                                                                                   declarationRequest.getFamily().setId(ocsId1stDeclaration.get());
                                                                                               }

                                                                                               OrderDeclarationResponse declarationResponse = null;

                                                                                               try {
                                                                                                   declarationResponse = arg
                                                                                                           .declareOrder(declarationRequest);
                                                                                               } catch(final XTCIException e) {
                                                                                                   // On an XTCIException the frontend decides whether
                                                                                                   // to resend without the duplicate check. If it
                                                                                                   // declines, the exception reaches repeatOrDie, which
                                                                                                   // may repeat the whole step including the connect.
                                                                                                   if (!mFrontendService
                                                                                                           .disableDuplicateCheck(e)) {
                                                                                                       throw e;
                                                                                                   }

                                                                                                   declarationRequest.setCheckForDuplicates(false);
                                                                                                   declarationResponse = arg.declareOrder(
                                                                                                           declarationRequest);
                                                                                               }

                                                                                               // Always take the family id from the first declaration of a group.
                                                                                               if ((null == ocsId1stDeclaration.get()) && (null != declarationRequest.getFamily())) {
                                                                                                   // Taken from the first response whose request has a
                                                                                                   // family; later responses do not overwrite it.
                                                                                                   ocsId1stDeclaration.set(declarationResponse.getContent().getFamilyId().getValue());
                                                                                               }

                                                                                               return declarationResponse;
                                                                                           }
                                                                                       }, service
                    );

                    // The response is kept even if building the order information below fails,
                    // which keeps responses aligned with declarations and services.
                    declarationResponses.add(declarationResponse);
                    // create a HASH over the content ids of all orders and the servertime (if set)
                    if (groupId == null) {
                        try {
                            // Example: product ids p1 and p2 with a server timestamp give SHA-256
                            // over "p1p2" followed by the timestamp's string form. Without a
                            // timestamp, only the product ids are hashed.
                            String forHash = "";
                            for (final String prdid : productids) {
                                forHash += prdid;
                            }
                            if (declarationResponse.getServerTimestamp() != null) {
                                forHash += declarationResponse.getServerTimestamp();
                            }
                            MessageDigest digest = MessageDigest.getInstance("SHA-256");
                            byte[] result = digest.digest(forHash.getBytes("UTF-8"));
                            // Signum 1 makes the digest a positive number, and %064x pads it with
                            // leading zeros to the 64 hex digits of a 32-byte hash.
                            groupId = String.format("%064x", new BigInteger(1, result));
                        } catch (Exception e) {
                            LoggerFactory.getLogger(getClass()).error("Could not add projectId to orderInformationToProjectIdsMap!");
                            // On a hashing error this declaration gets no order information entry.
                            // The group id stays null, so the next declaration tries again.
                            continue;
                        }
                    }

                    try {
                        // Builds the key for this order from the order id, the server time
                        // formatted as local date and time without zone, the group id, and project
                        // data from the request and this service's session. Any failure is only
                        // logged, and the entry is skipped.
                        String orderId = declarationResponse.getContent().getOrderId().getValue();
                        Set<String> projectIds =
                                getIndiviualWDYPayloadsAsStrings(declarationRequest);

                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        String serverTimestamp = df.format(declarationResponse.getServerTimestamp());

                        DTOrderInformation.CWOrderInfomation.ProjectData[] prjData = DTOrderInformation
                                .CWOrderInfomation.ProjectData.fromOrderDeclaration(declarationRequest, service.getSession());
                        toProjectIds
                                .put(new DTOrderInformation.CWOrderInfomation(orderId, serverTimestamp, groupId, prjData), projectIds);
                    } catch(Exception e) {
                        LoggerFactory.getLogger(getClass()).error("Could not add projectId to orderInformationToProjectIdsMap!");
                    }
                }

                // the declared bill sums must match the shopping cart total
                validateSum(declarations, declarationResponses);

                // Slot i holds the successful pre-upload payment response for declaration i, or
                // stays null when none was needed. The finish step reads these slots.
                final ProviderResponse[] paymentResponses = new ProviderResponse[declarationResponses.size()];
                // Total declared bytes of all declarations, summed in this loop so it is complete
                // before any upload reports progress.
                final RefLong sumUploadedBytes = new RefLong();

                for (int i = 0; i < declarationResponses.size(); i++) {
                    final OrderDeclarationResponse decRes = declarationResponses.get(i);
                    final OrderDeclarationRequest decReq = declarations.get(i);
                    // 1-based declaration number shown to the user together with the total count;
                    // the slot index is one less.
                    final int i1 = i + 1;
                    sumUploadedBytes.add(decReq.getDeclaredBytesToUpload());
                    final ProviderResponse[] pRs2 = paymentResponses;
                    repeatOrDie(new FunctionWithException<OrderDeclarationResponse, Void>() {
                        @Override
                        public Void apply(OrderDeclarationResponse arg) throws Exception {
                            Set<String> projectIds = getIndiviualWDYPayloadsAsStrings(decReq);

                            // A form-based payment runs only when the response has a payment URL
                            // and is not flagged as late payment. Late payments are handled after
                            // finishing.
                            if ((arg.getContent().getFormBasedPaymentURL() != null)
                                    && ((arg.getContent().getLatePayment() == null)
                                    || !arg.getContent().getLatePayment().isValue())) {

                                // need to show a webview or similar
                                final FormBasedPaymentData pay =
                                        new FormBasedPaymentData(
                                                arg.getContent().getFormBasedPaymentURL()
                                                        .getValue(),
                                                arg.getContent().getUrlSuccess().getValue(),
                                                arg.getContent().getUrlFailure().getValue());
                                // The amount shown is the declared bill sum in the article
                                // provider's currency.
                                Money money = Money.moneyOf(mCWResources.getArticleProvider().getCurrency(), arg.getContent().getBillSum().getValue());
                                String orderId = arg.getContent().getOrderId().getValue();
                                final ProviderResponse res = mFrontendService
                                        .executeFormbasedPayment(new PurchaseFormPaymentContext(pay,
                                                money, orderId, projectIds, i1, declarationResponses.size()));
                                // Checked after the payment dialog returns. The exception goes to
                                // repeatOrDie, whose retry() refuses because the job is cancelled.
                                if (isCancelled()) {
                                    throw new FulfillmentCancellationException(
                                            "purchase has been canceled while paying");
                                }
                                // A null or unsuccessful response fails this step, and repeatOrDie
                                // lets the frontend decide whether to run the payment again.
                                if (res == null) {
                                    throw new RuntimeException(
                                            "payment provider is broken, returned null");
                                }
                                if (!res.isSuccessful()) {
                                    throw new PaymentFailedException(res);
                                }
                                // Only a successful response is stored. The finish step later
                                // extracts the transaction from its redirect URL.
                                pRs2[i1 - 1] = res;
                            }
                            return null;
                        }
                    }, decRes);
                }

                persistDeclarations(declarations);

                // Bytes of files already uploaded completely, across all declarations.
                final RefLong transferred = new RefLong();
                for (int i = 0; i < declarations.size(); i++) {
                    final int i1 = i;
                    repeatOrDie(new FunctionWithException<Integer, Void>() {
                        @Override
                        public Void apply(Integer arg) throws Exception {
                            // arg is the declaration index and selects the response and the
                            // session that declared it.
                            final OrderDeclarationResponse res = declarationResponses.get(arg);
                            // Relies on services.get(i) belonging to declaration i; a retry does
                            // not add its service again.
                            XTCIService service = services.get(arg);

                            // startUpload returns the files still to send. A missing upload list
                            // means nothing is sent for this declaration.
                            UploadCtrlResponse uploads = service.startUpload();
                            boolean send = false;
                            if (uploads.getContent() != null) {
                                if (uploads.getContent().getUploads() != null) {
                                    send = true;
                                }
                            }

                            // An empty declaration passes this check while canOrderEmpty returns
                            // true.
                            if (!send && !canOrderEmpty()) {
                                throw new IllegalStateException(
                                        "got a declaration with no files to upload, not expected this");
                            }

                            if (send) {
                                for (final Upload up : uploads
                                        .getContent().getUploads()) {
                                    // Progress is weighted by the local size of the file named in
                                    // the upload entry.
                                    final long fileSize = new File(up.getFilename().getValue())
                                            .length();
                                    service.uploadEntity(up,
                                            new ProgressCallback<ProgressByteStream.ProgressBytes>() {

                                                @Override
                                                public boolean isInterrupted() {
                                                    // stop the upload, if the job is
                                                    // cancelled
                                                    return isCancelled();
                                                }

                                                @Override
                                                public void notifyProgress(
                                                        ProgressByteStream.ProgressBytes uploadProgress) {
                                                    // Combines completed files with the share of the
                                                    // current one. With 1000 declared bytes, 400 already
                                                    // done and a 200-byte file half sent, (400 + 100) /
                                                    // 1000 = 0.5, which signalProgress maps to 0.75
                                                    // overall.
                                                    final float uploadProg =
                                                            (uploadProgress.getTransferred() * 1f) /
                                                                    uploadProgress.getTotal();
                                                    final int cylinderTransferred =
                                                            (int) (uploadProg * fileSize);
                                                    final float totalProgress =
                                                            (1f *
                                                                    (transferred.get() + cylinderTransferred)) /
                                                                    sumUploadedBytes.get();
                                                    FulfillmentProgress fprogress =
                                                            new FulfillmentProgress()
                                                                    .setCurrentStage(
                                                                            PurchaseProgressStage.UPLOAD)
                                                                    .setProgress(totalProgress);

                                                    signalProgress(fprogress);

                                                }

                                                @Override
                                                public void interrupt() {
                                                }
                                            });
                                    // Counted only after uploadEntity has returned for this file.
                                    transferred.add(fileSize);
                                }
                            }

                            // finishUpload closes the upload, and a second startUpload must then
                            // report no pending files. Otherwise the InternalError is caught by
                            // repeatOrDie like any other failure.
                            service.finishUpload();

                            // we do a second upload and since we are finished, we expect
                            // getUploads()
                            // to be empty
                            UploadCtrlResponse uploadCtrlResponse = service.startUpload();
                            if ((uploadCtrlResponse.getContent() != null)
                                    && (uploadCtrlResponse.getContent().getUploads().size() != 0)) {
                                throw new InternalError(
                                        "expected that upload was complete: " +
                                                uploadCtrlResponse.getContent().getUploads()
                                                        .size());
                            }
                            return null;
                        }
                    }, i1);
                }

                final List<OrderFinishResponse> finishResponses = new ArrayList<OrderFinishResponse>();

                try {
                    // The frontend is told that cancellation is no longer possible, and the job
                    // then waits while the delay flag is set.
                    mFrontendService.signalCancellationNoLongerPossible();
                    checkDelayOrderFinish();
                } catch (InterruptedException e) {
                    // ignore and continue with finishing the orders
                }
                // A cancellation that arrived before this point still aborts the purchase before
                // any order is finished.
                if (isCancelled()) {
                    // its too late anyway
                    throw new FulfillmentCancellationException("purchase has been cancelled");
                }

                // Declaration i is paired with cart order i for the content id and count stored in
                // the purchase.
                for (int i = 0; i < declarations.size(); i++) {
                    final int i1 = i;
                    final ProviderResponse[] pRs2 = paymentResponses;
                    FunctionWithException<Integer, Void> fOrder =
                            new FunctionWithException<Integer, Void>() {
                                @Override
                                public Void apply(Integer arg) throws Exception {
                                    final OrderDeclarationResponse res = declarationResponses
                                            .get(arg);
                                    final int count = mCart.getOrders().get(arg).getCount();
                                    final String contentId = mCart.getOrders().get(arg)
                                            .getContentId();
                                    List<CouponCampaign> couponCampaigns = null;
                                    couponCampaigns = declarations.get(arg).getCouponCampaign();
                                    XTCIPurchase purchase = new XTCIPurchase(res.getContent()
                                            .getOrderId().getValue(), Money.moneyOf(mCWResources.getArticleProvider()
                                                 .getCurrency(), res.getContent().getBillSum()
                                                 .getValue()), contentId, count, couponCampaigns);

                                    // Without a pre-upload payment the order is finished plainly.
                                    // Otherwise the query part of the payment's redirect URL is
                                    // passed as the transaction.
                                    ProviderResponse prov = pRs2[arg];
                                    if (prov == null) {
                                        finishResponses
                                                .add(services.get(arg).finishOrder());
                                    } else {
                                        // the redirect url contains the transaction
                                        String transaction = new URL(prov.getRedirectURL()).getQuery();
                                        finishResponses.add(services.get(arg)
                                                .finishOrder(transaction));
                                    }
                                    // Added only after finishOrder has returned.
                                    purchases.add(purchase);
                                    return null;
                                }
                            };
                    repeatOrDie(fOrder, i1);
                }

                // handle the late payments required by the finished orders
                latePayment = false;
                // Each finish response carrying payment data needs a late payment dialog, and any
                // such order sets latePayment.
                for (int i = 0; i < finishResponses.size(); i++){
                    if(finishResponses.get(i).getContent().getPayment() != null) {
                        //Payment required for that order
                        FunctionWithException<OrderFinishResponse, Void> pay = new FunctionWithException<OrderFinishResponse, Void>() {
                            @Override
                            public Void apply(OrderFinishResponse arg) throws Exception {
                                String url = arg.getContent().getPayment().getPaymentUrl().getValue();
                                String returnUrlSuccess;
                                String returnUrlFailure;

                                // The two return URLs are told apart by the type of the first one.
                                // If it is "success", the second one is the failure URL; otherwise
                                // the roles are swapped.
                                if(arg.getContent().getPayment().getReturnUrls().get(0).getType().equals("success")) {
                                    returnUrlSuccess = arg.getContent().getPayment().getReturnUrls().get(0).getValue();
                                    returnUrlFailure = arg.getContent().getPayment().getReturnUrls().get(1).getValue();
                                } else {
                                    returnUrlSuccess = arg.getContent().getPayment().getReturnUrls().get(1).getValue();
                                    returnUrlFailure = arg.getContent().getPayment().getReturnUrls().get(0).getValue();
                                }

                                if(arg.getContent().getPayment().getReturnUrls() != null) {
                                    FormBasedPaymentData formBasedPaymentData = new FormBasedPaymentData(url,
                                            returnUrlSuccess, returnUrlFailure);

                                    final String orderId = arg.getContent().getOrderId().getValue();
                                    // The late payment context carries no amount, no project ids
                                    // and declaration number 0, unlike the pre-upload payment.
                                    final ProviderResponse res =
                                            mFrontendService
                                                    .executeFormbasedPayment(new PurchaseFormPaymentContext(formBasedPaymentData, null, orderId, null, 0, declarationResponses.size()));
                                    if (isCancelled()) {
                                        throw new FulfillmentCancellationException(
                                                "purchase has been canceled while paying");
                                    }
                                    if (res == null) {
                                        throw new RuntimeException(
                                                "payment provider is broken, returned null");
                                    }
                                    if (!res.isSuccessful()) {
                                        throw new LatePaymentFailedException(res);
                                    }

                                    // A successful late payment marks every order information
                                    // entry with this order id as paid.
                                    for(DTOrderInformation.CWOrderInfomation cwOrderInfo : toProjectIds.keySet()) {
                                        if(cwOrderInfo.getOrderId().equals(orderId)) {
                                            cwOrderInfo.setPaid(true);
                                        }
                                    }

                                }
                                return null;
                            }
                        };

                        // Runs the late payment through repeatOrDie, then logs its payment and
                        // return URLs at debug level.
                        repeatOrDie(pay,finishResponses.get(i));
                        Log.d(getClass(), "payment-url: " + finishResponses.get(i).getContent().getPayment().getPaymentUrl());
                        for(OrderFinishResponsePaymentReturnUrl returnUrl : finishResponses.get(i).getContent().getPayment().getReturnUrls())
                            Log.d(getClass(), "return-url: (type " + returnUrl.getType() + " , value " + returnUrl.getValue());
                        latePayment = true;
                    }
                }


                // all orders count as paid for payment methods other than id 0
                if(cartProperties.getPaymentMethod().getId() != 0){
                    // Matches response order ids against the order information keys. Entries
                    // skipped earlier because of errors are simply not marked.
                    for (OrderDeclarationResponse response : declarationResponses) {
                        for (Iterator<DTOrderInformation.CWOrderInfomation> it = toProjectIds.keySet().iterator(); it.hasNext(); ) {
                            DTOrderInformation.CWOrderInfomation cw = it.next();
                            if (cw.getOrderId().equals(response.getContent().getOrderId().getValue())) {
                                cw.setPaid(true);
                            }
                        }
                    }
                }

                // Copies the access code of each finished order, where present, onto its order
                // information entry.
                for (int i = 0; i < finishResponses.size(); i++) {
                    OrderFinishResponse ofr = finishResponses.get(i);
                    String accessCode = ofr.getContent().getAccessCode();
                    if (accessCode != null) {
                        String orderId = ofr.getContent().getOrderId().getValue();
                        for (DTOrderInformation.CWOrderInfomation odata : toProjectIds.keySet()) {
                            if (orderId.equals(odata.getOrderId())) {
                                odata.setDFMAccessCode(accessCode);
                            }
                        }
                    }
                }

            } catch(final Throwable t) {
                // close the sessions and notify the frontend
                handleLastFail(t, services);
                // Any failure in declaring, validating, paying, uploading or finishing first ends
                // the sessions and notifies the frontend. It then propagates wrapped, and
                // fulfill's failure callback moves or deletes the folder.
                throw new RuntimeException("not able to complete order", t);
            }

            // The vat is the difference between the gross and the net total.
            Money orderNetCost = mCart.getCost(CostType.TOTAL).getGross();
            Money orderNetCostSubstractedByNet = mCart.getCost(CostType.TOTAL).getNet();
            // Example: a total gross of 119.00 and a total net of 100.00 give a VAT of 19.00.
            Money vat = orderNetCost.subtract(orderNetCostSubstractedByNet);

            // Bundles the finished purchases, the merged article orders, the late-payment flag,
            // payment method, delivery type, VAT and gross shipping cost.
            final PurchaseResult result = new PurchaseResult(purchases, new ArrayList<XTCIArticleOrder>(aoutPurchasesMap.values()), latePayment, cartProperties.getPaymentMethod(), cartProperties.getDeliveryType(), vat, mCart.getCost(CostType.SHIPPING).getGross());
            // finish
            signalProgress(new FulfillmentProgress().setProgress(1f).setCurrentStage(
                    PurchaseProgressStage.UPLOAD));
            // Completion is reported with the base service's session, not one of the
            // per-declaration sessions.
            signalComplete(result, toProjectIds, mBaseXtci.getSessionInfo().getSession());

            return result;
        }

        /**
         * Runs the step until it returns. Any Throwable, Errors included, is logged, and retry
         * decides whether to run it again with the same argument. A refusal wraps the last failure
         * in a RuntimeException. There is no attempt limit and no pause between attempts.
         */
        private <Input, Result> Result repeatOrDie(
                FunctionWithException<Input, Result> ac, Input arg) throws Exception {
            while(true) {
                try {
                    return ac.apply(arg);
                } catch(Throwable t) {
                    logger.warn("failed to execute job", t);
                    if (!retry(t)) {
                        throw new RuntimeException("problem occured and user don't want to retry anymore", t);
                    }
                    // fall through
                }
            }
        }

        /**
         * Adds the bill sums of all declaration responses and compares them with the cart's total
         * gross value. For example, responses of 1200 and 800 match a cart total of 2000.
         */
        private void validateSum(final List<OrderDeclarationRequest> orders,
                                 final List<OrderDeclarationResponse> response) {
            // sum all bill sums
            int billSum = 0;
            for (OrderDeclarationResponse r : response) {
                billSum += r.getContent().getBillSum().getValue();
            }
            // compare to shopping cart sum
            if (billSum != mCart.getCost(CostType.TOTAL).getGross().getValue()) {
                // On a mismatch, all requests and responses are marshalled to XML for the error
                // text.
                StringBuilder diag = new StringBuilder();
                for (OrderDeclarationRequest r : orders) {
                    diag.append(XMLMarshaller.marshall(r));
                    diag.append("\n");
                }
                for (OrderDeclarationResponse r : response) {
                    diag.append(XMLMarshaller.marshall(r));
                    diag.append("\n");
                }

                String xml = diag.toString();
                // these tags are masked in the diagnostic output
                String[] findAllTags = new String[]{"form_based_payment_url",
                        "url_success",
                        "url_failure",
                        "ocsid"
                };
                // The content of each listed tag is replaced: <url_success>x</url_success> becomes
                // <url_success>REMOVED</url_success>. The pattern matches only elements without
                // nested tags.
                for (String tag : findAllTags) {
                    xml = xml
                            .replaceAll(String.format("<%s>[^<]*</%s>", tag, tag), String.format("<%s>REMOVED</%s>", tag, tag));
                }

                // Thrown outside repeatOrDie, so a mismatch is never retried and goes straight to
                // handleLastFail.
                throw new InternalError(
                        "total shoppingcart sum does not match total declaration sum: " +
                                billSum + " vs " + mCart.getCost(CostType.TOTAL).getGross().getValue() + "\nXML: " + xml
                );
            }
        }

        /**
         * A cancelled job is never retried; otherwise the frontend decides.
         */
        private boolean retry(Throwable error) {
            if (isCancelled()) {
                // not retry again, we are immediately terminating
                return false;
            }
            return mFrontendService.retryAgain(error);
        }


        private boolean canOrderEmpty() {
            return true;
        }

        /**
         * Leaves the current sessions and notifies the frontend about the cancelled purchase
         *
         * @param t
         */
        private void handleLastFail(Throwable t, List<XTCIService> services) {
            // In the cancelled case, each session is ended with the frontend's session-end reason
            // (null if fetching it throws) and the cancel is reported as user-initiated. Otherwise
            // sessions end with the error description and the failure is reported.
            if (isCancelled()) {
                logger.warn("not able to process order", t);
                SessionEndReason reason = null; // last resort
                try {
                    reason = mFrontendService.getSessionEndReason();
                } catch(Exception error) {
                    logger.error("got no reason for sessionend", error);
                }
                disconnectBecauseUser(services, reason);
                mFrontendService.onPurchaseCanceled(mId, true, t);
            } else {
                logger.warn("failed and task is cancelled", t);
                disconnectBecauseFail(services, t);
                mFrontendService.onPurchaseCanceled(mId, false, t);
            }

        }


        private void disconnectBecauseOk(List<XTCIService> services) {
            for (XTCIService s : services) {
                try {
                    s.disconnect(null, SessionEndMode.NORMAL, null);
                } catch(Exception error) {
                    logger.error("cannot disconnect properly", error);
                }
            }
        }

        /**
         * Ends each session with mode ABORTED_BY_USER and the error's class and message as
         * description. A failing disconnect is logged, and the remaining sessions are still
         * closed.
         */
        private void disconnectBecauseFail(List<XTCIService> services, Throwable t) {
            String desc = null;
            if (t == null) {
                desc = "no throwable";
            } else {
                desc = t.getClass() + ": " + t.getMessage();
            }
            for (XTCIService s : services) {
                try {
                    s.disconnect(null, SessionEndMode.ABORTED_BY_USER, desc);
                } catch(Exception error) {
                    logger.error("cannot disconnect properly", error);
                }
            }
        }

        /**
         * The same loop for a user cancel, passing the frontend's reason.
         */
        private void disconnectBecauseUser(List<XTCIService> services, SessionEndReason reason) {

            for (XTCIService s : services) {
                try {
                    s.disconnect(reason, SessionEndMode.ABORTED_BY_USER,
                            "user has canceled");
                } catch(Exception error) {
                    logger.error("cannot disconnect properly", error);
                }
            }
        }

        /**
         * Hook to persist the declarations; currently does nothing.
         *
         * @param declarations The declaration to be persisted
         */
        private void persistDeclarations(List<OrderDeclarationRequest> declarations) {

        }

        /**
         * Id of the purchase, which is also the name of its folder.
         */
        public String getId() {
            return mId;
        }
    }

    /**
     * Links a purchase id to its job and future while it sits in the processor's active list.
     */
    static class ActivePurchase {
        private String purchaseId;
        private ListenableFuture<PurchaseResult> future;
        private PurchaseJob purchaseJob;

        public ListenableFuture<PurchaseResult> getFuture() {
            return future;
        }

        public String getPurchaseId() {
            return purchaseId;
        }

        public void setFuture(ListenableFuture<PurchaseResult> future) {
            this.future = future;
        }

        public void setPurchaseId(String id) {
            this.purchaseId = id;
        }

        PurchaseJob getPurchaseJob() {
            return purchaseJob;
        }

        void setPurchaseJob(PurchaseJob purchaseJob) {
            this.purchaseJob = purchaseJob;
        }

    }

    /**
     * Everything the frontend needs to show one payment form: form URLs, amount, order id, project
     * ids and the 1-based declaration number out of the total.
     */
    public static class PurchaseFormPaymentContext implements Serializable {
        private FormBasedPaymentData formData;
        private Money money;
        private String orderId;
        private Collection<String> projectIds;
        private int declarationNo;
        private int maxDeclarations;

        public PurchaseFormPaymentContext(FormBasedPaymentData forData, Money money, String orderId,
                                          Set<String> projectIds, int declarationNo, int maxDeclarations) {
            this.formData = forData;
            this.money = money;
            this.orderId = orderId;
            // Project ids are wrapped in an unmodifiable view. null stays null, as in the late
            // payment context.
            if (projectIds != null) {
                this.projectIds = Collections.unmodifiableCollection(projectIds);
            } else {
                this.projectIds = projectIds;
            }
            this.declarationNo = declarationNo;
            this.maxDeclarations = maxDeclarations;
        }

        public FormBasedPaymentData getFormData() {
            return formData;
        }

        public Money getMoney() {
            return money;
        }

        public String getOrderId() {
            return orderId;
        }

        public Collection<String> getProjectIds() {
            return projectIds;
        }

        public int getDeclarationNo() {
            return declarationNo;
        }

        public void setDeclarationNo(int declarationNo) {
            this.declarationNo = declarationNo;
        }

        public int getMaxDeclarations() {
            return maxDeclarations;
        }

        public void setMaxDeclarations(int maxDeclarations) {
            this.maxDeclarations = maxDeclarations;
        }

    }

    /**
     * Outcome of a successful purchase, returned by the job and passed to the frontend on
     * completion.
     */
    public static class PurchaseResult implements Serializable {
        private final List<XTCIPurchase> purchases;
        private final List<XTCIArticleOrder> articleOrders;
        private DeliveryType deliveryType;
        private PaymentMethod paymentMethod;
        private Money vat;
        private Money shippingCost;
        private boolean latePayment;

        private PurchaseResult(List<XTCIPurchase> purchases, List<XTCIArticleOrder> articleOrders, boolean latePayment, PaymentMethod payment, DeliveryType delivery, Money VAT, Money shippingCost) {
            // Both lists are exposed as unmodifiable views.
            this.purchases = Collections.unmodifiableList(purchases);
            this.articleOrders = Collections.unmodifiableList(articleOrders);
            this.latePayment = latePayment;
            this.paymentMethod = payment;
            this.deliveryType = delivery;
            this.vat = VAT;
            this.shippingCost = shippingCost;
        }

        public List<XTCIPurchase> getPurchases() {
            return purchases;
        }

        public List<XTCIArticleOrder> getArticleOrders() {
            return articleOrders;
        }

        public boolean isLatePayment(){
            return this.latePayment;
        }

        public DeliveryType getDeliveryType() {
            return this.deliveryType;
        }

        public PaymentMethod getPaymentMethod() {
            return this.paymentMethod;
        }

        public Money getVat() {
            return this.vat;
        }

        public Money getShippingCost() {
            return this.shippingCost;
        }
    }

    /**
     * One article aggregated over all order parts that share a content id.
     */
    public static class XTCIArticleOrder implements Serializable {
        private final String id;
        private Money price;
        private int quantity;

        public XTCIArticleOrder(final String id, final int amount, final Money price) {
            this.id = id;
            this.quantity = amount;
            this.price = price;
        }

        public String getId() {
            return id;
        }

        public int getQuantity() {
            return quantity;
        }

        public Money getPrice() {
            return price;
        }

        /**
         * Updates the amount and price components immediately of this order.
         * @param amount
         * @param price
         */
        private void update(int amount, Money price) {
            // Adds the quantity and the price; called for each further part with the same id.
            this.quantity += amount;
            this.price = this.price.add(price);
        }


    }

    /**
     * One finished order: its order id and bill sum, the content id and count of the matching cart
     * order, and the coupon campaigns of its declaration.
     */
    public static class XTCIPurchase implements Serializable {
        private final String orderId;
        private final String productId;
        private final Money billSum;
        private final int quantity;
        private final List<CouponCampaign> couponCampaigns;

        private XTCIPurchase(final String orderId, final Money billSum,
                             final String productId, final int quantity, @Nullable final List<CouponCampaign> couponCampaigns) {
            this.orderId = orderId;
            this.billSum = billSum;
            this.productId = productId;
            this.quantity = quantity;
            // null coupon campaigns stay null; otherwise they are exposed as an unmodifiable view.
            this.couponCampaigns = couponCampaigns == null ? null : Collections.unmodifiableList(couponCampaigns);
        }

        public String getOrderId() {
            return orderId;
        }

        public Money getBillSum() {
            return billSum;
        }

        public String getProductId() {
            return productId;
        }

        public int getQuantity() {
            return quantity;
        }

        public List<CouponCampaign> getCouponCampaigns() {
            return couponCampaigns;
        }

        @Override
        public String toString() {
            // Appends couponCode=<code>, for each campaign that has a code, skipping null
            // campaigns and null codes.
            final StringBuilder couponCode = new StringBuilder();
            if (couponCampaigns != null) {
                for (final CouponCampaign couponCampaign : couponCampaigns) {
                    if (couponCampaign == null || couponCampaign.getCode() == null) continue;
                    couponCode.append("couponCode=");
                    couponCode.append(couponCampaign.getCode());
                    couponCode.append(",");
                }
            }
            return "XTCIPurchase [orderId=" + orderId + ", billSum=" + billSum + "productId=" + productId + "quantity="
                    + quantity + couponCode + "]";
        }
    }

    /**
     * Holds a purchase's cart calculations, id and state, exposed through getters only.
     */
    public static class Purchase {
        private CartOrderpartsCalculations mCalculations;
        private String mId;
        private PurchaseState mState;

        public CartOrderpartsCalculations getCart() {
            return mCalculations;
        }

        public String getId() {
            return mId;
        }

        public PurchaseState getState() {
            return mState;
        }
    }
}
