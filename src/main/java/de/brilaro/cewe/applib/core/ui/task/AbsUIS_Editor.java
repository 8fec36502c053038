/*
 * Base for project editors that keeps the open CWProject, stores it at lifecycle points, renders a
 * teaser preview and runs the check before ordering. The constructor picks a project: the given
 * one, or else the top entry of a last-project list in transient properties.
 * releasePriorStateChange pushes the current id back onto that list when the controller moves
 * forward, so the two act as push and pop. Each save path goes through save(withPreview, kind),
 * which calls the subclass doSave and then savePreview; these are marked @NotInMain and are
 * started from Forked.fork or a WaitingDialog runnable. Toasts, dialogs and check results go back
 * to the main thread through main.
 */
package de.brilaro.cewe.applib.core.ui.task;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.brilaro.wdg.IBitmap;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.sourcemanager.DefaultSourceNameProvider;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.campaigns.CampaignManager;
import de.brilaro.cewe.applib.core.project.ProjectCheckLog;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.CWInternetErrorCallback;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProductPreviewEngine;
import de.brilaro.cewe.applib.core.ui.task.startscreen.UtilStartscreenNew;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.core.utils.DSStateChecker;
import de.brilaro.cewe.applib.core.utils.UtilArticles;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListenableProgressFuture;
import de.brilaro.core.log.Log;
import de.brilaro.core.math.Vec2i;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.slf4j.LoggerFactory;

import std.None;
import std.Optional;
import std.Result;
import std.annotations.NotInMain;
import std.concurrent.FlatLock;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.implementations.DataSourceCache;

/**
 * Base for the CEWE editors. Handles loading the last project, saving, preview creation
 * and the project check before ordering; subclasses provide the project specific saving
 * and the product preview engine.
 */
public abstract class AbsUIS_Editor
        <UICtrl extends UIController<?>, Activity extends WDYActivity, PrjDoc>
        extends AbsUIS<UICtrl, Activity> {

    /**
     * Auto-save interval in milliseconds: 1000 * 60 * 5 = 300000, so autoSaveIfNeeded saves at
     * most once per five minutes after its first call.
     */
    public static final int TIME_TO_AUTO_SAVE = 1000 * 60 * 5;
    /**
     * Views added through addExtraView and not yet taken out by removeExtraView.
     */
    protected List<View> mExtraViews = new ArrayList<>();
    /**
     * Held for the whole project check started by order; a second order call while it is held
     * returns at once.
     */
    protected FlatLock mCheckLock = new FlatLock();
    protected ListenableProgressFuture<Float, Void> mConsistencyCheckFuture;
    /**
     * Project being edited; null when no project was given and no last project was loaded, and
     * changed only by initWithProject and setProject.
     */
    private CWProject<PrjDoc> mProject;
    /**
     * Wall-clock time of the last auto-save start; zero means none yet, which makes the first
     * autoSaveIfNeeded call save immediately.
     */
    private long mTimeLastAutoSave;
    /**
     * One-shot flag: popSilentSaveOnExit returns it and resets it to false, so a silent exit save
     * applies only to the next releasePriorStateChange.
     */
    private boolean mSilentSaveOnExit = false;
    /**
     * Teaser bitmap size used by savePreview, 512 x 256 unless setPreviewSize replaces it.
     */
    private Vec2i mPreviewSize = new Vec2i(512, 256);

    /**
     * Chooses the project in priority order: an explicit project wins; otherwise, unless
     * suppressLoadLast is set, the most recently pushed last project is loaded; otherwise the
     * editor starts with no project. A failing last-project load ends the constructor with
     * SwitchingException.
     */
    public AbsUIS_Editor(UICtrl controller,
                         String name, @Nullable CWProject<PrjDoc> project, boolean suppressLoadLast,
                         View... views) throws SwitchingException {
        super(controller, name, views);
        ((UIController<?>) mController).getActivity().getWindow().getDecorView()
                .setBackgroundDrawable(controller.getContext().getResources().getDrawable(R.drawable.bg_80));
        // Resets the stored start screen selection and the project check log before any project is
        // attached, so no earlier ok or not-ok marks carry over.
        UtilStartscreenNew.clearSavedStartScreenSelectionState(getContext());
        ProjectCheckLog.getInstance().clear();

        if (project != null) {
            initWithProject(project);

        } else if (!suppressLoadLast) {
            CWProject lastProject = loadLastProject();
            if (lastProject != null) {
                initWithProject(lastProject);
            }
        }
    }

    /**
     * Loads the last opened project and removes it from the stored list.
     */
    protected final CWProject<PrjDoc> loadLastProject() throws SwitchingException {
        // Starts empty so that a failed read behaves like having no stored projects.
        List<Map<String, String>> lastProjectMap = new ArrayList<>();
        try {
            lastProjectMap = (List<Map<String, String>>) loadPropertiesTransient().get();
        } catch (InterruptedException | ExecutionException e) {
            LoggerFactory.getLogger(AbsUIS_Editor.class).warn("failed to load lastProject", e);
        }
        Map<String, String> lastProject = null;
        // The entries form a stack whose last element is the project pushed most recently by
        // releasePriorStateChange. Example: with ids [a, b] stored, b is loaded and [a] is written
        // back.
        if (lastProjectMap != null && lastProjectMap.size() > 0) {
            lastProject = lastProjectMap.get(lastProjectMap.size() - 1);
        }
        if (lastProject != null) {
            String projectId = lastProject.get("lastproject");
            try {
                CWProject lastCWProject = loadProject(getController(), projectId);
                // The entry is popped and persisted only after the load succeeded; on failure the
                // list keeps it, and the error dialog is shown before SwitchingException aborts
                // the state change.
                lastProjectMap.remove(lastProjectMap.size() - 1);
                savePropertiesTransient(lastProjectMap);
                return lastCWProject;
            } catch (Throwable throwable) {
                Dlg.fixShowError(getContext(),
                        new Exception("failed to load last Project with id: " + projectId, throwable),
                        Optional.some(new DefaultSourceNameProvider()),
                        Optional.some(new CWInternetErrorCallback((UIController<?>) mController)));
                throw new SwitchingException(
                        "failed to load last Project with id: " + projectId);
            }
        }
        return null;
    }

    /**
     * Accepts null, which only clears mProject. For a project, the article ids are mapped to
     * categories, and an open-editor event is tracked only when at least one category is found.
     */
    protected final void initWithProject(CWProject<PrjDoc> project) {
        mProject = project;
        if (mProject != null) {
            List<ArticleCategory> articleCategoryList =
                    new ArrayList<>(UtilArticles.getArticleCategoriesFromIds(mContext, mProject.getArticleIds()));
            if (!articleCategoryList.isEmpty()) {
                CampaignManager.getInstance(getContext()).track().openEditor(articleCategoryList);
            }
        }
    }

    /**
     * override if something special needs to be done to load a project by the id
     */
    protected CWProject<PrjDoc> loadProject(UICtrl ctrl, String id) {
        // The default blocks on the workspace load future with get(), so callers wait until the
        // project is loaded.
        return (CWProject<PrjDoc>) ctrl.getWorkspace().load(id).get();
    }

    public final CWProject<PrjDoc> getProject() {
        return mProject;
    }

    protected final ListenableFuture<DTO> revolveDoAuth(Id pool, String filter) {
        // Resolves against the current project's data source pool, so with no project set the
        // getProject() dereference throws NullPointerException.
        return ((UIController<?>) mController).resolveDoAuth(getProject().getDSPool(), pool, filter);
    }

    protected final ListenableFuture<DTO> resolveBrokenInternet(Id pool, Throwable throwable) {
        return ((UIController<?>) mController).resolveMissingInternet(getProject().getDSPool(), pool, throwable);
    }

    protected final ListenableFuture<DTO> revolveIgnoreAuth(DataSourcePool dataSourcePool, Id pool, Exception e) {
        return ((UIController<?>) mController).resolveIgnoreAuth(dataSourcePool, pool, e);
    }

    protected final ListenableFuture<DTO> revolveDoAuth(Id pool) {
        // Same as the two-argument form with a null filter.
        return revolveDoAuth(pool, null);
    }

    protected void setProject(CWProject<PrjDoc> project) {
        this.mProject = project;
    }

    public AbsUIS_Editor(
            UICtrl controller, String name,
            CWProject<PrjDoc> project,
            View... views) throws SwitchingException {
        // Never suppresses loading the last project, so with a null project the last stored one is
        // tried.
        this(controller, name, project, false, views);
    }

    @Override
    public void onCrash(Thread t, Throwable e) {
        // Forks a save without preview using the Crash kind. Unlike activityOnPause it does not
        // consult needsSave first, and failures are only logged.
        super.onCrash(t, e);
        // optimistic, but better than nothing
        Log.d(getClass(), "App crashed, trying to save project ...");
        Forked.fork(() -> {
            try {
                save(false, CWProject.SafeKind.Crash);
                Log.d(getClass(), "Yeah, could save your project :)");
            } catch (InterruptedException e1) {
                // ignore
            } catch (ExecutionException e1) {
                Log.d(getClass(), "Was not able to save :(", e1);
            }
        });
    }

    @Override
    public void activityOnPause() {
        super.activityOnPause();

        // Saves with preview and the Auto kind on a forked thread, and only when the subclass
        // reports unsaved changes; the pause handler does not wait for it.
        if (needsSave()) {
            Forked.fork(() -> {
                try {
                    save(true, CWProject.SafeKind.Auto);
                } catch (InterruptedException | ExecutionException e) {
                }
            });
        } else {
            Log.d(getClass(), "### Hey, dont need to save the project!");
        }
    }

    protected void setPreviewSize(int width, int height) {
        // Takes effect on the next savePreview; each call replaces the whole vector.
        mPreviewSize = new Vec2i(width, height);
    }

    /**
     * Saves the project if needed. Must run in a worker thread!
     */
    @NotInMain
    protected final boolean saveSafely(boolean withPreview, CWProject.SafeKind kind, boolean silent)
            throws InterruptedException {
        // Returns true only when a save was needed and succeeded; no pending changes or an
        // ExecutionException give false. Feedback is posted to the main thread, and silent
        // suppresses both the toast and the error dialog. InterruptedException passes through to
        // the caller.
        if (needsSave()) {
            try {
                save(withPreview, kind);
                if (!silent) {
                    main.run(() -> Toast.makeText(mContext, R.string.pb_project_saved, Toast.LENGTH_SHORT).show());
                }
                return true;
            } catch (ExecutionException e) {
                if (!silent) {
                    main.run(() -> {
                        DefaultFutureManager.showExceptionDialog(mContext, e.getCause(), null, null, null);
                    });
                }
            }
        }
        return false;
    }

    @NotInMain
    protected final void save(boolean withPreview, CWProject.SafeKind kind)
            throws InterruptedException, ExecutionException {
        // Uses the subclass's current preview engine and the current project.
        save(withPreview, kind, getProductPreviewEngine(), getProject());
    }

    @NotInMain
    protected final void save(boolean withPreview, CWProject.SafeKind kind,
                              IProductPreviewEngine ppe,
                              CWProject pm)
            throws InterruptedException, ExecutionException {

        // The data is stored first, so a preview is rendered only after a successful save.
        Result<None, DSErr> result = doSave(kind);
        if (result.hasErr()) {
            Log.e(getClass(), "Error while saving project", result.getErr().asException());

            // Errors that Interrupt.rethrow does not throw are wrapped in an ExecutionException,
            // which saveSafely turns into an error dialog.
            Interrupt.rethrow(result.getErr().asException());

            throw new ExecutionException(result.getErr().asException());
        }

        // Preview failures do not make save fail; savePreview only logs them and returns false.
        if (withPreview) {
            savePreview(ppe, pm);
        }
    }

    @NotInMain
    protected final boolean savePreview(IProductPreviewEngine ppe, CWProject pm) throws InterruptedException {
        try {
            // The method returns true even when nothing is rendered because shouldSaveNewPreview
            // is false or no engine exists; it returns false only after an exception.
            if (shouldSaveNewPreview() && ppe != null) {
                IBitmap teaser = ((UIController<?>) mController).getGraphicsForEngines()
                        .createBitmap(mPreviewSize.x, mPreviewSize.y);

                // Cleared to fully transparent ARGB so that areas the engine leaves undrawn stay
                // empty.
                teaser.eraseColor(0x00000000);
                ppe.render(((UIController<?>) mController).getGraphicsForEngines().createCanvas(teaser),
                        teaser.getWidth(),
                        teaser.getHeight());

                // The teaser is written under CWProject.EXTRA_IMAGE_TEASER_ID in a transaction
                // with no isolation; an error is thrown and ends in the catch below.
                Result<None, DSErr> result = pm.getData().execute(
                        DataSource.IsolationLevel.None, tx -> pm.saveExtraImage(tx, teaser, CWProject.EXTRA_IMAGE_TEASER_ID));

                if(result.hasErr()) {
                    throw result.getErr().asException();
                }

                // Builds the teaser's id from the extra-image folder and teaser id, scoped to
                // "data" plus the project id, and refreshes that entry in the VFS cache. A failure
                // there is only logged, and true is still returned.
                Id url = Path.create(CWProject.EXTRA_IMAGE_FOLDER_ID, CWProject.EXTRA_IMAGE_TEASER_ID)
                        .toId("data" + pm.getId());

                if(DataSourceCache.updateId(VFS.getCache(), pm.getData(), url).logErr().hasErr()){
                    Log.e(getClass(), "Error while creating preview 2");
                }
            }


            return true;
        } catch (Throwable e) {
            // Interrupts are handed to Interrupt.rethrow before logging; any other throwable is
            // swallowed so a failed preview never breaks a save.
            Interrupt.rethrow(e);
            Log.e(getClass(), "Error while creating preview", e);
        }

        return false;
    }

    protected final void autoSaveIfNeeded() {
        // Example: after a save started at t, a call at t + 200000 ms does nothing and a call at t
        // + 300001 ms saves. The timestamp is taken when the save is forked, not when it ends, so
        // calls within the interval skip even while that save still runs.
        if (mTimeLastAutoSave == 0 || System.currentTimeMillis() - mTimeLastAutoSave > TIME_TO_AUTO_SAVE) {
            Log.d(getClass(), "### auto saving ...");
            Forked.fork(() -> {
                try {
                    // Silent and without preview, so periodic saves never show a toast or dialog.
                    saveSafely(false, CWProject.SafeKind.Auto, true);
                } catch (InterruptedException e) {
                }
            });

            mTimeLastAutoSave = System.currentTimeMillis();
        }
    }

    protected void order(CWProject<PrjDoc> uisp) {
        // tryLock rather than lock: a repeated order call while a check runs is dropped instead of
        // queued.
        if (!mCheckLock.tryLock()) {
            // only run in isolation
            return;
        }

        // The hook runs on the calling thread before the check dialog appears.
        onOrder(uisp);

        WaitingDialog.forProgressRunnable(getContext(), true, getContext().getString(R.string.check_project),
                callback -> {
                    try {
                        // Runs the project check inside the progress dialog, reporting through its
                        // callback; the result is handed to the main thread.
                        List<Issue> issues = uisp.check(callback, null);
                        main.runLater(() -> {
                            // The no-issue path and the issue dialog's ok path both mark the
                            // project ok, track the cart event and continue with onCheckSuccess;
                            // cancel marks it not ok and calls onCheckCancel.
                            if (issues.isEmpty()) {
                                ProjectCheckLog.getInstance().setOk(uisp.getId());
                                logToFireBaseIntoCart(uisp);
                                onCheckSuccess(uisp);
                            } else {
                                // switch context and display issues!
                                ProjectSpecifics.showProjectIssues((UIController<?>) mController, uisp, issues,
                                        this::onIssuesAction,
                                        () -> {
                                            // ok
                                            ProjectCheckLog.getInstance().setOk(uisp.getId());
                                            logToFireBaseIntoCart(uisp);
                                            onCheckSuccess(uisp);
                                        }, () -> {
                                            // cancel
                                            ProjectCheckLog.getInstance().setNotOk(uisp.getId());
                                            onCheckCancel(uisp);
                                        });
                            }
                        });
                    } catch (InterruptedException e) {
                        // interrupt
                    } finally {
                        // Released when the check body finishes, including on interrupt, possibly
                        // before the posted main-thread handling runs.
                        mCheckLock.unlock();
                    }
                });
    }

    protected void logToFireBaseIntoCart(CWProject<PrjDoc> uisp) {
        // Categories are gathered per article id. An exception stops gathering but keeps those
        // found so far, and the cart event is tracked only if any were found.
        List<ArticleCategory> aCs = new ArrayList<>();
        try {
            for (int aId : uisp.getArticleIds()) {
                aCs.addAll(AbsApplicationCewe.getInstance(getContext()).getCeweResources()
                        .getArticleProvider()
                        .getArticleCategories(aId));
            }
        } catch (Exception e) {
            LoggerFactory.getLogger(AbsUIS_Editor.class).info("Could not get Cewe Resources.\n" + e);
        }
        if (!aCs.isEmpty()) {
            CampaignManager.getInstance(getContext()).track().intoCart(aCs);
        }
    }

    protected void checkCachedActions() {
        Map<String, Object> transientStorage = getTransientStorage();
        // Issues stored in transient storage under showIssues are handled once: the key is removed
        // before onIssuesAction runs on the main thread.
        List<Issue> showIssues = (List<Issue>) transientStorage.get("showIssues");

        if (showIssues != null) {
            transientStorage.remove("showIssues");
            main.runNow(() -> onIssuesAction(showIssues));
        }
    }

    /**
     * Editors always save, do not ask, just save :)
     */
    @Override
    protected boolean releasePriorStateChange(Runnable inMainIfSuccess) {
        // Returns true at once; the save and the continuation run later from the waiting dialog's
        // runnable.
        Context context = getContext();

        // Pops the silent flag, saves with preview as a User save, then posts inMainIfSuccess to
        // the main thread. It is posted whether or not saveSafely saved, and skipped only on
        // interrupt.
        Runnable saveAndContinue = () -> {
            try {
                boolean mSilentSaveOnExit = popSilentSaveOnExit();
                saveSafely(true, CWProject.SafeKind.User, mSilentSaveOnExit);
                main.runLater(inMainIfSuccess);
            } catch (InterruptedException e) {
                return;
            }
        };

        WaitingDialog.forRunnable(context, false, null, saveAndContinue);
        // When moving forward, pushes the current project id onto the last-project list so a later
        // loadLastProject can restore it; a missing or unreadable list starts a new one.
        if (mProject != null && ((UIController<?>) mController).isGoingForward()) {
            List<Map<String, String>> lastProjectMap = null;
            try {
                lastProjectMap = (List<Map<String, String>>) loadPropertiesTransient().get();
            } catch (InterruptedException | ExecutionException e) {
                LoggerFactory.getLogger(AbsUIS_Editor.class).warn("lastProjectMap not existing", e);
            }
            if (lastProjectMap == null) {
                lastProjectMap = new ArrayList<>();
            }
            Map<String, String> lastProject = new HashMap<>();
            String projectId = mProject.getId();
            lastProject.put("lastproject", projectId);
            lastProjectMap.add(lastProject);
            savePropertiesTransient(lastProjectMap);
        }

        DSStateChecker.get().clear();
        return true;
    }

    protected boolean shouldSaveNewPreview() {
        // The default always renders a teaser; subclasses may return false to skip it, while
        // savePreview still reports true.
        return true;
    }

    /**
     * Adds the view to the editor as an extra view.
     */
    public void addExtraView(View button) {
        // Registers the view with the state and records it so removeExtraView can undo both.
        addView(button);
        mExtraViews.add(button);
    }

    /**
     * Removes an extra view.
     */
    public void removeExtraView(View button) {
        // Removes the view from the state with false as the second argument and drops it from
        // mExtraViews; for a view never added, the list is unchanged.
        removeView(button, false);
        mExtraViews.remove(button);
    }


    /**
     * Read-and-reset: a second call returns false until setSilentSaveOnExit(true) is called again.
     */
    public boolean popSilentSaveOnExit() {
        boolean silentSaveOnExit = mSilentSaveOnExit;
        mSilentSaveOnExit = false;
        return silentSaveOnExit;
    }

    public boolean setSilentSaveOnExit(boolean silentSaveOnExit) {
        // Returns its argument unchanged.
        mSilentSaveOnExit = silentSaveOnExit;
        return silentSaveOnExit;
    }

    /**
     * Subclasses store the project data for the given kind of save.
     */
    @NotInMain
    protected abstract Result<None, DSErr> doSave(CWProject.SafeKind safeKind) throws InterruptedException;

    protected abstract IProductPreviewEngine getProductPreviewEngine();

    protected abstract CWProject getProjectManager();

    /**
     * Gates the pause save and every saveSafely call, including auto-save and exit saves; onCrash
     * saves regardless.
     */
    protected abstract boolean needsSave();

    /**
     * Called on the main thread after a check with no issues, or after the user accepts the shown
     * issues.
     */
    protected abstract void onCheckSuccess(CWProject<PrjDoc> uisp);

    /**
     * Default does nothing; it is called after the user cancels the issue dialog, with the project
     * already marked not ok.
     */
    protected void onCheckCancel(CWProject<PrjDoc> uisp) {
    }

    /**
     * Also invoked by checkCachedActions with issues taken from transient storage.
     */
    protected abstract void onIssuesAction(List<Issue> issues);

    /**
     * Called before the check starts, and only when the check lock was free.
     */
    protected void onOrder(CWProject<PrjDoc> uisp) {
        // override if needed
    }
}
