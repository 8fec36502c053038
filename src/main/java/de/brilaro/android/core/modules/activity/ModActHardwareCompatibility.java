/*
 * Checks on a background task whether the device CPU model starts with an unsupported prefix,
 * compared case-insensitively, and stores a positive result as a boolean value. An incompatible
 * CPU makes the task throw. The failure callback then shows a cancelable dialog naming the CPU,
 * which finishes the activity when cancelled; otherwise onSuccess marks init complete. mIsReady
 * and mCPUModel are shared by the CPU info callback, the task and the failure dialog.
 */
package de.brilaro.android.core.modules.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;

import de.brilaro.android.core.app.ActivityModuleManager;
import de.brilaro.android.core.info.Info;
import de.brilaro.android.core.info.InfoCPU;
import de.brilaro.android.core.ui.Futures;
import de.brilaro.android.core.utils.UtilsStorage;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.app.ModuleLifecycle;
import de.brilaro.core.concurrent.FutureProgress;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ProgressCallable;

/**
 * A module which checks current device (CPU) for compatibility
 */

public class ModActHardwareCompatibility extends AbsModule {


    public ModActHardwareCompatibility(String id, ModuleDependency... dependencies) {
        super(id, dependencies);
    }

    public static final String MOD_ID_HARDWARE_COMPATIBILITY = ModActHardwareCompatibility.class.getName();

    /**
     * Starts true, but every run overwrites it with the stored value.
     */
    private boolean mIsCampatible = true;


    /**
     * Matched against the start of the lowercased model string.
     */
    public static final String[] UNSUPPORTED_CPUS = {
            "ARMv6",
            "ARMv5"
    };

    /**
     * Set by the InfoCPU onDone callback; the polling loop in isCPUCompatible waits on it.
     */
    private boolean mIsReady = false;
    /**
     * Empty until a model has been read, so a failure before then shows an empty CPU name.
     */
    private String mCPUModel = "";




    @Override
    public ModuleLifecycle onModuleCreate(ActivityModuleManager activityModuleManager) {

        IModFutureHandler futureHandler = getModuleManager()
                .getModule(IModFutureHandler.class);

        futureHandler.handleFuture(GCD.submit("checking hardware compatibility", new ProgressCallable<FutureProgress, Void>()  {


            // Starts gathering CPU info, then polls mIsReady every 200 ms. tries goes from 5 down
            // to -1, so after six sleeps, about 1.2 s, an unfinished query counts as compatible.
            // An interrupted sleep does not use up a try.
            private boolean isCPUCompatible() {

                InfoCPU info = new InfoCPU();
                info.gatherInfoIfNeeded(new Info.StatusListener() {
                    @Override
                    public void onStatus(float progress) {

                    }

                    @Override
                    public void onDone() {
                        mIsReady = true;
                    }
                });

                int tries = 5;
                while (!mIsReady) {
                    if (tries < 0) {
                        return true;
                    }
                    try {
                        Thread.sleep(200);
                        tries--;
                    } catch (InterruptedException e) {

                    }
                }

                // A null model becomes empty, which matches no prefix and so counts as compatible.
                mCPUModel = info.getModel();
                if (mCPUModel == null)
                    mCPUModel = "";

                for (int i = 0; i < UNSUPPORTED_CPUS.length; i++) {
                    // For example, "ARMv6-compatible processor" lowercases to a string starting
                    // with "armv6", so it returns false.
                    if (mCPUModel.toLowerCase().startsWith(UNSUPPORTED_CPUS[i].toLowerCase())) {
                        return false;
                    }
                }
                return true;
            }

            @Override
            public Void call() throws Exception

            {
                // Only a stored true skips the check. A stored false, or a missing value that
                // defaults to false, runs it again, so an incompatible device is checked on every
                // start.
                mIsCampatible = UtilsStorage.getBooleanValue(getContext(), "modHardwareCompStroredValue", false);
                if (!mIsCampatible) {
                    mIsCampatible = isCPUCompatible();
                    UtilsStorage.setBooleanValue(getContext(), mIsCampatible, "modHardwareCompStroredValue");
                }
                if (!mIsCampatible) {
                    // Throwing sends control to handleFailure below, which shows mCPUModel.
                    throw new RuntimeException("Hardware is not compatible");
                }
                return null;
            }
        }), new Futures.ViewOptions()).setTaskCallback(new Futures.TaskCallback<Void>() {
            @Override
            public void onSuccess(Void v) throws Exception {
                getModuleManager().setInitComplete(ModActHardwareCompatibility.this);
            }

            @Override
            public boolean handleFailure(final Throwable t)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Hardware compatibility error...");
                builder.setMessage("Your CPU: " + mCPUModel +" is not supported and can not execute this app.");
                builder.setCancelable(true);
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        getModuleManager().getContext().finish();
                    }
                });
                AlertDialog d = builder.create();
                d.show();
                return true;
            }
        });

        // Completion is reported later, and this class calls setInitComplete only from onSuccess.
        return ModuleLifecycle.ASYNCHRONOUS;
    }
}
