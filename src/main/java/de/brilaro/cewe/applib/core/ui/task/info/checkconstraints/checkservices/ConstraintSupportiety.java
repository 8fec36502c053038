/*
 * Tests crash reporting by silently submitting a synthetic RuntimeException through
 * ServiceAndroidCrashUI and waiting for the outcome. The completion callback runs in the
 * background and completes a SettableFuture, and check() blocks on that future. Success becomes
 * OK, failure becomes PROBLEM, and interruption or an execution failure becomes FATAL.
 */
package de.brilaro.cewe.applib.core.ui.task.info.checkconstraints.checkservices;

import android.text.SpannableStringBuilder;

import de.brilaro.android.core.app2.service.ServiceAndroidCrashUI;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.info.checkconstraints.CheckConstraint;
import de.brilaro.core.concurrent.SettableFuture;

import java.util.concurrent.ExecutionException;

import std.Result;
import std.concurrent.Exec;
import std.services.Services;

public class ConstraintSupportiety implements CheckConstraint {

    /**
     * Controller through which the crash UI service is looked up.
     */
    UIController mController = null;

    ConstraintSupportiety(UIController controller){
        mController = controller;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public CheckResult check() {
        SettableFuture<Boolean> future = SettableFuture.create();
        // The exception is tagged with the current thread, so the report refers to the thread that
        // runs check().
        Services.runOnce(mController, ServiceAndroidCrashUI.class, ui ->
            ui.submitSilently(Thread.currentThread(),
                new RuntimeException("Crash for services.check"))
                .whenDone(Exec.inBackground(), res -> {
                    if(res.isOk()) {
                        future.set(true);
                    } else {
                        future.set(false);
                    }
                    // The result is passed on unchanged; the callback only records whether it was
                    // ok.
                    return res;
                }));

        Boolean result = null;
        try {
            // get() blocks until the callback sets a value, with no timeout.
            result = future.get();
            if (result) {
                return CheckResult.OK;
            } else {
                return CheckResult.PROBLEM;
            }
        } catch (InterruptedException | ExecutionException e) {
            return CheckResult.FATAL;
        }
    }

    @Override
    public SpannableStringBuilder getDescription() {
        return new SpannableStringBuilder("Supportiety funktioniert");
    }
}
