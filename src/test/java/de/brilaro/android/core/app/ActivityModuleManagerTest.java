/*
 * Drives an ActivityModuleManager with no modules through create, start and resume. It then posts
 * runnables directly, with a delay and while paused, removes each one, and advances the main
 * looper by one second to show that none of them ran.
 */
package de.brilaro.android.core.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import de.brilaro.core.concurrent.HandlerFactory;
import de.brilaro.lib.app2.HandlerAndroid;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ActivityModuleManagerTest {

    /** A runnable posted, posted with a delay or deferred while paused does not run once removed. */
    @Test
    public void removedRunnableDoesNotRun() {
        // Pointing the default handler at the main looper lets Robolectric's shadow looper run
        // anything that was posted.
        HandlerFactory.getInstance().setDefaultHandler(new HandlerAndroid(Looper.getMainLooper()));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityModuleManager manager = new ActivityModuleManager(activity, new ArrayList<IActivityModule>());
        manager.onCreate();
        manager.onStart();
        manager.onResume();
        List<String> ran = new ArrayList<>();
        Runnable posted = () -> ran.add("posted");
        Runnable delayed = () -> ran.add("delayed");
        Runnable deferred = () -> ran.add("deferred");

        manager.post(posted);
        // The 100 ms delay falls well inside the one-second idle below, so the runnable would run
        // if it had not been removed.
        manager.postDelayed(delayed, 100);
        manager.removeCallbacks(posted);
        manager.removeCallbacks(delayed);
        // While the manager is paused, post defers the runnable; it is removed before onResume, so
        // resuming must not run it.
        manager.onPause();
        manager.post(deferred);
        manager.removeCallbacks(deferred);
        manager.onResume();
        // idleFor advances the looper clock by one second and runs every task that is due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(new ArrayList<String>(), ran);
    }
}
