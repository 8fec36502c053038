/*
 * Gives every prepared future a callback whose methods are all empty, so progress, results,
 * cancellation and errors are dropped and nothing is shown. dismiss likewise does nothing.
 */
package de.brilaro.cewe.applib.core.ui.views.future;

import de.brilaro.core.concurrent.FutureManager;

import java.util.concurrent.Future;

/** Prepares future but gives up without any dialog */
public class SilentFutureManager implements FutureManager {

    @Override
    public <V> FutureEnvironmentBuilder<V> prepare(Future<V> future) {
        // Each call wraps the future in a new builder; the manager itself keeps no state.
        return new MyEnvironmentBuilder<>(future, new FutureManagerCallback<V>() {
            @Override
            public void onProgress(Object info) {

            }

            @Override
            public void onSuccess(V result) {

            }

            @Override
            public void onCancelled(V result) {

            }

            @Override
            public void onFailure(Throwable error) {

            }

            @Override
            public void onAttached(FutureEnvironmentBuilder<V> builder) {

            }

            @Override
            public void onErrorIntercepted(Throwable error) {

            }
        });
    }

    @Override
    public void dismiss() {

    }


    /**
     * Only forwards to the FutureEnvironmentBuilder constructor.
     */
    private class MyEnvironmentBuilder<V> extends FutureEnvironmentBuilder<V> {

        protected MyEnvironmentBuilder(Future<V> future, FutureManagerCallback<V> cb) {
            super(future, cb);
        }
    }
}
