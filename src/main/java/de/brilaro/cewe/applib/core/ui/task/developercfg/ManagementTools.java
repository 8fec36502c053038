/*
 * Developer tools driven by a UIController: backing up and restoring the project folder as a zip
 * beside it, zipping project folders without photo and video files before submitting a crash
 * report, emptying the cart, clearing the workspace, running environment and service checks, and
 * showing campaign data. The zip and unzip work is built as a ListenableProgressFuture from
 * GCD.submit, and the instance methods hand that future to a progress or waiting dialog that
 * follows its progress. The backup zip and the crash-report zips are placed in the parent of
 * getProjectDir(), so an archive of the project folder is never written inside the folder it
 * packs.
 */
package de.brilaro.cewe.applib.core.ui.task.developercfg;

import androidx.appcompat.app.AppCompatActivity;

import com.brilaro.wdg.IGraphics;

import de.brilaro.android.core.app2.service.ServiceAndroidCrashUI;
import de.brilaro.android.core.marketing.CampaignTracker;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWCCustomization;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.info.checkconstraints.checkenvironment.EnvironmentCheck;
import de.brilaro.cewe.applib.core.ui.task.info.checkconstraints.checkservices.ServicesCheck;
import de.brilaro.cewe.applib.core.utils.DebounceLock;
import de.brilaro.cewe.xtci.CREF;
import de.brilaro.core.concurrent.FutureProgressCallback;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListenableFutureTask;
import de.brilaro.core.concurrent.ListenableProgressFuture;
import de.brilaro.core.concurrent.ProgressCallable;
import de.brilaro.core.io.UtilFile;
import de.brilaro.core.io.files.Filesystem;
import de.brilaro.core.lang.ComposedProgress;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.shoppingcart.CartManager;
import de.brilaro.shoppingcart.Order;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.slf4j.LoggerFactory;

import std.None;
import std.datasource.DSErr;
import std.services.Services;

public class ManagementTools {
    /**
     * The zip names in prepareProjectDirsZipForCrashReport are written as literals made of this
     * prefix plus 0 or 1 and .zip, so a change here must be mirrored there.
     */
    public static final String PROJECT_DIR_ZIP_FOR_CRASH_NAME = "cewe_crash_log_projects";
    private static final String BACKUP_NAME = "my_cewe_projects.zip";
    private UIController mController;
    /**
     * One lock per instance, shared by every sendCrashReport call, so repeated triggers inside the
     * debounce window are collapsed by the lock.
     */
    private DebounceLock mDebounceLock = new DebounceLock();


    public ManagementTools(UIController controller) {
        mController = controller;
    }

    /**
     * Zips the whole project folder into the backup file beside it. If that file already exists,
     * the user must confirm before it is deleted and rewritten; declining only closes the dialog,
     * so the existing backup stays untouched. Without an existing file the zip starts at once.
     */
    public void backupMyCeweProjects() {
        final File projectDir = getProjectDir();


        final File targetZip = new File(projectDir.getParentFile(), BACKUP_NAME);
        if (targetZip.exists()) {
            DialogBuilderFactory.showYesNoDialog(mController.getContext(), TextRes.from("Warning"), TextRes.from(
                    "The file " + targetZip + " exists already. You want to overwrite it?"),
                    new OnClickListener() {
                        @Override
                        public void onClick(Dialog dialog) {
                            dialog.dismiss();
                            // The old archive is removed before zipFolder is called, so the new
                            // zip is written to a fresh file.
                            targetZip.delete();
                            DialogBuilderFactory.showProgressDialog(mController.getContext(), TextRes.from("Backup"),
                                    TextRes.from("Zip to " + targetZip), zipFolder(projectDir, targetZip));

                        }
                    }, new OnClickListener() {
                        @Override
                        public void onClick(Dialog dialog) {
                            dialog.dismiss();
                        }
                    });
        } else {
            DialogBuilderFactory.showProgressDialog(mController.getContext(), TextRes.from("Backup"), TextRes.from(
                    "Zip to " + targetZip), zipFolder(projectDir, targetZip));
        }
    }

    /**
     * Calls prepareProjectDirsZipForCrashReport(null), see method for further information.
     */
    public void prepareProjectDirsZipForCrashReport(){
        prepareProjectDirsZipForCrashReport(null);
    }

    /**
     * This method is suited to be put as a button callback to manually zip the project folders.
     * The zipping process will be done in background based on {@link de.brilaro.core.concurrent.GCD}.
     * <p>
     * With a given id the folder {@link #getProjectDir()}>"wiz" with the id subfolder gets zipped.
     * In addition the old path gets zipped if it exists, meaning the sibling "My CEWE Projects">"wiz"
     * with the id subfolder. Without an id the whole folders are used. Photo and video files are
     * left out.
     * <p>
     * The zips are located next to {@link #getProjectDir()}:
     * <ul>
     * <li><em>cewe_crash_log_projects0.zip = the new project folder.</em></li>
     * <li><em>cewe_crash_log_projects1.zip = the old project folder.</em></li>
     * </ul>
     * After everything has been finished, if no errors occur, method {@link #sendCrashReport()} will
     * be triggered.
     * <p>
     * Progress status is indicated within a {@link WaitingDialog}.
     *
     * @param projectID ID of the project where the crash appeared, may be null or empty.
     */
    public void prepareProjectDirsZipForCrashReport(final String projectID) {
    	LoggerFactory.getLogger(ManagementTools.class).info("===========================================");
    	LoggerFactory.getLogger(ManagementTools.class).info("PROJECT_ID: " + projectID);
        final File projectDirNew;
        final File projectDirOld;
        // A non-empty id narrows both zips to that project's wiz subfolder, while null or empty
        // uses the whole folders. For example, id abc gives <projectDir>/wiz/abc and wiz/abc
        // inside the sibling folder.
        if (projectID != null && !projectID.isEmpty()) {
            projectDirNew = new File(getProjectDir(), "wiz/" + projectID);
            projectDirOld = new File(new File(getProjectDir().getParentFile(), "My CEWE Projects"), "wiz/" + projectID);
        } else {
            projectDirNew = getProjectDir();
            projectDirOld = new File(getProjectDir().getParentFile(), "My CEWE Projects");
        }

        
        LoggerFactory.getLogger(ManagementTools.class).info("===========================================");
        LoggerFactory.getLogger(ManagementTools.class).info("New File Dir existing?: " + projectDirNew.exists());
        LoggerFactory.getLogger(ManagementTools.class).info("Old File Dir existing?: " + projectDirOld.exists());
        LoggerFactory.getLogger(ManagementTools.class).info("New File path: " + projectDirNew.getAbsolutePath());
        LoggerFactory.getLogger(ManagementTools.class).info("Old File path: " + projectDirOld.getAbsolutePath());

        // The body receives the waiting dialog's progress callback. Each zip future is awaited
        // with get(), so the two zips run one after the other and sendCrashReport is reached only
        // when neither throws.
        WaitingDialog.forProgressRunnable(mController.getContext(), false, null, callback -> {
			try {
				ListenableProgressFuture<Float, Void> future = prepareProjectDirZipForCrashReport(projectDirNew, "cewe_crash_log_projects0.zip");
				((ListenableFutureTask<Float, Void>) future).addCallbackProgress(delegate(projectDirOld.exists() ? ComposedProgress.interval(callback, 0, 0.5f) : ComposedProgress.interval(callback, 0, 1f)));
				future.get();
				
				// Existence is checked again here instead of reusing the earlier result. If the
				// folder is gone by now, the dialog's progress stops at 0.5.
				if (projectDirOld.exists()) {
					future = prepareProjectDirZipForCrashReport(projectDirOld, "cewe_crash_log_projects1.zip");
					((ListenableFutureTask<Float, Void>) future).addCallbackProgress(delegate(ComposedProgress.interval(callback, 0.5f, 1f)));
					future.get();
				}
				
				// Any failure skips this call and lands in the catch blocks below, which only log,
				// so no report is sent and the user sees no error.
				sendCrashReport();
				
			} catch (InterruptedException e) {
		        LoggerFactory.getLogger(ManagementTools.class).info("====================");
		        LoggerFactory.getLogger(ManagementTools.class).info("InterruptedException");
		        LoggerFactory.getLogger(ManagementTools.class).info("====================");
			} catch (Exception e) {
		        LoggerFactory.getLogger(ManagementTools.class).info("====================");
		        LoggerFactory.getLogger(ManagementTools.class).info("Other exceptions", e);
		        LoggerFactory.getLogger(ManagementTools.class).info("====================");
			}
		});
    }

    /**
     * Adapts a plain progress callback to the future listener interface. Only progress updates are
     * forwarded; success and failure are ignored here because the caller learns the outcome from
     * get().
     */
    protected static FutureProgressCallback<Float, Object> delegate(final ProgressCallback<Float> progressCallback) {
        return new FutureProgressCallback<Float, Object>() {

            @Override
            public void onSuccess(Object o) {
            }

            @Override
            public void onFailure(Throwable exception) {
            }

            @Override
            public void onProgressUpdate(Float progress) {
                progressCallback.notifyProgress(progress);
            }
        };
    }

    /**
     * Submits a crash report with ticket through {@link ServiceAndroidCrashUI}, debounced by 500 ms.
     * <p>
     * Called by {@link #prepareProjectDirsZipForCrashReport(String)}. You can use this method for
     * example by a button click in order to manually send a possible crash report.
     */
    public void sendCrashReport() {


		mDebounceLock.tryDebounced(500, new Runnable() {
			@Override
			public void run() {
				LoggerFactory.getLogger(ManagementTools.class).info("===========================");
				LoggerFactory.getLogger(ManagementTools.class).info("Sending damaged project now");
				// Services.runOnce resolves ServiceAndroidCrashUI through the controller and
				// passes it to the lambda. The RuntimeException only gives the report a throwable
				// and is never thrown.
				Services.runOnce(mController, ServiceAndroidCrashUI.class, ui -> {
					ui.submitWithTicketAndProgressOnly(mController.getContext(), Thread.currentThread(), new RuntimeException("Send this Crashreport to export project"));
				});
			}
		});
    }

    /**
     * This method creates a zip with the given file name as a sibling next to {@link #getProjectDir()},
     * leaving out photo and video files. For example
     * <p>
     * projectDir = .../_projects
     *
     * =>
     * .../cewe_crash_log_projects0.zip
     *
     * @param projectDir The folder containing the files which should be zipped.
     * @param crash_log_projects_zipfilename The file name of the zip.
     * @return A {@link ListenableProgressFuture}
     */
    public ListenableProgressFuture<Float, Void> prepareProjectDirZipForCrashReport(final File projectDir, final String crash_log_projects_zipfilename) {

        // The destination comes from getProjectDir(), not from the projectDir argument. Both crash
        // zips therefore land beside the current project folder, even when the argument is the
        // sibling folder or a wiz subfolder.
        File dest = new File(getProjectDir().getParentFile(), crash_log_projects_zipfilename);
        if (dest.exists()) {
            dest.delete();
        }
		return zipFolderExcludeFotoVideo(projectDir, dest);
    }


    /**
     * Reverses the backup. When the backup zip beside the project folder exists and the user
     * confirms, unzip replaces the folder's content with the archive; a missing zip only produces
     * a message dialog.
     */
    public void restoreMyCeweProjects() {
        final File projectDir = getProjectDir();


        final File targetZip = new File(projectDir.getParentFile(), BACKUP_NAME);
        if (!targetZip.exists()) {
            DialogBuilderFactory.showMessageDialog(mController.getContext(), TextRes.from("Fail"),
                    TextRes.from("The backup zip does not exist: " + targetZip));
        } else {
            DialogBuilderFactory
                    .showYesNoDialog(mController.getContext(), TextRes.from("Question?"), TextRes.from(
                            "The content of " + projectDir + " will get lost. Sure?"),
                            new OnClickListener() {
                                @Override
                                public void onClick(Dialog dialog) {
                                    dialog.dismiss();
                                    DialogBuilderFactory.showProgressDialog(mController.getContext(),
                                            TextRes.from("Backup"), TextRes
                                                    .from("Zip to " + targetZip), unzip(targetZip, projectDir));

                                }
                            }, new OnClickListener() {
                                @Override
                                public void onClick(Dialog dialog) {
                                    dialog.dismiss();
                                }
                            });
        }
    }


    public ListenableFuture<Void> removeAllCart() {
        // Returns at once; callers learn of completion or failure through the returned future.
        return GCD.submit("removing all cart..", new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                CartManager cartmanager = mController.getCEWE().getModule(CWMCart.class).getCartmanager();
                List<Order> orders = cartmanager.getCart().getOrders();
                // Walking from the last index keeps the remaining indexes valid if remove also
                // shrinks this list; with three orders it removes index 2, then 1, then 0. commit
                // is called once after the loop.
                for (int i = orders.size() - 1; i >= 0; --i) {
                    cartmanager.remove(orders.get(i));
                }
                cartmanager.getCart().commit();
                return null;
            }
        });
    }

    /**
     * The outcome comes back as a Result value, with failures carried as DSErr rather than thrown.
     */
    public std.Result<None, DSErr> deleteAllCeweProjects() {
        return mController.getWorkspace().clear();
    }

    /**
     * Resolved from the configuration module on every call, so backup, restore and crash-zip paths
     * follow the folder currently configured.
     */
    public File getProjectDir() {
        return mController.getCEWE().getModule(CWMConfiguration.class).getPhotoworldConfiguration().getProjectFolder();
    }


    /**
     * Restores by swapping folders. The current destDir is renamed aside to mycwprjs2delete in its
     * parent, a fresh destDir is filled from the zip, and the aside copy is deleted only after
     * unzipping succeeds. On any exception, the partial destDir is removed and the aside copy is
     * renamed back before the exception is rethrown, so a failed restore puts the original content
     * back.
     */
    public static ListenableProgressFuture<Float, Void> unzip(final File srcZip, final File destDir) {
        return GCD.submit("restore", new ProgressCallable<Float, Void>() {
            @Override
            public Void call() throws Exception {
                File todelete = new File(destDir.getParentFile(), "mycwprjs2delete");
                // Clears a leftover from an earlier run so the rename below has a free target.
                Filesystem.getInstance().deleteRecursive(todelete);
                destDir.renameTo(todelete);
                try {
                    destDir.mkdirs();

                    // The total uncompressed size is passed together with this callable, so
                    // UtilFile can report progress relative to the whole archive.
                    long all = UtilFile.getZipTotalUncompressedSize(srcZip);
                    UtilFile.unzip(srcZip, destDir, all, this);
                    Filesystem.getInstance().deleteRecursive(todelete);
                } catch (Exception e) {
                    Filesystem.getInstance().deleteRecursive(destDir);
                    todelete.renameTo(destDir);
                    throw e;
                }

                return null;
            }
        });
    }

    /**
     * Runs in the background with this callable receiving progress. On failure the partial dest is
     * deleted and the exception rethrown, so the future fails and no half-written archive remains.
     */
    public static ListenableProgressFuture<Float, Void> zipFolder(final File dir, final File dest) {
        return GCD.submit("backup", new ProgressCallable<Float, Void>() {
            @Override
            public Void call() throws Exception {
                try {
                    UtilFile.zipDirectory(dir, dest, this);
                } catch (Exception e) {
                    dest.delete();
                    throw e;
                }

                return null;
            }
        });
    }

    /**
     * Works like zipFolder, except that every extension listed by the IGraphics image and video
     * format enums is excluded. The list is rebuilt from the enum values on each call.
     */
    public static ListenableProgressFuture<Float, Void> zipFolderExcludeFotoVideo(final File dir, final File dest) {
        return GCD.submit("backup", new ProgressCallable<Float, Void>() {
            @Override
            public Void call() throws Exception {
                try {
					ArrayList<String> excludeExtsList = new ArrayList<>();
					for(IGraphics.IImageFormat format : IGraphics.IImageFormat.values()) {
						excludeExtsList.addAll(format.getExtensions());
					}
					for(IGraphics.IVideoFormat format : IGraphics.IVideoFormat.values()) {
						excludeExtsList.addAll(format.getExtensions());
					}
					UtilFile.zipDirectory(dir, dest, this, excludeExtsList);
                } catch (Exception e) {
                	dest.delete();
                	LoggerFactory.getLogger(ManagementTools.class).info("=====================");
                	LoggerFactory.getLogger(ManagementTools.class).info("Deleted newly created file");
                	
                    throw e;
                }
            	LoggerFactory.getLogger(ManagementTools.class).info("==================");
            	LoggerFactory.getLogger(ManagementTools.class).info("Zipping Folder excluding photo done");

                return null;
            }
        });
    }

    /**
     * Each check runs on a new checker bound to the controller; no check state is kept here.
     */
    public void checkEnvironment() {
        new EnvironmentCheck(mController).executeCheck();
    }

    public void checkServices(){ new ServicesCheck(mController).executeCheck(); }

    /**
     * Builds one text block and shows it in a message dialog with a close button. It contains the
     * campaign line, a tracker-source line only when a campaign exists, and the CREF fields only
     * when the configuration yields a CREF.
     */
    public void showCampaignInfo() {
        AppCompatActivity activity = mController.getContext();
        String infoAsString;

        String campaign = CampaignTracker.getCampaign(activity);
        // A null campaign skips the tracker-source lookup. For example, campaign abc with no
        // source gives two lines, the second ending in none.
        if (campaign == null) {
            infoAsString = "CampaignCheckpoints: none";
        } else {
            String campaignTrackerSource = CampaignTracker.getCampaignTrackerSource(activity);
            if (campaignTrackerSource == null) {
                infoAsString = "CampaignCheckpoints: " + campaign + "\nCampaignCheckpoints Tracker Source: none";
            } else {
                infoAsString = "CampaignCheckpoints: " + campaign + "\nCampaignCheckpoints Tracker Source: " + campaignTrackerSource;
            }
        }

        CWCCustomization customization = new CWCCustomization(mController.getCEWE().getModule(CWMConfiguration.class).getConfiguration());
        CREF cref = customization.getCREF();

        if (cref != null) {
            // A blank line separates the CREF block from the campaign lines; the last field has no
            // trailing newline.
            infoAsString += "\n\n";
            infoAsString += "Agency: " + cref.getAgency() + "\n";
            infoAsString += "CampaignCheckpoints Type: " + cref.getCampaignType() + "\n";
            infoAsString += "Channel: " + cref.getChannel() + "\n";
            infoAsString += "Creative Info: " + cref.getCreativeInfo() + "\n";
            infoAsString += "Partner ID (Key Account): " + cref.getKeyaccount() + "\n";
            infoAsString += "Click ID: " + cref.getClickId() + "\n";
            infoAsString += "CREF-Type: " + customization.getCREFType();
        }

        DialogBuilderFactory.getInstance().newDialogBuilderMessage(activity).setMessage(infoAsString).addButton(TextRes.from(R.string.button_close), new OnClickListener() {
            @Override
            public void onClick(Dialog dialog) {
                dialog.dismiss();
            }
        }).create().show();
    }

    public void removeAdjustFingerPrint() {
        CWMAnalytics.removeAdjustFingerPrint(mController.getContext());
    }

}
