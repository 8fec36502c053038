/*
 * Future callback that never runs user code on the completing thread. Each outcome is posted to a
 * handler and dispatched there to the completed, cancelled or failed hook. onFinished always
 * follows, even when the hook throws. Subclasses override only the hooks they need.
 */
package de.brilaro.core.concurrent;

import java.util.concurrent.CancellationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link FutureCallback} which posts the outcome through a handler (by default the one of
 * {@link HandlerFactory}): {@link #onCompleted(Object)}, {@link #onCancelled(Object)} or {@link #onFailed(Throwable)},
 * then {@link #onFinished()}.
 */
public abstract class PostFutureCallback<V> implements FutureCallback<V> {

    private static final Logger log = LoggerFactory.getLogger(PostFutureCallback.class);

    private final IHandler mHandler;

    public PostFutureCallback() {
        // The no-argument form takes the default handler from HandlerFactory at construction time.
        this(HandlerFactory.getInstance().getDefaultHandler());
    }

    public PostFutureCallback(IHandler handler) {
        mHandler = handler;
    }

    @Override
    public void onSuccess(final V result) {
        // The result of post is ignored, so if the handler refuses the runnable, no hook runs at
        // all.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    onCompleted(result);
                } finally {
                    onFinished();
                }
            }
        });
    }

    @Override
    public void onFailure(final Throwable t) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // A cancellation arrives as a failure. It is routed to onCancelled with a null
                    // result, since no result exists.
                    if (t instanceof CancellationException) {
                        onCancelled(null);
                    } else {
                        onFailed(t);
                    }
                } finally {
                    onFinished();
                }
            }
        });
    }

    protected void onCompleted(V result) {
    }

    protected void onCancelled(V result) {
    }

    /**
     * By default a failure is only logged; override this to react to it.
     */
    protected void onFailed(Throwable t) {
        log.error("future failed", t);
    }

    /**
     * Called after each outcome, on the handler's thread.
     */
    public void onFinished() {
    }
}
