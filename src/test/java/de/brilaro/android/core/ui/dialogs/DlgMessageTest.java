package de.brilaro.android.core.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DlgMessageTest {

    @Test
    public void clickedButtonReportsItsResultAndDialogCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> results = new ArrayList<>();

        DialogMessage dlg = Dlg.buildMessage(activity)
                .setTitle("Delete")
                .setMessage("Delete the photo?")
                .addButton("No", d -> {
                    results.add("no");
                    d.dismiss();
                })
                .addButton("Yes", d -> {
                    results.add("yes");
                    d.dismiss();
                })
                .create()
                .show();
        assertTrue(dlg.isShowing());

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // buttons fill the negative, neutral and positive slots in the order they were added
        alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("yes"), results);
        assertFalse(dlg.isShowing());
    }
}
