package de.brilaro.forms.validation;

import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

/**
 * Use this if you want an in process validation like for fields. The validation process works in a complete parallel
 * sense. An implementation must be threadsafe and should not rely on the view objects because threads
 * will modify the view state, fetch data or do some in process processing.
 */
public interface Validator {
    /**
     * Snapshot of one validation run, handed to listeners after the check.
     */
    public interface ValidationState {
        boolean isValid();

        /**
         * If valid, null will be returned.
         * @return null if valid or a corrective hint if invalid
         */
        @Nullable
        String getCorrectionHint();
    }

    /**
     * A null sink is allowed; callers that pass one get the state set and are notified on it, so
     * waiters must synchronize on the sink itself.
     */
    public boolean isValid(@Nullable AtomicReference<ValidationState> validationStateSink) throws InterruptedException;


}
