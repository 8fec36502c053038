package de.brilaro.android.sourcemanager;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.android.views.ViewSplitter;

import java.util.ArrayList;
import java.util.List;

import std.Err;
import std.Optional;
import std.Result;
import std.annotations.NotInMain;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.Id;

/**
 * A global singleton source manager, which must be initialized before it can be used
 */
public class SourceManager {

    /**
     * The single instance. It is null until init() runs and is never reset afterwards.
     */
    private static ISourceManager sSourceManager;
    private SourceManager() {

    }

    /**
     * Just call this method once at startup, which will instantiate a new SourceManager instance.
     *
     * @return the current, instantiated SourceManager instance
     */
    public static ISourceManager init() {
        // A second init() fails rather than replacing the instance that callers already hold.
        if (sSourceManager != null) {
            throw new IllegalStateException("Source Manager has to be initialized only once!");
        }

        sSourceManager = new ImplSourceManager();
        return sSourceManager;
    }

    /**
     * @return the current instance of the SourceManager or in case of using it before calling init(), a IllegalStateException
     * will be thrown.
     */
    public static ISourceManager get() {
        if (sSourceManager == null) {
            throw new IllegalStateException("Source Manager has not been initialized yet!");
        }
        return sSourceManager;
    }

    /**
     * short for: SourceManager.get().getDataSourcePool()
     *
     * @return the DataSourcePool known by the global SourceManager instance.
     */
    public static DataSourcePool getDSP() {
        return get().getDataSourcePool();
    }

    /**
     * Tries to find the DTO identified by the given id.
     *
     * @param id the requested id
     * @return the DTO, if found, otherwise the same error type as DS.get(...) would return
     */
    @NotInMain
    public static Result<DTO, DSErr> getDTO(Id id) {
        // An id without a structural parent is reported as ResourceNotFound straight away, without
        // asking the pool.
        if (!id.getStructuralParent().isPresent()) {
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound,
                    "not found: " + id.toString()));
        }

        return DS.get(getDSP(), id);
    }

    /**
     * Tries to find the DTO identified by the given id, using the pool if useDTOCache is true, otherwise only the
     * corresponding data source which should return the given id is consulted.
     *
     * @param useDTOCache if true, works like getDTO(id) otherwise only the data source is consulted and its
     *                    return value is returned.
     * @return the DTO, if found, otherwise the same error type as DS.get(...) would return
     */
    @NotInMain
    public static Result<DTO, DSErr> getDTO(Id id, boolean useDTOCache) {

        if (useDTOCache) {
            return getDTO(id);
        } else {
            // This bypasses the pool lookup used by getDTO(id). Only the data source that the pool
            // maps this id to is asked.
            Optional<DataSource> unkownDataSource = getDSP().getDataSource(id);
            if (unkownDataSource.isPresent()) {
                return DS.get(unkownDataSource.get(), id);
            }

            // The message names the data source id, so a caller can tell an unknown source from a
            // missing resource.
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound,
                    "the data source is unkown: '" + id.getDataSourceId() + "'"));
        }
    }

    /**
     * Tries to find the DTO identified by the given Id in the background.
     * If this fails, the app specific error handler is asked to handle the error,
     * and the task is completed with the DTO it finds or with the error it reports.
     *
     * @param id the requested data transfer object id
     * @param settings the app specific error handler settings
     * @return a task which delivers the requested DTO or an error
     */
    public static Task<DTO> ensureDTO(ContextProvider contextP, Id id, ErrHandlerSettings settings) {

        // This task is returned at once. It is completed later, either by the background lookup or
        // by one of the error handler callbacks.
        final Task.SettableTask<DTO> result = Task.SettableTask.create();

        Task.create(Exec.inBackground(), () -> {
            // Runs on a background executor because getDTO is not meant for the main thread.
            Result<DTO, DSErr> tryResult = getDTO(id, settings.isUseDTOCache());
            if (tryResult.isOk()) {
                result.set(Result.ok(tryResult.get()));
            } else {
                // an error occurred, use an ErrorHandler and try again
                get().getErrHandler(contextP, id, tryResult.getErr().asException(), settings)
                        .whenDone(Exec.inLimitedBackground(), (errHandResult) -> {

                            // The handler lookup is expected to succeed here. Its error is
                            // asserted rather than forwarded into the result task.
                            IErrorHandler handler = errHandResult.assertOk().get();
                            // Only onSuccessful and onFailed complete the task, and the handler
                            // decides which one is called.
                            handler.handleError(new IErrorHandler.OnHandleErrorListener() {
                                @Override
                                public void onStart(Id startElementId) {
                                }

                                // No related failures are reported, so the handler deals with this
                                // id alone.
                                @Override
                                public List<Id> getSimilarFails(Id id, Err cause) {
                                    // just return an empty list
                                    return new ArrayList<>();
                                }

                                // No extra buttons are offered in the handler's search dialog.
                                @Override
                                public List<ErrHandlerBuilder.ButtonData> getAdditionalSearchDialogButtons(Id id, Err cause) {
                                    // just return an empty list
                                    return new ArrayList<>();
                                }

                                @Override
                                public void onSuccessful(Id successId, DTO loaded) {
                                    // an error occurred, but we found a DTO
                                    result.set(Result.ok(loaded));
                                }

                                @Override
                                public void onFailed(Id failedId, Err cause) {
                                    // an error occured, we are not able to solve this problem
                                    result.set(AsyncErr.failed(cause));
                                }
                            });

                            return Result.none();
                        });
            }

            return Result.none();
        });

        return result;
    }

    /**
     * Tries to find a DTO for the given Id. If an error occurred, the app specific ErrHandler is used
     * with default settings.
     *
     * @param id the required DTO id
     * @return the found DTO if possible, otherwise an error
     */
    public static Task<DTO> ensureDTO(ContextProvider contextP, Id id) {
        return ensureDTO(contextP, id, new ErrHandlerSettings());
    }

    /**
     * Works like getMostReadablePath but tries to find and prepend the name of the source, the given Id belongs to.
     *
     * @param id the Id to calculate the human readable path of
     * @return the name of the owning source plus the human readable path
     */
    @NotInMain
    public static String guessMostReadableSourceAndPath(Context c, Id id) {
        String mostReadable;

        Optional<ISourceManager.ISource> source = get().guessSourceByDataSourceId(id.getDataSourceId());
        if (source.isPresent()) {
            final ISourceManager.ISource theSource = source.get();
            mostReadable = c.getString(theSource.getResIdName()) + "/";
        } else {
            mostReadable = "";
        }
        // For example, source name "Albums" and path "Camera/IMG.jpg" give
        // "Albums/Camera/IMG.jpg". Without a matching source only the path remains.
        mostReadable += getMostReadablePath(id);

        return mostReadable;
    }

    /**
     * Builds a human readable path by walking up the parents of the given id.
     *
     * @param id the Id to calculate the human readable path of
     * @return the path name
     */
    @NotInMain
    public static String getMostReadablePath(Id id) {
        // Starts the walk up the parents with no path collected yet.
        return getMostReadablePath(null, id);
    }

    /**
     * This methods shows a dialog, anchored to the given view, containing the settings views
     * of the visible sources of the source manager.
     * While a source reports loading, a progressbar is shown instead of the settings.
     *
     * @param c  the context provider
     * @param v1 the anchor view, where the settings dialog is shown
     * @return the shown dialog
     */
    public static Dialog showSettingsDialog(ContextProvider c, View v1) {
        return showSettingsDialog(c, v1, true);
    }

    public static Dialog showSettingsDialog(ContextProvider contextP, View v1, boolean switchViewAnimated) {
        final Context c = contextP.getContext();

        // create the dialog
        LayoutFrame lMain = new LayoutFrame(c);
        // The settings container. lMain swaps between it and a progress bar while a source reports
        // loading.
        LinearLayout llSettings = new LinearLayout(c);
        llSettings.setOrientation(LinearLayout.VERTICAL);
        lMain.switchView(llSettings);

        List<ISourceManager.ISource> sources = SourceManager.get().getSources();
        if (sources.size() < 0) {
            return null;
        }

        // insert splitters between the settings views
        for (int i = 1, m = llSettings.getChildCount() * 2 - 1; i < m; i += 2) {
            ViewSplitter splitter = new ViewSplitter(c, 0xffdfdfdf);
            llSettings.addView(splitter, i);
        }

        Dialog dlgSettings = Dlg.buildContent(c).setContent(lMain)
                .setAnchor(v1).create().show();

        // add the settings view of each visible source
        for (final ISourceManager.ISource source : sources) {

            // Hidden sources contribute no settings view.
            if (!source.isVisible()) {
                continue;
            }

            // get each settingsView one by one and add it to the container
            final View vSettings = source.getSettingsView(contextP,
                    new ISourceManager.SettingsOwner() {
                        @Override
                        public void closeSettings() {
                            // Dismisses the whole dialog, not just this source's view.
                            if (dlgSettings != null) {
                                dlgSettings.dismiss();
                            }
                        }

                        @Override
                        public void enabledLoading(boolean loading) {

                            // A new indeterminate progress bar replaces the settings each time
                            // loading is enabled.
                            ProgressBar progressBar = new ProgressBar(c);
                            progressBar.setIndeterminate(true);
                            lMain.switchView(progressBar, switchViewAnimated);
                        }

                        @Override
                        public boolean isLoadingEnabled() {
                            // Loading counts as active whenever anything other than the settings
                            // container is shown.
                            return lMain.getContentView() != llSettings;
                        }

                        @Override
                        public void disableLoading() {
                            // Brings the settings container back in place of the progress bar.
                            lMain.switchView(llSettings, switchViewAnimated);
                        }
                    });

            if (vSettings != null) {
                llSettings.addView(vSettings);
            }
        }

        // This is thrown after the dialog has already been shown, when no visible source supplied
        // a settings view.
        if (llSettings.getChildCount() < 1) {
            throw new IllegalStateException("There are no Settings!");
        }

        return dlgSettings;
    }

    @NotInMain
    private static String getMostReadablePath(String curPath, Id id) {
        // Each call handles one element and then recurses to its parent, prepending readable names
        // along the way.
        final Result<DTO, DSErr> nameResult = SM.getDTO(id);
        String foundName = null;

        if (nameResult.isOk()) {
            final String name = DS.getReadableName(nameResult.get());
            if (name != null && name.length() > 0) {
                if (curPath == null) {
                    foundName = name;
                } else {
                    // For example, name "a" with curPath "b" gives "a/b", and the next parent
                    // "root" then gives "root/a/b".
                    foundName = name + "/" + curPath;
                }
            } else {
                // An empty or missing name leaves the path unchanged, but the walk still continues
                // to the parent.
                foundName = curPath;
            }
        } else {
            // no dto was found for id, we can't add anything to the path
            return curPath;
        }

        final Result<Id, DSErr> resParentId = nameResult.get().get(DTParentId.class);
        // Without a parent id the walk ends at this element.
        if (!resParentId.isOk()) {
            return foundName;
        }

        return getMostReadablePath(foundName, resParentId.get());
    }
}
