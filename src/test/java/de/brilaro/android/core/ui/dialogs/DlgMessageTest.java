/*
 * Robolectric tests of the dialog helpers: a message dialog from Dlg.buildMessage and its button
 * callbacks, and WaitingDialog reporting its dismiss after a user cancel. They also cover the
 * shared progress dialog's rows for tasks started by Dlg.showTask, and the message shown by
 * DialogBuilderFactory.showProgressDialog. Each test builds an activity, opens a dialog, and idles
 * the main looper so posted UI work runs before the assertions. Tests that build views first
 * create UIProperties or set the default handler.
 */
package de.brilaro.android.core.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.TaskListener;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.ViewProgressTaskList;
import de.brilaro.core.concurrent.HandlerFactory;
import de.brilaro.core.concurrent.SettableFuture;
import de.brilaro.lib.app2.HandlerAndroid;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import std.Optional;
import std.Result;
import std.concurrent.Task;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DlgMessageTest {

    @Test
    public void clickedButtonReportsItsResultAndDialogCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> results = new ArrayList<>();

        // Each button's callback records its label and then dismisses the dialog itself.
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
        // Idling runs the click handling the button posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("yes"), results);
        // The dismiss in the callback must have closed the dialog.
        assertFalse(dlg.isShowing());
    }

    @Test
    public void waitingDialogCancelledByTheUserReportsItsDismissWhenTheTaskEnds() {
        // the app's Application builds the UI properties before any view uses them
        UIProperties.create(new UIProperties.Builder(RuntimeEnvironment.getApplication()));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> events = new ArrayList<>();

        WaitingDialog wait = new WaitingDialog(activity, true, null);
        wait.setOnDismiss(() -> events.add("dismissed"));
        shadowOf(Looper.getMainLooper()).idle();

        // the user cancels while the task still holds its reference, then the task ends
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Releasing the task's reference is what lets the dismiss be reported; the two-second idle
        // runs any posted work, and the single expected entry rules out a second report.
        wait.release();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(List.of("dismissed"), events);
    }

    @Test
    public void finishedTaskLeavesTheProgressDialogWhileAnotherStillRuns() {
        UIProperties.create(new UIProperties.Builder(RuntimeEnvironment.getApplication()));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Task.SettableTask<String> first = Task.SettableTask.create();
        Task.SettableTask<String> second = Task.SettableTask.create();

        Dlg.showTask(activity, Optional.none(), ViewProgressTaskList.TaskType.NOT_CANCELABLE, first);
        Dlg.showTask(activity, Optional.none(), ViewProgressTaskList.TaskType.NOT_CANCELABLE, second);
        // Only the first task completes; the second stays pending.
        first.set(Result.ok("done"));
        shadowOf(Looper.getMainLooper()).idle();

        // The first child of the dialog's current view holds one row per running task, so once the
        // first task finishes, only the second's row is left.
        ViewProgressTaskList rows = TaskListener.getInstance().getDialogInstance(activity).getCurrentView();
        assertEquals(1, ((android.view.ViewGroup) rows.getChildAt(0)).getChildCount());
    }

    @Test
    public void progressDialogOfATaskShowsItsMessage() {
        // the app's start posts the default handler's work to the main looper
        HandlerFactory.getInstance().setDefaultHandler(new HandlerAndroid(Looper.getMainLooper()));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        DialogBuilderFactory.showProgressDialog(activity, TextRes.from("Backup"), TextRes.from("Zip to backup.zip"),
                SettableFuture.create());
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        // The shown message must be the message text passed in, not the title.
        assertEquals("Zip to backup.zip", String.valueOf(shadowOf(shown).getMessage()));
    }
}
