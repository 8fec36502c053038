/*
 * Hosts a UIController in a Robolectric AppCompat activity and checks how it switches between user
 * interface states and handles back presses while a fragment dialog is open. State changes are
 * requested with a supplier. The main looper is idled for a few seconds after each request so the
 * switch finishes before the current state is read. TestState gives the states a fixed name and
 * empty layout, measure and release hooks, so only the controller's own switching is exercised.
 */
package de.brilaro.android.core.ui.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import androidx.appcompat.app.AppCompatActivity;

import de.brilaro.android.core.fragment.IFragmentDialog;
import de.brilaro.android.core.fragment.IFragmentDialogContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import de.brilaro.android.core.ui.UIProperties;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UIControllerTest {

    public static class HostActivity extends AppCompatActivity {
        TestController controller;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // AppCompatActivity needs an AppCompat theme in place before super.onCreate.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
            // The controller is built with the activity and supplies the content view, so it
            // exists as soon as setup returns.
            controller = new TestController(this);
            setContentView(controller.getContentView());
        }
    }

    static class TestController extends UIController<HostActivity> {
        TestController(HostActivity activity) {
            super(activity, null);
        }

        @Override
        public boolean isDebug() {
            return false;
        }
    }

    public abstract static class TestState extends AbsUserInterfaceState<TestController> {
        TestState(TestController controller) throws SwitchingException {
            // Every state passes the same name, test, to the base class.
            super(controller, "test");
        }

        @Override
        protected boolean releasePriorStateChange(Runnable priorStateChangeRunnable) {
            return false;
        }

        @Override
        protected void release() {
        }

        @Override
        public void onLayout(boolean changed, int l, int t, int r, int b) {
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        }
    }

    /**
     * StateA and StateB differ only in class, which is what the assertions compare.
     */
    public static class StateA extends TestState {
        public StateA(TestController controller) throws SwitchingException {
            super(controller);
        }
    }

    public static class StateB extends TestState {
        public StateB(TestController controller) throws SwitchingException {
            super(controller);
        }
    }

    @Test
    public void forwardToSecondStateAndBackRebuildsTheFirst() {
        // the app's Application builds the UI properties before any screen measures itself
        UIProperties.create(new UIProperties.Builder(RuntimeEnvironment.getApplication()));
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        TestController controller = activity.controller;

        // The controller calls the supplier, and the new state is only current after the looper
        // has run.
        controller.setGoingForward(() -> new StateA(controller));
        // Three seconds of looper time covers any delayed steps of the switch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AbsUserInterfaceState<?> first = controller.getCurrentUIS();
        assertEquals(StateA.class, first.getClass());

        controller.setGoingForward(() -> new StateB(controller));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(StateB.class, controller.getCurrentUIS().getClass());

        assertTrue(controller.goBackward());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(StateA.class, controller.getCurrentUIS().getClass());
        // Going back builds a fresh StateA instead of reusing the first instance.
        assertNotSame(first, controller.getCurrentUIS());
    }

    @Test
    public void backPressedTwiceWhileADialogClosesClosesItOnce() {
        UIProperties.create(new UIProperties.Builder(RuntimeEnvironment.getApplication()));
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        TestController controller = activity.controller;
        controller.setGoingForward(() -> new StateA(controller));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // Single-element arrays give the anonymous class and the lambda counters they can change
        // while the captured variables stay effectively final.
        int[] dismissed = {0};
        int[] destroyed = {0};
        IFragmentDialog dialog = controller.createFragmentDialog(new IFragmentDialogContent() {
            IFragmentDialog mDialog;

            @Override
            public void onCreate(IFragmentDialog d) {
                // The dialog handed to onCreate is kept so getDialog can return it.
                mDialog = d;
            }

            @Override
            public void onDestroy(IFragmentDialog d) {
                destroyed[0]++;
            }

            @Override
            public View createContentView(IFragmentDialog d) {
                return new View(activity);
            }

            @Override
            public void onBeforeShow(IFragmentDialog d) {
            }

            @Override
            public void onBeforeDismiss(IFragmentDialog d) {
            }

            @Override
            public void onAfterDismiss(IFragmentDialog d) {
            }

            @Override
            public void onDismissRequested(IFragmentDialog d) {
            }

            @Override
            public IFragmentDialog getDialog() {
                return mDialog;
            }
        });
        // Counts dismiss callbacks, while onDestroy above counts how often the content is torn
        // down.
        dialog.setListenerOnDismiss(d -> dismissed[0]++);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // the second back press comes before the closing dialog has been removed
        assertTrue(controller.dispatchBackButtonClick());
        // The second press also reports true, even though the dialog is already closing.
        assertTrue(controller.dispatchBackButtonClick());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // One dismiss and one destroy show that the second press neither closed nor tore down the
        // dialog again.
        assertEquals(1, dismissed[0]);
        assertEquals(1, destroyed[0]);
    }
}
