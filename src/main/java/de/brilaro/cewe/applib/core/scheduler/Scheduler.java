package de.brilaro.cewe.applib.core.scheduler;

import android.content.Context;
import android.os.Build;

import de.brilaro.cewe.applib.core.scheduler.resources.CompactionSchedulerService;

import org.slf4j.LoggerFactory;

/**
 * The Scheduler class contains utility functions to instruct the OS about future actions
 */
public class Scheduler {

  /**
   * Holds only static helpers and is not meant to be instantiated.
   */
  private Scheduler(){}

  /**
   * schedules a periodic compaction job.
   */
  public static void scheduleCompaction( Context context ){
    // JobScheduler exists only from API 21 on; older platforms get no compaction job, just a
    // logged error.
    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ){
      CompactionSchedulerService.scheduleJob(context);
    } else {
      LoggerFactory.getLogger(Scheduler.class).error("unable to schedule job: platform is unsupported, must be >= 21");
    }
  }
}
