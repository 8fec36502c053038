/*
 * Supplies a CREF from the Adjust tracker held by an AnalyticsAdjust, giving the tracker up to six
 * seconds after app start to appear. getCREF asks the application for its run time, works out how
 * much of that window is left, and polls the tracker ten times spread over the rest. It returns
 * the first tracker's CREF, or null when no check finds a tracker.
 */
package de.brilaro.cewe.applib.core.modules.cref;

import android.content.Context;

import de.brilaro.cewe.applib.core.IApplicationCewe;
import de.brilaro.cewe.applib.core.analytics.AnalyticsAdjust;
import de.brilaro.cewe.xtci.CREF;
import de.brilaro.core.concurrent.Futures;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Get the CREF utilizing Adjust. This module waits until the app has run for a minimum time before giving up.
 */
public class CREF_Adjust implements CREFProvider {
  /**
   * Length of the window, in seconds after app start, during which the tracker is awaited.
   */
  private static final long BROADCAST_WAIT_SECONDS = 6;
  private Context mContext;
  private AnalyticsAdjust mAdjust;
  private Logger mLogger = LoggerFactory.getLogger(this.getClass());

  public CREF_Adjust(Context context, AnalyticsAdjust adjust) {
    this.mContext = context;
    this.mAdjust = adjust;
  }

  public Context getContext() {
    return mContext;
  }

  @Override
  public CREF getCREF() throws Exception {

    // The cast requires the application context to implement IApplicationCewe; the elapsed time is
    // divided by 1000 as milliseconds into whole seconds.
    long elapsedSeconds = ((IApplicationCewe) getContext().getApplicationContext()).getElapsedTime() / 1000L;
    // Remaining part of the window, clamped at zero: after 2s of run time 4s remain, after 9s
    // none.
    long waitMissingSeconds = Math.max(BROADCAST_WAIT_SECONDS - elapsedSeconds, 0);
    mLogger.info("ensuring at least to wait {}s. App runs already since {}s so I have to wait another {}s", BROADCAST_WAIT_SECONDS, elapsedSeconds, waitMissingSeconds);

    // With the window over, one immediate check is made; a null tracker still falls through to the
    // loop.
    if (waitMissingSeconds == 0) {
      // its already past the wait time!
      AnalyticsAdjust.AdjustTracker adjust = mAdjust.getAdjust();
      if (adjust != null) {
        return adjust.getCREF();
      }
    }

    mLogger.warn("checking adjust");
    // check in this time
    for (int i = 0; i < 10; i++) {

      AnalyticsAdjust.AdjustTracker adjust = mAdjust.getAdjust();
      if (adjust != null) {
        return adjust.getCREF();
      }

      mLogger.warn("waiting for adjust...");

      // Each pause is a tenth of the remaining window, e.g. 4s gives 400ms; with nothing left the
      // pauses are zero and the ten checks run back to back.
      Thread.sleep(waitMissingSeconds * 1000 / 10);
      Futures.checkInterrupt();
    }
    return null;
  }
}
