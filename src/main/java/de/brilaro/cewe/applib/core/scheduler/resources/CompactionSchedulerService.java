/*
 * Schedules and runs a daily background job that compacts the resource database through truncpack.
 * scheduleJob either cancels the job on listed Galaxy S5 devices or registers it as periodic,
 * charging-only and persisted. When the system starts the job, onStartJob hands it to a new
 * WizCompactionThread, interrupting any earlier one, while onStopJob interrupts the current
 * thread. The thread waits, polls until the resources module is ready, and checks before each
 * costly step that no app activity is visible, finishing the job early if one is. In development
 * mode it posts progress notifications and skips compaction when fewer than 100 pack files exist.
 */
package de.brilaro.cewe.applib.core.scheduler.resources;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.brilaro.wiz.connector.datasource.WIZDataSource;

import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.utils.PerfCtr;
import de.brilaro.cewe.resources.module.CWMResources;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Panic;
import std.concurrent.Progress;

/**
 * JobScheduler and JobService exist only from API 21; Scheduler.scheduleCompaction reaches this
 * class only at that level or above.
 */
@TargetApi( Build.VERSION_CODES.LOLLIPOP )
public class CompactionSchedulerService extends JobService {

  /**
   * an arbitrary indicator must be unique but constant
   */
  private static final int JOB_ID = 87467236;

  /**
   * an arbitrary indicator must be unique but constant
   */
  private static final int NOTIFICATION_ID = 39283785;

  /**
   * model names of Galaxy S5 devices, on which WizCompaction is skipped
   */
  private static final List<String> GALAXY_S5_MODEL_NAMES =
      Arrays.asList("SAMSUNG-SM-G900AZ", "SC-04F", "SCL23", "SM-G9006W", "SM-G9008W",
          "SM-G9009W", "SM-G900F", "SM-G900FQ", "SM-G900H", "SM-G900I", "SM-G900K", "SM-G900L",
          "SM-G900M", "SM-G900MD", "SM-G900P", "SM-G900R4", "SM-G900R6", "SM-G900R7", "SM-G900S",
          "SM-G900T", "SM-G900T1", "SM-G900T3", "SM-G900T4", "SM-G900V",
          "SM-G900W8", "SM-G900X", "SM-G906K", "SM-G906L", "SM-G906S", "SM-S903VL");

  /**
   * device names of Galaxy S5 devices, on which WizCompaction is skipped
   */
  private static final List<String> GALAXY_S5_DEVICENAMES = Arrays.asList("SC-04F", "SCL23", "k3g",
          "klte", "klteMetroPCS", "klteacg", "klteaio", "klteatt", "kltecan",
          "klteduoszn", "kltektt", "kltelgt", "kltelra", "klteskt", "kltespr",
          "kltetfnvzw", "kltetmo", "klteusc", "kltevzw", "kwifi", "lentisltektt",
          "lentisltelgt", "lentislteskt");

  /**
   * The thread started by the most recent onStartJob, or null after onStopJob; volatile so a write
   * made in one callback is seen by whichever thread runs the next.
   */
  @Nullable
  private volatile WizCompactionThread mCurrentJob;

  /**
   * Returning true tells JobScheduler that work goes on in another thread, so the job stays active
   * until the thread calls jobFinished or the system stops it.
   */
  @Override public boolean onStartJob( final JobParameters jobParameters ){
    LoggerFactory.getLogger(getClass()).info("onStartJob: {}", jobParameters);
    spawnJob(jobParameters);
    return true;
  }

  /**
   * Check if the current device is on the known black list for compaction.
   * @return True if the device is not on the black list.
   */
  private static boolean canJobStartOnDevice() {
    // Both lists are matched by exact, case-sensitive string equality, and a match on either one
    // is enough to block compaction.
    if ( GALAXY_S5_MODEL_NAMES.contains(Build.MODEL)
      || GALAXY_S5_DEVICENAMES.contains(Build.DEVICE) ) {
      LoggerFactory.getLogger(CompactionSchedulerService.class)
        .info("onStartJob: Skipping WizCompaction on Samsung S5.");
      return false;
    } else {
      return true;
    }
  }

  /**
   * Interrupting makes a sleep in progress end with InterruptedException, which run logs in its
   * catch block; returning true asks the system to reschedule the stopped job.
   */
  @Override public boolean onStopJob( final JobParameters jobParameters ){
    LoggerFactory.getLogger(getClass()).info("onStopJob: {}", jobParameters);
    if( mCurrentJob != null  ){
      mCurrentJob.interrupt();
      mCurrentJob = null;
    }
    return true;
  }

  /**
   * The older thread is interrupted first so that only one tracked compaction thread runs at a
   * time.
   */
  private void spawnJob( final JobParameters jp ){
    if( mCurrentJob != null ){
      mCurrentJob.interrupt();
      mCurrentJob = null;
    }
    WizCompactionThread job = new WizCompactionThread(this, jp);
    job.start();
    mCurrentJob = job;
  }

  public static void scheduleJob( final Context context ){

    LoggerFactory.getLogger(CompactionSchedulerService.class).info("scheduleJob");
    JobScheduler tm = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

    // Cancel the job when this device is on the black list.
    if ( !canJobStartOnDevice() ){
      // Because the job is persisted across reboots, a schedule registered earlier would keep
      // firing unless it is cancelled here.
      tm.cancel(JOB_ID);
      LoggerFactory.getLogger(CompactionSchedulerService.class)
        .info("WizCompaction canceled on unsupported device.");
      return;
    }

    ComponentName serviceName = new ComponentName(context, CompactionSchedulerService.class);
    JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, serviceName);

    // daily, no network needed, charging is required and the job is kept across reboots
    builder.setPeriodic(86400L * 1000);
    builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE);
    builder.setRequiresCharging(true);
    // Persisting keeps the schedule across device reboots, so it need not be re-registered at
    // boot.
    builder.setPersisted(true);

    if( tm == null ){
      LoggerFactory.getLogger(CompactionSchedulerService.class).error("unable to schedule job, service is null");
    } else {
      // Scheduling with the same JOB_ID replaces any existing job, so calling this repeatedly
      // leaves a single schedule.
      int ok = tm.schedule(builder.build());
      if( ok != JobScheduler.RESULT_SUCCESS ){
        LoggerFactory.getLogger(CompactionSchedulerService.class).error("job not scheduled, error: {}", ok);
      } else {
        LoggerFactory.getLogger(CompactionSchedulerService.class).info("job scheduled");
      }

    }

  }

  /**
   * Performs one compaction run; it owns no state beyond the service and parameters it must pass
   * back to jobFinished.
   */
  private static class WizCompactionThread extends Thread {

    private final JobService mService;
    private final JobParameters mParameters;

    WizCompactionThread( JobService service, JobParameters params ){
      mService = service;
      mParameters = params;
    }

    @Override public void run(){
      // Starts false so failures before the configuration is read post no notification; later it
      // takes the development-mode flag.
      boolean notifyFailure = false;
      try {
        sleep(10000);
        // wait a while, so that an activity started in the meantime is noticed
        if ( checkPhotoworldVisibility(false) ) {
          return;
        }
        // Polls once a second with t counting elapsed waiting; after 30 sleeps t is 30000, which
        // is not over the limit, so the timeout fires at t = 31000, about 31 seconds.
        int t = 0;
        while( getApplication().getCEWEModuleManager() == null
            || getApplication().getCEWEModuleManager().getModule(CWMResources.class) == null
            || getApplication().getCEWEModuleManager().getModule(CWMResources.class).getFactory() == null ){
          sleep(1000);
          t += 1000;
          if( t > 30000 ){
            LoggerFactory.getLogger(getClass()).error(
                "timeout: failed to wait until the resources are ready - no compaction performed");
            mService.jobFinished(mParameters, false);
            return;
          }
        }
        final WIZDataSource resources =
            getApplication().getCEWEModuleManager().getModule(CWMResources.class)
                .getFactory().getResources();

        final CWMConfiguration cfg =
            getApplication().getCEWEModuleManager()
                .getModule(CWMConfiguration.class);
        if( cfg == null ){
          throw new Panic("cfg must not be null at this time");
        }
        final boolean isDebug = cfg.getPhotoworldConfiguration().isDevelopmentMode();
        // From here on an exception in development mode produces a failure notification.
        notifyFailure = isDebug;

        // Visibility is checked again after each wait or step, since the user may open the app at
        // any time; the check finishes the job itself, so the caller only returns.
        if (checkPhotoworldVisibility(isDebug)) {
          return;
        }

        if( isDebug ){
          showStartDebugNotification();
        }

        // in development mode, skip the compaction if there are only a few pack files
        if( isDebug ){
          // Example: 42 pack files gives "has only 42 pack files" and the job ends without
          // compacting, while exactly 100 goes on to truncpack.
          int count = resources.getWiz().getPackFiles().size();
          if( count < 100 ){
            showIgnoreNotification(count);
            mService.jobFinished(mParameters, false);
            return;
          }
        }

        if (checkPhotoworldVisibility(isDebug)) {
          return;
        }

        long timeStart = PerfCtr.startMeasure();
        long timeStartMillis = System.currentTimeMillis();
        // Progress arrives as a fraction from 0 to 1 and is truncated to a whole percent, e.g.
        // 0.457 becomes 45; a notification is posted only when the percent changes, so repeated
        // reports within one percent post once.
        resources.getWiz().truncpack(new Progress.AbsProgress<Float>() {
          private int percent;
          private int lastPercent = -1;

          @Override protected void onProgressPublished( final Float o ){
            LoggerFactory.getLogger(getClass()).info("truncpack: {}%", o*100);
            percent = (int)(o * 100);
            if( isDebug && percent != lastPercent ) {
              showProgressNotification(percent);
            }
            lastPercent = percent;
          }
        });
        if( isDebug ){
          // Sets the final notification to 100 percent whatever fraction was last reported.
          showProgressNotification(100);
        }
        // success
        LoggerFactory.getLogger(getClass()).info("truncpack complete");
        // Passing false means no retry is requested for this run; the periodic schedule still
        // triggers the next one.
        mService.jobFinished(mParameters, false);

        // The measurement stops after jobFinished, so it also covers that call.
        PerfCtr.stopMeasure("compactIfNeeded", timeStart);
        if( isDebug ) {
          showStopSuccessNotification(System.currentTimeMillis() - timeStartMillis);
        }
      } catch( Exception e ){
        LoggerFactory.getLogger(getClass()).error("failed to truncpack", e);
        if( notifyFailure ) {
          showStopFailNotification(e);
        }

      }
    }

    /**
     * Returns true, and has already finished the job, when an app activity is visible; callers
     * must stop work at once in that case.
     */
    private boolean checkPhotoworldVisibility(boolean isDebug) {
      if (AbsActivityCewe.isVisible()) {
        // never disturb the user
        if (isDebug) {
          showCancelNotification();
        }
        LoggerFactory.getLogger(getClass()).info("the activity is visible, do not disturb the user -  no compaction performed");
        mService.jobFinished(mParameters, false);
        return true;
      }
      return false;
    }

    private void showStartDebugNotification(){
      showNotification("awaking the wiz", "Start compacting resource database...");
    }

    private void showProgressNotification(int percent){
      showNotification("the wiz is conjuring", "Level up at "+percent+"%");
    }

    /**
     * Milliseconds are shown as fractional seconds, e.g. 12345 ms reads as 12.345 seconds.
     */
    private void showStopSuccessNotification(long millis){
      showNotification("dozing the wiz", "Compacting required "+(millis/1000f)+" seconds to complete");
    }

    private void showStopFailNotification( Throwable t ){
      showNotification("the wiz in panic", "stopped and failed: "+t.toString());
    }

    private void showIgnoreNotification( int nFiles ){
      showNotification("the wiz is relaxed", "has only "+nFiles+" pack files");
    }

    private void showCancelNotification() {
      showNotification("the wiz has stopped", "does not want to disturb the holy user");
    }

    /**
     * Every notification uses the same NOTIFICATION_ID, so each one replaces the previous one
     * instead of stacking.
     */
    private void showNotification( String ct, String cc ){
      Notification notification  = new NotificationCompat.Builder(getApplication())
          .setSmallIcon(R.drawable.ic_hourglass_empty_white_48dp)
          .setContentTitle(ct)
          .setColor(getApplication().getResources().getColor(R.color.cd_main))
          .setContentText(cc)
          .build();

      final NotificationManager nm = (NotificationManager)getApplication().getSystemService(NOTIFICATION_SERVICE);
      if( nm != null ) {
        nm.notify(NOTIFICATION_ID, notification);
      } else {
        LoggerFactory.getLogger(getClass()).error("failed to create notification, service is unavailable");
      }
    }

    /**
     * Requires the hosting application to be an AbsApplicationCewe; any other class makes this
     * cast throw ClassCastException.
     */
    private AbsApplicationCewe getApplication(){
      return (AbsApplicationCewe)mService.getApplication();
    }
  }
}
