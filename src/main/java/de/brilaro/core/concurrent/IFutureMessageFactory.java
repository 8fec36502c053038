/*
 * Deprecated contract for a factory that attaches a Future to a configurable message dialog and
 * returns an ITaskControl, through which callers set a TaskCallback or cancel the task.
 * BasicMessageOptions bundles observable properties for the dialog's title, message, progress and
 * cancel behaviour, with defaults set in its constructor.
 */
package de.brilaro.core.concurrent;

import de.brilaro.core.beans.property.ObjectProperty;
import de.brilaro.core.beans.property.Property;

import java.util.concurrent.Future;

/**
 * The FutureMessageFactory allows to build a customizable message dialog, which reimplements
 * an interface for using a {@link Future} as comfortable, as possible.
 */
@Deprecated
public interface IFutureMessageFactory<Options> {


    /**
     * Handle returned for each attached future; cancel takes the same interrupt flag as
     * Future.cancel.
     */
    interface ITaskControl<E> {
        void setTaskCallback(TaskCallback<E> taskCallback);

        void cancel(boolean mayInterruptIfRunning);
    }

    <E> ITaskControl<E> futureAttached(Future<E> future, Options options);

    <E> ITaskControl<E> futureAttached(Future<E> future);

    /**
     * Every hook is an empty default, so subclasses override only the events they need.
     */
    abstract class TaskCallback<E> {

        public void onSuccess(E objectProperty) throws Exception {
        }

        ;

        public void onFailure(Throwable t) {
        }

        ;

        public void onFinished() {
        }

        ;

        public void onCanceled() {
        }

        ;

        /**
         * If you throw an Exception during the call {@link #onSuccess(Object)},
         * this implementation can handle if by returning true
         */
        public boolean handleFailure(Throwable throwable) {
            // With this default, a failure thrown from onSuccess is reported as not handled.
            return false;
        }
    }

    public static class BasicMessageOptions {
        private final Property<Boolean> canceable;
        private final Property<String> message;
        private final Property<String> title;
        private final Property<Float> progress;
        private final Property<Integer> maximum;
        private final Property<Boolean> indeterminate;
        private final Property<Boolean> interruptWhenCancel;

        /**
         * Defaults are not cancelable, no title or message, an indeterminate progress of 0 out of
         * 100, and no interrupt on cancel.
         */
        public BasicMessageOptions() {
            canceable = new ObjectProperty<Boolean>(false);
            message = new ObjectProperty<String>(null);
            title = new ObjectProperty<String>(null);
            progress = new ObjectProperty<Float>(0f);
            maximum = new ObjectProperty<Integer>(100);
            indeterminate = new ObjectProperty<Boolean>(true);
            interruptWhenCancel = new ObjectProperty<Boolean>(false);
        }


        public Property<Integer> propertyMaximum() {
            return maximum;
        }

        public Property<Boolean> propertyCanceable() {
            return canceable;
        }

        public Property<String> propertyMessage() {
            return message;
        }

        public Property<Float> propertyProgress() {
            return progress;
        }

        public Property<Boolean> propertyIndeterminate() {
            return indeterminate;
        }

        public Property<String> propertyTitle() {
            return title;
        }

        /**
         * Unboxes the property value, so setting that property to null makes this call throw
         * NullPointerException.
         */
        public boolean interruptWhenCancel() {
            return interruptWhenCancel.getValue();
        }

        public Property<Boolean> propertyInterruptWhenCancel() {
            return interruptWhenCancel;
        }

    }


}
