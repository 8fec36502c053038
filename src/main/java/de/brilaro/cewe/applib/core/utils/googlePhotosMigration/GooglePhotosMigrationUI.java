/*
 * Moves project image references from the "picasa" data source to Google Photos, running off the
 * main thread and posting dialogs to it. doBackgroundPreparation clears the cart once, probes the
 * workspace for projects still holding "picasa" images, asks the user to log in when the "google"
 * source is offline, then calls prepareGooglePhotosMigration, which gathers Google Photos paths
 * with one run at a time. migrate handles one project: it picks a migrator from MigratorRegistry
 * and either rewrites the images directly or asks the user whether to wait for data.
 */
package de.brilaro.cewe.applib.core.utils.googlePhotosMigration;

import android.content.Context;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.DTPicasaUrisMigrated;
import de.brilaro.core.concurrent.ConditionalBoolean;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.SimpleCondition;
import de.brilaro.core.log.Log;
import de.brilaro.dsError.UtilDSError;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import std.Result;
import std.annotations.NotInMain;
import std.concurrent.AsyncErr;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Id;

public class GooglePhotosMigrationUI {

   // guards against concurrent preparations; waiters are notified when a run finishes
   static AtomicBoolean sMigrationRunning = new AtomicBoolean();

   /**
    * Returns true only when Google Photos data is needed and the "google" source reports itself
    * offline; an error from the online check is thrown rather than read as offline.
    */
   @NotInMain
   static boolean needLogins(Context c, GooglePhotosMigration gPhotosMigration) throws Exception {
      if (!gPhotosMigration.needsGooglePhotosStuff()) {
         return false;
      }

      if (gPhotosMigration.needsGooglePhotosStuff()) {
         ISourceManager sourceManager = SourceManager.get();
         ISourceManager.ISource gP = sourceManager.guessSourceByDataSourceId("google").get();

         Result<Boolean, AsyncErr> online = gP.isOnline(UIController.getInstance(c), true).await();
         if (online.hasErr()) {
            throw new Exception(online.getErr().asException());
         }
         if (!online.get()) {
            return true;
         }
      }

      return false;
   }

   /**
    * Repeats the online check of needLogins and, only when offline, runs the source's login flow
    * and blocks until it ends. An error of type Interrupted becomes InterruptedException, so a
    * cancelled login reads as an interruption to callers.
    */
   @NotInMain
   protected static void doLogins(Context c, GooglePhotosMigration gPhotosMigration) throws Exception {
      if (!gPhotosMigration.needsGooglePhotosStuff()) {
         return;
      }

      boolean needLogin = false;
      if (gPhotosMigration.needsGooglePhotosStuff()) {
         ISourceManager sourceManager = SourceManager.get();
         ISourceManager.ISource gP = sourceManager.guessSourceByDataSourceId("google").get();

         Result<Boolean, AsyncErr> online = gP.isOnline(UIController.getInstance(c), true).await();
         if (online.hasErr()) {
            throw new Exception(online.getErr().asException());
         }
         needLogin = !online.get();
      }

      if (needLogin) {
         ISourceManager sourceManager = SourceManager.get();
         ISourceManager.ISource cs = sourceManager.guessSourceByDataSourceId("google").get();


         Result<?, AsyncErr> result = cs.login(UIController.getInstance(c)).await();
         if (result.hasErr()) {

            if (result.getErr().getType().equals(AsyncErr.AsyncErrType.Interrupted)) {
               throw new InterruptedException();
            }

            throw new Exception(result.getErr().asException());
         }
      }
   }

   /**
    * Callers must use the returned instance: if another run was active, this one waits for it and
    * continues with a newly built GooglePhotosMigration. When the marker says no migration is
    * needed, the argument comes back untouched.
    */
   @NotInMain
   static public GooglePhotosMigration prepareGooglePhotosMigration(GooglePhotosMigration gPhotosMigration,
                                                                        Context c) throws Exception {

      if (gPhotosMigration.migrationNotNeeded()) {
         return gPhotosMigration;
      }

      // Waiting and claiming the flag share one synchronized block, so two callers cannot both see
      // it clear and start together.
      synchronized (sMigrationRunning) {
         if (sMigrationRunning.get()) {
            while (sMigrationRunning.get()) {
               sMigrationRunning.wait();
            }
            // another run has finished in the meantime, continue with a fresh instance
            gPhotosMigration = new GooglePhotosMigration(gPhotosMigration.getContext(), gPhotosMigration.getPool(),
                                                         true);
         }
         sMigrationRunning.set(true);
      }

      try {

         doLogins(c, gPhotosMigration);

         // do the actual scan if we need to ..
         ArrayList<Forked.Job> jobs = new ArrayList<>();

         // The lambda needs an effectively final copy because gPhotosMigration may have been
         // reassigned above.
         final GooglePhotosMigration finalGPhotosMigration = gPhotosMigration;

         if (gPhotosMigration.needsGooglePhotosStuff()) {
            jobs.add(() -> {
               try {
                  UtilDSError.handleErrors(c, false, () -> {
                     finalGPhotosMigration.mapper.gatherGooglePhotosPaths();
                  });
               } catch (Exception e1) {
                  throw new RuntimeException(e1);
               }
            });

         }

         try {
            Forked.forked(jobs, 1);
         } catch (Throwable e) {
            // Interruptions are handed to Interrupt.rethrow before any wrapping; other failures,
            // including the RuntimeException from the job, become an Exception.
            Interrupt.rethrow(e);
            throw new Exception(e);
         }

      } finally {
         // Done in finally so a failed or interrupted run still frees the flag and wakes every
         // waiter.
         synchronized (sMigrationRunning) {
            sMigrationRunning.set(false);
            sMigrationRunning.notifyAll();
         }
      }


      return gPhotosMigration;
   }


   /**
    * Shows one of two dialogs and blocks until the user chooses. With nonBlank and a positive
    * count it offers opening (false) or cancelling; otherwise updating (true) or removing (false).
    * Cancelling, or dismissing without a choice, interrupts the calling thread instead of setting
    * a value.
    */
   @NotInMain
   protected static boolean getUserPermissionToWait(final Context c, boolean nonBlank, final int numbOfImages)
         throws InterruptedException {

      final ConditionalBoolean value = new ConditionalBoolean();

      // Captured here because the dialog lambdas run on the main thread, where currentThread would
      // be a different thread; this is the waiting thread.
      final Thread mainThread = Thread.currentThread();

      synchronized (value) {
         if (nonBlank && numbOfImages > 0) {
            main.runNow(() -> {
               Dlg.buildMessage(c)
                     .setMessage(c.getResources()
                                       .getString(R.string.gp_migration_missing_images, numbOfImages))
                     .addButton(R.string.gp_migration_missing_images_open, dialog -> {
                        value.set(false);
                        dialog.dismiss();
                     }).addButton(R.string.gp_migration_missing_images_cancel, dialog -> {
                  synchronized (value) {
                     mainThread.interrupt();
                  }
                  dialog.dismiss();

               })
                     .setOnDismissListener((dialog, cancelled) -> {

                        if (!value.isSet()) {
                           synchronized (value) {
                              mainThread.interrupt();
                           }
                        }

                     }).create().show();
            });
         }

         else {
            main.runNow(() -> {
               Dlg.buildMessage(c)
                     .setMessage(c.getResources()
                                       .getString(R.string.gp_migration_opening_will_wait, numbOfImages))
                     .addButton(R.string.gp_migration_opening_will_wait_update, dialog -> {
                        value.set(true);
                        dialog.dismiss();
                     }).addButton(R.string.gp_migration_opening_will_wait_remove, dialog -> {
                  value.set(false);
                  dialog.dismiss();

               })
                     .setOnDismissListener((dialog, cancelled) -> {

                        if (!value.isSet()) {
                           mainThread.interrupt();
                        }

                     }).create().show();
            });


         }

         // blocks until the user has made a choice in the dialog
         return value.get();
      }
   }

   /**
    * Either migrates one project or aborts its opening with InterruptedException when the user
    * chooses to wait. needsMigration fills photosFound with the "picasa" image ids that drive the
    * counts below.
    */
   @NotInMain
   static public void migrate(Context c, CWProject cwProject) throws Exception {
      final List<Id> photosFound = new ArrayList<>();
      MigratorRegistry registry = MigratorRegistry.migratorRegistry();
      GooglePhotosMigration.ProjectMigrator migrator = registry.getMigrator(cwProject.getClass());
      // Such projects have nothing to migrate and, as in migrateProject, stay unmarked.
      if (migrator == null) {
         return;
      }
      // no images
      if (!migrator.needsMigration(cwProject, photosFound)) {
         // The DTPicasaUrisMigrated marker makes later workspace scans skip this project; the
         // write result goes to logErr instead of aborting.
         cwProject.getData()
               .execute(DataSource.IsolationLevel.None,
                        t -> DTPicasaUrisMigrated.write(t, new DTPicasaUrisMigrated())).logErr();
         return;
      }

      GooglePhotosMigration gPhotosMigration = new GooglePhotosMigration(c,
                                                                         AbsApplicationCewe.getDatasourcePool(c),
                                                                         true);

      int numbOfImagesMissing = gPhotosMigration.getMissingMetadataCount(photosFound);
      boolean localCacheOkay = !gPhotosMigration.needsGooglePhotosStuff();


      List<Id> nonMapableDropped = new java.util.ArrayList<>(gPhotosMigration.getNonMappableImages(photosFound));
      int nonMappableLen = nonMapableDropped.size();

      if (numbOfImagesMissing == 0 && localCacheOkay && nonMappableLen == 0) {
         // migrate all, and return
         gPhotosMigration.migrateProject(cwProject);
         return;
      }

      else {

         boolean nonBlank = false;
         // Example: 3 missing and all 3 unmappable gives nonBlank true and a dialog offering to
         // open without those 3; 5 missing, 2 unmappable and a fetch needed gives false and asks
         // whether to wait.
         if (localCacheOkay || nonMappableLen == numbOfImagesMissing) {
            nonBlank = true;
         }

         // True means wait: Google Photos data is collected if no paths are gathered yet, then the
         // opening is abandoned; false migrates now with what can be mapped.
         if (getUserPermissionToWait(c, nonBlank, nonMappableLen)) {
            if (!gPhotosMigration.mapper.hasGooglePhotosPaths()) {
               GooglePhotosCollector.collectGooglePhotosData(c, gPhotosMigration, false);
            }
            throw new InterruptedException();
         } else {
            gPhotosMigration.migrateProject(cwProject);
         }
      }
   }

   /**
    * Interruptions are rethrown; any other failure is only logged, so preparation problems never
    * reach the caller.
    */
   @NotInMain
   static public void doBackgroundPreparation(Context c) throws InterruptedException {

      GooglePhotosMigration gPhotosMigration = new GooglePhotosMigration(c,
                                                                         AbsApplicationCewe.getDatasourcePool(c),
                                                                         false);
      // The cart is cleared a single time; the stored flag makes later calls skip this step.
      if (!gPhotosMigration.getCartWasCleared()) {
         CWMCart cart =
               AbsApplicationCewe.getInstance(c)
                     .getCEWEModuleManager()
                     .getModule(CWMCart.class);
         cart.clear();
         cart.commit();
         gPhotosMigration.setCartWasCleared(true);
      }

      if (GooglePhotosMigration.allDataPresent(c)) {
         // all have already been done ...
         return;
      }

      try {
         // With stopWhenFound true and no list, the scan only answers whether any project needs
         // migration and writes no markers.
         if (!UtilWorkspaceMigration.scanForProjectsWithPicasaIds(AbsApplicationCewe.getWorkspace(c), true,
                                                                  null)) {
            return;
         }

         // get the logins ...
         if (needLogins(c, gPhotosMigration)) {
            WaitingDialog waiting = new WaitingDialog(c, false, null);

            try {
               // Signalled from the dismiss listener, so await returns only after the user closes
               // the notice, and the login flow starts after that.
               SimpleCondition condition = new SimpleCondition();

               // inform the user and wait until the dialog is dismissed
               main.runNow(() -> Dlg.buildMessage(c)
                     .setMessage(R.string.gp_migration_prepare_user)
                     .addButtonOk(Dialog::dismiss)
                     .setOnDismissListener((dialog, cancelled) -> condition.signal())
                     .create()
                     .show());
               condition.await();

               doLogins(c, gPhotosMigration);

            } finally {
               waiting.release();
            }
         }

         gPhotosMigration = new GooglePhotosMigration(c, AbsApplicationCewe.getDatasourcePool(c), false);

         prepareGooglePhotosMigration(gPhotosMigration, c);

      } catch (Exception e) {
         Interrupt.rethrow(e);
         Log.e(GooglePhotosMigrationUI.class, e);
      }
   }


}
