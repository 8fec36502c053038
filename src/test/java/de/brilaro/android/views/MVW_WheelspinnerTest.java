package de.brilaro.android.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ArrayAdapter;

import de.brilaro.android.core.ui.UIProperties;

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
        UIProperties.create(new UIProperties.Builder(RuntimeEnvironment.getApplication()));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
        adapter.add("1");
        adapter.add("2");
        MVW_Wheelspinner wheel = new MVW_Wheelspinner(activity);
        wheel.setAdapter(adapter);
        activity.setContentView(wheel);
        shadowOf(Looper.getMainLooper()).idle();

        adapter.clear();
        shadowOf(Looper.getMainLooper()).idle();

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

        assertEquals("wheels", 1, wheel.getChildCount());
    }
}
