/*
 * Prepares futures so that an optional action runs onBegin when a future's builder is attached. It
 * runs onEnd when the future succeeds, is cancelled, fails or has its error intercepted. Failures
 * also print the stack trace and open the shared exception dialog with the builder's retry and
 * cancel tasks. The action is shared by every future prepared here, while each prepare call gets
 * its own callback and stored builder.
 */
package de.brilaro.cewe.applib.core.ui.views.future;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.core.concurrent.FutureManager;

import java.util.concurrent.Future;

public class CustomActionFutureManager implements FutureManager {
    public interface CustomAction {
        void onBegin();

        void onEnd();
    }

    private final CustomAction mAction;
    private final UIController mController;

    public CustomActionFutureManager(UIController controller, CustomAction customAction) {
        mAction = customAction;
        mController = controller;
    }
    public CustomActionFutureManager(UIController controller) {
        this(controller, null); // the default action is nothing
    }

    @Override
    public <V> FutureEnvironmentBuilder<V> prepare(Future<V> future) {
        return new MyEnvironmentBuilder<>(future, new FutureManagerCallback<V>() {
            // Set in onAttached and read by onFailure for the retry and cancel tasks, so
            // attachment must happen before a failure is reported.
            private FutureEnvironmentBuilder<V> mBuilder;

            @Override
            public void onProgress(Object info) { }

            @Override
            public void onSuccess(V result) {
                if (mAction != null) {
                    mAction.onEnd();
                }
            }

            @Override
            public void onCancelled(V result) {
                if (mAction != null) {
                    mAction.onEnd();
                }
            }

            @Override
            public void onFailure(Throwable error) {
                if (mAction != null) {
                    mAction.onEnd();
                }

                error.printStackTrace();
                DefaultFutureManager.showExceptionDialog(mController.getContext(), error,
                        mBuilder.getFutureFailedTryAgainTask(),
                        mBuilder.getFutureFailedCancelTask(),
                        null);
            }

            @Override
            public void onAttached(FutureEnvironmentBuilder<V> builder) {
                mBuilder = builder;
                if (mAction != null) {
                    mAction.onBegin();
                }
            }

            @Override
            public void onErrorIntercepted(Throwable error) {
                if (mAction != null) {
                    mAction.onEnd();
                }
            }
        });
    }


    /**
     * Does nothing, so a dialog opened by onFailure is not closed here.
     */
    @Override
    public void dismiss() { }


    private class MyEnvironmentBuilder<V> extends FutureEnvironmentBuilder<V> {

        protected MyEnvironmentBuilder(Future<V> future, FutureManagerCallback<V> cb) {
            super(future, cb);
        }
    }
}
