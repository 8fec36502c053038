/*
 * A deprecated intent service that ignores the content of each intent it handles and passes the
 * application instance to AnalyticsAdjust.adjustOpenPlaystore. IntentService runs this on its
 * worker thread.
 */
package de.brilaro.cewe.applib.core;

import android.app.IntentService;
import android.content.Intent;

import androidx.annotation.Nullable;

import de.brilaro.cewe.applib.core.analytics.AnalyticsAdjust;

@Deprecated
public class ServiceAdjustLink extends IntentService {
    public static String VHOST_NAME = "ServiceAdjustLink";

    public ServiceAdjustLink() {
        super(ServiceAdjustLink.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        AbsApplicationCewe app = AbsApplicationCewe.getInstance(getApplicationContext());
        AnalyticsAdjust.adjustOpenPlaystore(app);
    }
}
