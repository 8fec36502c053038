/*
 * Moves listener work onto a handler: the assignment call only posts a task, and subclasses do the
 * work in postAssigned.
 */
package de.brilaro.core.beans.property;

import de.brilaro.core.concurrent.IHandler;

/**
 * A listener which hands each assignment to {@link #postAssigned} on the handler's thread.
 */
public abstract class AssignedListenerPost<T> implements AssignedListener<T> {

    private final IHandler mHandler;

    public AssignedListenerPost(IHandler handler) {
        mHandler = handler;
    }

    @Override
    public void assigned(final ObservableValue<? extends T> property, final T oldValue, final T newValue) {
        // Old and new values are captured at assignment time. By the time postAssigned runs, the
        // property may already hold a later value.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                postAssigned(property, oldValue, newValue);
            }
        });
    }

    public abstract void postAssigned(ObservableValue<? extends T> property, T oldValue, T newValue);
}
