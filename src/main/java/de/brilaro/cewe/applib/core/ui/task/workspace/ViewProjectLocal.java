/*
 * A list tile view for a locally stored project that loads its teaser image in the background and
 * builds a popup menu of project actions. The actions are rename, restore, clone, optional upload,
 * delete, export and an optional file-system check. The public and package-level static helpers
 * (upload, rename, snapshot listing, restore, export) take every dependency as a parameter, so
 * they can run without a view instance; the private instance wrappers pass in this view's context,
 * services, model and primary project id. Export chains several tasks in order: a background scan
 * for online sources, a main-thread choice dialog, an optional background step that brings those
 * sources online, then the export itself on the main thread.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.brilaro.wiz.connector.datasource.WIZDataSource;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.ViewProgressTaskList;
import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.android.sourcemanager.DefaultSourceNameProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.analytics.actions.ProjectAction;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.service.projects.UtilServiceProjects;
import de.brilaro.cewe.applib.core.sources.Common;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.ProjectType;
import de.brilaro.cewe.applib.core.ui.task.developercfg.DialogProjectFSCHK;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.lang.Pair;
import de.brilaro.dsError.UtilDSError;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.LoggerFactory;

import std.Err;
import std.Features;
import std.Function;
import std.Lang;
import std.None;
import std.Optional;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DynamicDataSource;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.DTSnapshot;
import std.datasource.abstractions.dao.Snapshot;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryTransactionTags;

public class ViewProjectLocal extends ViewProject {

    /**
     * Starts as an unset settable task so that the first interrupt() in loadTeaserImage has a task
     * to act on; each later load replaces it while holding this view's lock.
     */
    Task<Bitmap> mLoadTeaserImage = Task.SettableTask.create();

    public ViewProjectLocal(final Context context,
                            AbsAnalyticsCewe analytics,
                            ServiceProjects serviceProjects,
                            AdapterPageWorkspace.MobileWarningInfoProvider uploadWarningProvider,
                            ProjectsDataSet dataSet) {
        super(context, analytics, serviceProjects, uploadWarningProvider, dataSet);
    }

    @Override
    protected void populateView() {
        super.populateView();
        // Each populate starts a new teaser load for the current project id, and loadTeaserImage
        // interrupts any earlier load before starting it.
        loadTeaserImage(getProjectId());
    }

    @Override
    protected void populateView(final String searchText) {
        // The search-text variant reloads the teaser in the same way as the plain populate.
        super.populateView(searchText);
        loadTeaserImage(getProjectId());
    }

    /**
     * A local project serves as its own primary id, and every menu action below uses this id.
     */
    @Override
    protected String getPrimaryProjectId() {
        return getProjectId();
    }

    @Override
    protected void onOpenMenu(PopupMenu menu) {
        super.onOpenMenu(menu);


        // add rename action
        if (getProjectType() != ProjectType.POSTCARD) {
            menu.getMenu().add(R.string.pm_action_rename).setOnMenuItemClickListener(item -> {
                onRename();
                return true;
            });
        }

        // restore
        final List<Snapshot> snapshots = getSnapshots();
        MenuItem restore = menu.getMenu().add(R.string.pm_action_restore).setOnMenuItemClickListener(item -> {
            onRestore(snapshots);
            return true;
        });

        // With zero or one matching snapshot the restore entry stays visible but disabled; from
        // two snapshots on it can be chosen.
        if (snapshots.size() < 2) {
            restore.setEnabled(false);
        } else {
            restore.setEnabled(true);
        }

        menu.getMenu().add(R.string.pm_action_cloneproject).setOnMenuItemClickListener(item -> {

            getAnalytics().eventProject(ProjectAction.COPY);

            ProjectType projectType = getProjectType();

            // A postcard is cloned with no name argument; every other type, including a null type,
            // passes the localized copy prefix string.
            if (projectType != null && projectType.equals(ProjectType.POSTCARD)) {
                getServiceProjects().clone(getPrimaryProjectId(), Optional.none());
            } else {
                getServiceProjects().clone(getPrimaryProjectId(), Optional.some(getContext().getString(R.string.pm_copy_of)));
            }
            return true;
        });

        // The upload entry is added only when the source manager reports a source with this id.
        if(SM.get().getSourceBySourceId("SourceCWCloud").isPresent()){
            menu.getMenu().add(R.string.online_projects_upload).setOnMenuItemClickListener(item -> {

                // The export flag, the resource factory and the cache directory are read at click
                // time, and no completion callback is passed.
                boolean realExport = UIController.getInstance(getContext()).getCEWE().getModule(CWMConfiguration.class).getPhotoworldConfiguration().isPPM2MCFExportEnabled();
                CWResourcesFactory factory = UIController.getInstance(getContext()).getCEWE().getModule(CWMResources.class).getFactory();
                File tmp = getContext().getCacheDir();
                onUpload(getContext(), getPrimaryProjectId(), getMobileWarnerInfoProvider(), getServiceProjects(), getAnalytics(), null, factory, tmp, realExport);
                return true;
            });
        }
        menu.getMenu().add(R.string.editor_contextmenu_delete).setOnMenuItemClickListener(item -> {
            onDelete(false);
            return true;
        });


        menu.getMenu().add(R.string.pm_action_export).setOnMenuItemClickListener(item -> {
            onExport();
            return true;
        });

        if (Features.isActive(AbsApplicationCewe.FeaturesCEWE.ShowProjectFSCHK)) {
            menu.getMenu().add(R.string.pm_project_fs_check).setOnMenuItemClickListener(item -> {
                // The project data source is loaded just to read its folder and is destroyed
                // before the dialog opens; a load error is logged and no dialog is shown. The cast
                // requires the workspace to return a WIZDataSource.
                getServiceProjects().getWorkspace().loadProjectDataSource(getPrimaryProjectId()).logErr().ifOk(dataSource -> {

                    File folder = ((WIZDataSource) dataSource).getWiz().getFolder();
                    ((WIZDataSource) dataSource).destroy();

                    DialogProjectFSCHK.show(getContext(), folder);
                    return Result.none();
                });
                return true;
            });
        }

    }


    /**
     * Pushes the project to the online workspace. On a mobile connection, and when the provider
     * says the warning is due, a non-cancelable confirmation comes first. Confirming clears the
     * provider's flag, so later uploads skip the dialog, then pushes and runs the callback. Cancel
     * only dismisses, so there is no push and no callback. Without a mobile connection, or once
     * the warning is off, the push and the callback happen at once.
     */
    static void onUpload(Context context, final String projectId, AdapterPageWorkspace.MobileWarningInfoProvider uploadWarningProvider, final ServiceProjects serviceProjects, AbsAnalyticsCewe analyticsCewe, final Runnable callback, CWResourcesFactory factory, File tmpDir, boolean realExport) {
        if (UtilsAndroid.isConnectedMobile(context) && uploadWarningProvider.warnerNeedsToBeShown()) {
            String message = context.getString(R.string.dlg_use_mobile_data_connection);

            Dlg.buildMessage(context).setTitle(R.string.message_title_hint)
                    .setMessage(message)
                    .addButton(R.string.dialog_result_btn, (Dialog dialog) -> {
                        dialog.dismiss();
                        uploadWarningProvider.setWarnerNeedsToBeShown(false);

                        UtilServiceProjects.push(projectId, context, analyticsCewe, factory, tmpDir, realExport, null);

                        if (callback != null) {
                            callback.run();
                        }
                    })
                    .addButtonCancel(dialog -> dialog.dismiss())
                    .setCancelable(false)
                    .create().show();

        } else {
            UtilServiceProjects.push(projectId, context, analyticsCewe, factory, tmpDir, realExport, null);

            if (callback != null) {
                callback.run();
            }
        }
    }


    /**
     * Replaces any running teaser load with a new background load and applies the result to the
     * preview on the main thread.
     */
    private void loadTeaserImage(String projectId) {
        // cancel a pending load before starting a new one
        synchronized (this) {
            // Interrupts the previous load first, so that a slow earlier load for a recycled view
            // does not keep running alongside the new one.
            mLoadTeaserImage.interrupt();
            // The missing-image resource is read here on the calling thread, before the background
            // work starts.
            final int imageMissingRes = getImageMissingRes();

            // The preview loader sets this flag from the background thread, and the main-thread
            // callback reads it to choose the scale type, so it must be thread-safe.
            AtomicBoolean fitInside = new AtomicBoolean();
            // Runs on the limited background executor; an InterruptedException from the loader
            // becomes an AsyncErr of type Interrupted instead of escaping the task.
            mLoadTeaserImage = Task.create(Exec.inLimitedBackground(),
                    () -> {
                        try {
                            return Result.ok(
                                    ViewProjectDetails.loadProjectPreviewOrError(getContext(),
                                            getModelDTO(),
                                            getServiceProjects(), mImagePreviewSize,
                                            mImagePreviewSize, imageMissingRes, fitInside));
                        } catch (InterruptedException e) {
                            return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted, e));
                        }
                    });
            // On success the scale type is set from fitInside before the bitmap is applied. Any
            // error, interruption included, clears the preview image.
            mLoadTeaserImage.whenDone(Exec.inMain(), bitmapErrResult -> {
                if (bitmapErrResult.isOk()) {
                    if (fitInside.get()) {
                        getImagePreview().setScaleTypeFitInside();
                    } else {
                        getImagePreview().setScaleTypeNone();
                    }
                    getImagePreview().setImage(bitmapErrResult.get());
                } else {
                    getImagePreview().setImage((Bitmap) null);
                }
                return bitmapErrResult;
            });
        }
    }

    private void onRename() {
        onRename(getContext(), getModel().getDTO(), getPrimaryProjectId(), getServiceProjects(), null);
    }

    /**
     * Shows a rename dialog with an edit field filled with the project's current display name, or
     * empty when it has none. The rename is sent to the project service.
     */
    public static void onRename(Context context, DTO dto, final String projectId, ServiceProjects serviceProjects, final Runnable callback) {

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView editMessage = new TextView(context);
        editMessage.setText(R.string.dlg_rename_project_message);

        final EditText editName = new EditText(context);
        editName.setText(dto.get(DTDisplayName.class, ""));

        layout.addView(editMessage);
        layout.addView(editName);

        int padding = UIProperties.GetPadding();
        layout.setPadding(padding, padding, padding, padding);

        Dlg.buildContent(context)
                .setContent(layout)
                .setTitle(R.string.dlg_rename_project)
                .addButtonCancel(Dialog::dismiss)
                .addButton(TextRes.from(R.string.dlg_rename_project_btn), (de.brilaro.android.core.ui.dialogs.OnClickListener) dialog -> {
                    String newName = editName.getText().toString();

                    // A name that is empty after trimming is only logged and not applied. A valid
                    // name is passed untrimmed, so " Trip " keeps its spaces. In both cases the
                    // dialog closes and the callback runs.
                    if (!newName.trim().isEmpty()) {
                        serviceProjects.rename(projectId,
                                newName);
                    } else {
                        LoggerFactory.getLogger(ViewProjectLocal.class).info("rename ignored, because the new name is empty");
                    }


                    dialog.dismiss();

                    if (callback != null) {
                        callback.run();
                    }
                })
                .setCancelable(true)
                .create().show();

    }


    private List<Snapshot> getSnapshots() {
        return getSnapshots(getContext(), getServiceProjects(), getPrimaryProjectId());
    }

    /**
     * Returns the restorable snapshots of a project. It lists every transaction-tag entry of the
     * project data source, parses each snapshot message as JSON, and keeps entries by their type
     * and recorded device id. If the data source fails to load, the error is logged and an empty
     * list is returned.
     */
    public static List<Snapshot> getSnapshots(Context context, ServiceProjects serviceProjects, String projectId) {
        List<Snapshot> snapshotsToRestore = new ArrayList<>();

        Result<DataSource, DSErr> ds = serviceProjects.getWorkspace().loadProjectDataSource(projectId).logErr();
        // The secure Android id identifies this device; it is compared with the deviceId stored in
        // each snapshot message.
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (ds.isOk()) {
            DataSource projectDS = ds.get();
            // Lists all transaction tags with a full projection; if listing fails, the error is
            // logged and the loop is skipped, but the data source is still destroyed.
            Result<List<DTO>, DSErr> snapshots = DS.list(projectDS, Queries.getMaster(QueryTransactionTags.class).create(DSQuery.ProjectionBuilder.all())).logErr();
            if (snapshots.isOk()) {
                for (DTO snapshotAsDto : snapshots.get()) {
                    Result<Snapshot, DSErr> optionalSnapshot = snapshotAsDto.get(DTSnapshot.class).assertOk();
                    Snapshot snapshot = optionalSnapshot.get();

                    // The snapshot message is expected to be JSON. A missing "type" gives "", and
                    // a missing "desc" object leaves the device id "", which never equals a real
                    // device id.
                    JSONObject json = new JSONObject(snapshot.getMessage());

                    String type = json.optString("type", "");
                    JSONObject desc = json.optJSONObject("desc");

                    String deviceIdFromMessage = "";

                    if (desc != null) {
                        deviceIdFromMessage = desc.optString("deviceId", "");
                    }

                    // Local save and workspace snapshots are kept only when recorded on this
                    // device; for example, type CWPPSaveNormal from another device is dropped.
                    // RemoteMerge snapshots are kept from any device, and all other types are
                    // dropped. Matching uses contains, so a type string that only embeds one of
                    // these names also matches.
                    if (type.contains("CWPPSaveNormal")
                            || type.contains("CWPPSaveCrash")
                            || type.contains("CWWorkspace")) {
                        if (deviceIdFromMessage.equals(deviceId)) {
                            snapshotsToRestore.add(snapshot);
                        }
                    } else if (type.contains("RemoteMerge")) {
                        snapshotsToRestore.add(snapshot);
                    }

                }
            }
            // The loaded project data source is destroyed once the snapshots have been read out of
            // it.
            Lang.destroy(projectDS);
        }

        return snapshotsToRestore;
    }

    private void onRestore(List<Snapshot> snapshotsToRestore) {
        onRestore(getContext(), getServiceProjects(), getModel().getDTO(), getPrimaryProjectId(), snapshotsToRestore, mSdf, getAnalytics(), null);
    }

    /**
     * Shows a single-choice list of snapshot timestamps, formatted with the given date format,
     * with the snapshot whose id equals the project's current revision already checked. Confirming
     * records a restore event, restores the chosen snapshot through the project service and runs
     * the callback.
     */
    public static void onRestore(Context context, final ServiceProjects serviceProjects, DTO dto, final String primaryProjectId, final List<Snapshot> snapshotsToRestore, final SimpleDateFormat sdf, final AbsAnalyticsCewe absAnalyticsCewe, final Runnable onRestore) {

        // A project with no revision gives "", so no snapshot id matches and nothing is
        // preselected.
        final String currentRevision = dto.get(DTRevision.class, "");

        List<String> items = new ArrayList<>();
        for (Snapshot s : snapshotsToRestore) {
            items.add(formatTimestamp(sdf, new Date(s.getTimestamp())));
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, android.R.id.text1, items);

        // Stays -1 when no snapshot id equals the current revision.
        int selectedItem = -1;
        for (int i = 0; i < snapshotsToRestore.size(); i++) {
            if (snapshotsToRestore.get(i).getId().equals(currentRevision)) {
                selectedItem = i;
                break;
            }
        }

        ListView listView = new ListView(context);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        final android.app.Dialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.pm_action_restore)
                .setView(listView)
                .setPositiveButton(R.string.pm_action_restore, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With nothing checked, no event is recorded and nothing is restored.
                        if (listView.getCheckedItemPosition() == -1)
                            return;

                        dialog.dismiss();

                        // The checked position indexes snapshotsToRestore directly, because the
                        // adapter labels were built from that list in the same order.
                        Snapshot snapshot = snapshotsToRestore.get(listView.getCheckedItemPosition());

                        absAnalyticsCewe.eventProject(ProjectAction.RESTORE);
                        serviceProjects.restore(primaryProjectId, snapshot);

                        if (onRestore != null) {
                            onRestore.run();
                        }


                    }
                }).create();
        listView.setAdapter(adapter);

        // The selection is applied after the adapter is set, so it refers to a loaded item.
        if (selectedItem != -1) {
            listView.setSelection(selectedItem);
            listView.setItemChecked(selectedItem, true);
        }

        dialog.show();

    }


    private void onExport() {
        onExport(getContext(), getModel().getDTO(), getPrimaryProjectId(), getAnalytics(), getServiceProjects(), null);
    }

    /**
     * Asks for a target folder and file name, then exports the project into that file. If the
     * project refers to online sources, the user chooses whether they are brought online first. A
     * failure or cancel along the chain deletes the placeholder file.
     */
    public static void onExport(final Context context, DTO dto, final String projectId, final AbsAnalyticsCewe absAnalyticsCewe, final ServiceProjects serviceProjects, final Runnable callback) {
        final ViewExportProject exportProject = new ViewExportProject(context, dto);

        Dlg.buildContent(context)
                .disableScrollView()
                .setContent(exportProject, Gravity.FILL)
                .setSizeSpec(DialogBuilderContent.SizeSpecDlg.weightWidth(UIProperties.pt(.6f, .7f, .9f)))
                .setTitle(TextRes.from(R.string.pm_action_export))
                .addButtonCancel(Dialog::dismiss)
                .addButton(TextRes.from(R.string.view_dirchooser_select), (de.brilaro.android.core.ui.dialogs.OnClickListener) dialog -> {
                    // If the path does not validate, nothing happens and the chooser stays open.
                    if (exportProject.validatePath()) {

                        final String filename = exportProject.getFileName().trim();

                        final File exported;
                        // Appends the extension unless it is already there: "album" becomes
                        // "album.cwx" and "album.cwx" is kept. The check is case-sensitive, so
                        // "album.CWX" becomes "album.CWX.cwx".
                        if (!filename.endsWith(".cwx")) {
                            exported = new File(exportProject.getCurrentPath(), filename + ".cwx");
                        } else {
                            exported = new File(exportProject.getCurrentPath(), filename);
                        }

                        absAnalyticsCewe.eventProject(ProjectAction.EXPORT);
                        try {
                            // Creates an empty placeholder file before the export runs; a failure
                            // here is only logged and the flow goes on.
                            exported.createNewFile();
                        } catch (IOException e) {
                            LoggerFactory.getLogger(ViewProjectLocal.class).warn("failed to allocate empty dummy file: ", e);
                        }

                        // notify the media scanner about the new file
                        notifyFile(context, exported);
                        dialog.dismiss();

                        // Scans the project for online sources in the background; any scan error
                        // is turned into a failed AsyncErr.
                        final Task<Collection<String>> findSourceTask = Task.create(Exec.inLimitedBackground(),
                                () -> Common.scanProjectForOnlineSources(serviceProjects.getWorkspace(), projectId).ifErr(
                                        AsyncErr::failed));

                        // The progress dialog cannot be canceled, so the scan always runs to
                        // completion.
                        Dlg.showTask(context, Optional.none(), ViewProgressTaskList.TaskType.NOT_CANCELABLE, findSourceTask);

                        // Carries the source ids and a flag to the later steps. true means export
                        // without bringing sources online; false means bring them online first.
                        final Task.SettableTask<Pair<Collection<String>, Boolean>> isLocalizedTaskTask = Task.SettableTask.create();

                        findSourceTask.whenDone(Exec.inMain(), (Function<Result<None, ? extends Err<?>>, Result<Collection<String>, AsyncErr>>) onlineSources -> {

                            // A scan error is forwarded into the settable task, so the final step
                            // deletes the placeholder and reports it.
                            if (onlineSources.hasErr()) {
                                isLocalizedTaskTask.set(Result.err(onlineSources.getErr()));
                                return Result.err(onlineSources.getErr());
                            } else if (onlineSources.get().isEmpty()) {
                                isLocalizedTaskTask.set(Result.ok(new Pair<>(onlineSources.get(), true)));
                                return Result.none();
                            }

                            // Builds a comma-separated list of display names for the message, for
                            // example "A, B".
                            String sourceNames = "";

                            for (String sourceId : onlineSources.get()) {
                                Optional<ISourceManager.ISource> sourceOptional = SM.get().guessSourceByDataSourceId(sourceId);
                                // An id that maps to no known source has no name, so the id
                                // itself is shown.
                                String name = sourceOptional.isPresent() ? context.getString(sourceOptional.asNullable().getResIdName()) : sourceId;

                                // The name for this one source id is shown in upper case.
                                if (sourceId.equals("cwcloud")) {
                                    name = name.toUpperCase();
                                }

                                if (sourceNames.isEmpty()) {
                                    sourceNames = name;
                                } else {
                                    sourceNames += ", " + name;
                                }
                            }

                            String msg = context.getResources().getString(R.string.export_project_include_external_sources, sourceNames);

                            Dlg.buildMessage(context).setMessage(msg)
                                    .addButton(R.string.cmp_advertisement_button_no, new de.brilaro.android.core.ui.dialogs.OnClickListener() {
                                        @Override
                                        public void onClick(Dialog dialog) {
                                            // Declining sets the flag to true, so the export runs
                                            // without bringing the sources online.
                                            isLocalizedTaskTask.set(Result.ok(new Pair<>(onlineSources.get(), true)));
                                            dialog.dismiss();
                                        }
                                    })
                                    .addButton(R.string.online_projects_download, new de.brilaro.android.core.ui.dialogs.OnClickListener() {
                                        @Override
                                        public void onClick(Dialog dialog) {
                                            // The download button sets the flag to false, so the
                                            // background step brings the sources online before the
                                            // export.
                                            isLocalizedTaskTask.set(Result.ok(new Pair<>(onlineSources.get(), false)));
                                            dialog.dismiss();
                                        }
                                    })
                                    .setCancelable(true).setOnDismissListener(new Dialog.ListenerOnDismiss() {
                                        @Override
                                        public void onDismiss(Dialog dialog, boolean canceled) {
                                            // Canceling the dialog ends the chain with an
                                            // Interrupted error; the final step then deletes the
                                            // placeholder without showing an error.
                                            if (canceled)
                                                isLocalizedTaskTask.set(Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted)));
                                        }
                                    }).create().show();
                            return Result.none();
                        });

                        // Runs on a background thread because bringing sources online may block.
                        // Errors and true flags pass through unchanged.
                        isLocalizedTaskTask.whenDone(Exec.inBackground(), (Function<Result<Pair<Collection<String>, Boolean>, ? extends Err<?>>, Result<Pair<Collection<String>, Boolean>, AsyncErr>>) booleanErrResult -> {

                            if (booleanErrResult.hasErr()) {
                                return booleanErrResult;
                            }

                            if (booleanErrResult.get().getSecond())
                                return booleanErrResult;

                            // A failure to bring the sources online becomes a failed AsyncErr, so
                            // the export does not run.
                            Result<None, Err> bringRes = Common.bringSourcesOnline(context, booleanErrResult.get().getFirst());
                            if (bringRes.isOk())
                                return booleanErrResult;

                            return AsyncErr.failed(bringRes.getErr());

                        }).whenDone(Exec.inMain(), (Function<Result<None, ? extends Err<?>>, Result<Pair<Collection<String>, Boolean>, AsyncErr>>) booleanErrResult -> {

                            // Any error deletes the placeholder file, and only errors that are not
                            // interruptions are shown to the user.
                            if (booleanErrResult.hasErr()) {
                                exported.delete();
                                if (!UtilDSError.isInterrupt(booleanErrResult.getErr()))
                                    Dlg.fixShowError(context, booleanErrResult.getErr(), Optional.some(new DefaultSourceNameProvider()));

                                return Result.err(booleanErrResult.getErr());
                            }

                            // The flag is passed on to the export, which states whether the
                            // sources were left as they are.
                            serviceProjects.export(projectId, exported, booleanErrResult.get().getSecond());

                            if (callback != null) {
                                callback.run();
                            }
                            return Result.none();
                        });

                    }
                })
                .setCancelable(true)
                .create().show();
    }

    private void notifyFile(File file) {
        notifyFile(getContext(), file);
    }

    /**
     * Broadcasts a media-scanner request with the file's Uri so the new file is indexed.
     */
    protected static void notifyFile(Context context, File file) {
        Intent i = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);

        i.setData(Uri.fromFile(file));
        context.sendBroadcast(i);
    }

    /**
     * This and the next three lifecycle overrides only delegate to the superclass.
     */
    @Override
    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();
    }

    @Override
    public void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Supplies a project data source on demand under the given data source id and destroys it when
     * it is returned.
     */
    static class DeferringDataSourceAllocator implements DynamicDataSource.DynamicDataSourceAllocator {
        String dsId;
        String prjId;
        ServiceProjects serviceProjects;


        DeferringDataSourceAllocator(String dsId, String prjId, ServiceProjects serviceProjects) {
            this.dsId = dsId;
            this.prjId = prjId;
            this.serviceProjects = serviceProjects;
        }

        @Override
        public String getProvidable() {
            return dsId;
        }

        @Override
        public Result<DataSource, DSErr> provideSource() {
            // Each call loads a fresh project data source from the workspace; a load error is
            // returned to the caller unchanged.
            return serviceProjects.getWorkspace().loadProjectDataSource(prjId);
        }

        @Override
        public void returnSource(DataSource source) {

            // Destroys the returned source, which ends the lifetime of the data source loaded by
            // provideSource.
            Lang.destroy(source);
        }
    }
}
