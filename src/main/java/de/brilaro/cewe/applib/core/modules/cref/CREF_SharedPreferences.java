/*
 * Reads a CREF stored under a preferences tag through ReferralReceiver.CREFStore, allowing up to
 * three seconds after app start for the value to be written. Once that window has passed it reads
 * the store once and returns the result as it is, which may be null. Otherwise it polls the store
 * ten times over the remaining time and returns the first non-null CREF, or null.
 */
package de.brilaro.cewe.applib.core.modules.cref;

import android.content.Context;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ReferralReceiver;
import de.brilaro.cewe.xtci.CREF;
import de.brilaro.core.concurrent.Futures;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Returns the CREF stored in the shared preferences under the given tag.
 */

public class CREF_SharedPreferences implements CREFProvider {
  private static final long BROADCAST_WAIT_SECONDS = 3;
  private Context mContext;
  private Logger mLogger = LoggerFactory.getLogger(this.getClass());
  private String preferencesTag;

  public CREF_SharedPreferences(Context context, String preferencesTag) {
    // The cast throws ClassCastException at construction unless the application object is an
    // AbsApplicationCewe, so only the application context is kept.
    this.mContext = (AbsApplicationCewe) context.getApplicationContext();
    this.preferencesTag = preferencesTag;
  }

  public String getPreferencesTag() {
    return preferencesTag;
  }

  public Context getContext() {
    return mContext;
  }

  @Override
  public CREF getCREF() throws Exception {
    AbsApplicationCewe application = AbsApplicationCewe.getInstance(mContext);

    // Remaining wait in whole seconds, clamped at zero; with 1500ms elapsed, integer division
    // gives 1s, so 2s remain.
    long waitMissingSeconds = Math.max(BROADCAST_WAIT_SECONDS - (application.getElapsedTime() / 1000), 0);
    mLogger.info("ensuring at least to wait {}s. App runs already since {}ms so I have to wait another {}s", BROADCAST_WAIT_SECONDS, application.getElapsedTime(), waitMissingSeconds);
    // the wait time is already over, so return whatever is stored
    if (waitMissingSeconds == 0) {
      ReferralReceiver.CREFStore mCREFStore = new ReferralReceiver.CREFStore(getContext(), preferencesTag);
      return mCREFStore.getCREF();
    }

    mLogger.warn("checking shared prefereces with tag: " + preferencesTag);

    // One store instance serves all ten reads.
    ReferralReceiver.CREFStore mCREFStore = new ReferralReceiver.CREFStore(getContext(), preferencesTag);
    for (int i = 0; i < 10; i++) {
      CREF cref = mCREFStore.getCREF();
      if (cref != null) {
        int keyAccount = cref.getKeyaccount();
        // Seconds since app start, logged as how long the CREF took to appear.
        long transactionDurationMillis = application.getElapsedTime() / 1000;
        mLogger.info("got campaign information. Keyaccount is {} found in {} seconds.", keyAccount, transactionDurationMillis);
        return cref;
      }
      mLogger.warn("waiting for broadcast...");

      // Pauses a tenth of the remaining window, e.g. 2s gives 200ms, so the ten reads span about
      // that window.
      Thread.sleep(waitMissingSeconds * 1000 / 10);
      Futures.checkInterrupt();
    }
    return null;
  }
}
