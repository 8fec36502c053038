/*
 * Robolectric tests of a wheel spinner and a slide show. Each test builds a plain activity, puts
 * the view in it, and drains the main looper so that posted work runs before the view's state is
 * checked. The two wheel tests create UIProperties before building a wheel. The slide-show test
 * runs in a sandbox of its own and polls for two seconds of real time, counting how many frames
 * the show fetches.
 */
package de.brilaro.android.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.ArrayAdapter;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.wdg.android.AndroidBitmap;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MVW_WheelspinnerTest {

    /** A wheel whose adapter becomes empty has no selection and does not crash. */
    @Test
    public void adapterThatBecomesEmptyLeavesNoSelection() {
        // Created before any wheel is built; the slide-show test builds no wheel and skips it.
        UIProperties.create(new UIProperties.Builder(RuntimeEnvironment.getApplication()));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
        adapter.add("1");
        adapter.add("2");
        MVW_Wheelspinner wheel = new MVW_Wheelspinner(activity);
        wheel.setAdapter(adapter);
        activity.setContentView(wheel);
        // Runs the posted layout and adapter work, so the wheel has taken in both items before the
        // adapter changes.
        shadowOf(Looper.getMainLooper()).idle();

        // ArrayAdapter.clear notifies the adapter's observers, and the next idle lets the wheel
        // react to an adapter with zero items.
        adapter.clear();
        shadowOf(Looper.getMainLooper()).idle();

        // The expected answer for an empty adapter is null, not a position such as 0.
        assertNull(wheel.getSelectedPositionByAdapter(adapter));
    }

    /** A second setAdapter replaces the wheel of the first: one wheel is shown. */
    @Test
    public void aSecondAdapterReplacesTheWheel() {
        UIProperties.create(new UIProperties.Builder(RuntimeEnvironment.getApplication()));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MVW_Wheelspinner wheel = new MVW_Wheelspinner(activity);
        wheel.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[]{"1", "2"}));
        wheel.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[]{"3"}));

        // getChildCount counts only direct children, so a first wheel left in place would make
        // this 2.
        assertEquals("wheels", 1, wheel.getChildCount());
    }

    /** A slide show of frames 50 ms long, as a movie's, moves on at that pace, not at one frame per half second. */
    @Test
    @Config(instrumentedPackages = "de.brilaro.android.views.MVW_WheelspinnerTest.slideshow") // a sandbox of its own: no
    // recycle bin of the other tests' wheels is finalized into this test's main looper
    public void shortFramesOfASlideShowAreShownAtTheirPace() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewSlideShow show = new ViewSlideShow(activity);
        AtomicInteger fetched = new AtomicInteger();
        show.setFrames(new ViewSlideShow.FrameGetter() {
            @Override
            public ViewSlideShow.FrameGetter.Frame getFrame(int frameIdx, boolean descriptorOnly, int width, int height) {
                fetched.incrementAndGet();
                ViewSlideShow.FrameGetter.Frame frame = new ViewSlideShow.FrameGetter.Frame();
                frame.bitmap = AndroidBitmap.wrap(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
                frame.duration = 50;
                frame.index = frameIdx;
                return frame;
            }

            @Override
            public int getNumberOfFrames() {
                // With 1000 frames the show cannot run out: at 50 ms a frame, two seconds cover
                // only about 40.
                return 1000;
            }
        }, null);
        activity.setContentView(show);
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        // Real time passes between passes, 10 ms of sleep each, so that the show's timed steps
        // come due while the looper is drained.
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            show.mImageView.draw(canvas); // the test's window draws no frames itself
        }
        // Stops the show before the count is read; the idle after it runs whatever that posts.
        show.setFrames(null, null);
        shadowOf(Looper.getMainLooper()).idle();

        // At 50 ms a frame, two seconds allow about 40 fetches, but at half a second a frame only
        // about 4; the bound of 10 lies between the two paces.
        assertTrue("frames in 2 s: " + fetched.get(), fetched.get() >= 10);
    }
}
