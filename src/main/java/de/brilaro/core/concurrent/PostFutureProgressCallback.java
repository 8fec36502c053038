/*
 * Turns future callbacks into posts on a handler, so each subclass hook runs wherever that handler
 * executes its runnables rather than on the thread that completed the task. The handler comes from
 * the constructor or from the default handler of HandlerFactory. init stores the task and posts
 * onPreExecute; later onSuccess, onFailure and onProgressUpdate each post the matching abstract
 * hook.
 */
package de.brilaro.core.concurrent;

import java.util.concurrent.CancellationException;

/**
 * A future progress callback which posts all notifications through a handler.
 */
public abstract class PostFutureProgressCallback<Progress, Value> implements FutureProgressCallback<Progress, Value> {


    private IHandler mHandler;
    private ListenableFutureTask<Progress, Value> mTask;

    public PostFutureProgressCallback(final IHandler handler) {
        mHandler = handler;
    }

    public PostFutureProgressCallback() {
        mHandler = HandlerFactory.getInstance().getDefaultHandler();
    }

    /* package */ void init(final ListenableFutureTask<Progress, Value> task) {
        // Until init sets mTask, onSuccess cannot see cancellation and always posts onPostExecute.
        mTask = task;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onPreExecute();
            }
        });
    }

    protected abstract void onPreExecute();

    @Override
    public void onSuccess(final Value result) {
        // A task cancelled after it produced a value still reports through onCancelled, with that
        // value passed along.
        if(mTask != null && mTask.isCancelled()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onCancelled(result);
                }
            });
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onPostExecute(result);
                }
            });
        }
    }

    protected abstract void onCancelled(final Value result);

    protected abstract void onPostExecute(final Value result);

    @Override
    public void onFailure(final Throwable throwable) {
        throwable.printStackTrace();
        // Only the exact CancellationException class maps to onCancelled(null), because getClass
        // is compared; any subclass of it goes to onFailed.
        if(throwable != null && throwable.getClass() == CancellationException.class) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onCancelled(null);
                }
            });

        } else {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    onFailed(throwable);
                }
            });
        }
    }

    protected abstract void onFailed(final Throwable throwable);

    @Override
    public void onProgressUpdate(final Progress progress) {

        // Each update is posted separately, so several updates queue up in order on the handler
        // instead of running on the publishing thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onProgressUpdated(progress);
            }
        });
    }

    protected abstract void onProgressUpdated(final Progress progress);

}
