package de.brilaro.forms.validation.Validators;

import de.brilaro.core.concurrent.Forked;
import de.brilaro.forms.validation.Validator;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Logical and, but for all Validators. If any Validator is false, the first false value will be sent to the ValidatorState return value, then the validation aborts.
 */
public class ParallelAndValidator implements Validator {
    /**
     * Sub-validators run at the same time, so each must tolerate concurrent calls.
     */
    Validator[] validators;
    public ParallelAndValidator(Validator... validators){
        this.validators = validators;
    }

    @Override
    public boolean isValid(final AtomicReference<ValidationState> sink) throws InterruptedException {
        // A null sink is allowed; the state is then collected in a sink of this call.
        final AtomicReference<ValidationState> validationStateSink = sink != null ? sink : new AtomicReference<ValidationState>();
        Validator[] subvalidators = null;

        synchronized (this){
            subvalidators = validators;
        }

        ArrayList jobs = new ArrayList<>(subvalidators.length);
        final AtomicReference<ValidationState> firstValidState = new AtomicReference<ValidationState>();

        for (final Validator v : subvalidators){
            jobs.add((Forked.Job) () -> {
                AtomicReference<ValidationState> itemState = new AtomicReference<ValidationState>();
                if (!v.isValid(itemState)) {
                    // Only the first failing validator's state reaches the sink; later failures
                    // are dropped by the null check.
                    synchronized (validationStateSink) {
                        if (validationStateSink.get() == null) {
                            validationStateSink.set(itemState.get());
                            validationStateSink.notifyAll();
                        }
                    }
                    // Throwing cancels the remaining sub-validator jobs once one has failed.
                    throw new InterruptedException();
                }else {
                    // Keeps whichever valid state comes first; it is used only if no validator
                    // fails.
                    firstValidState.compareAndSet(null, itemState.get());
                }
            });
        }

        Forked.forked(jobs, Runtime.getRuntime().availableProcessors());


        // If all passed, the sink gets the first valid state, or stays null with no validators;
        // null still counts as valid.
        synchronized (validationStateSink){
            if (validationStateSink.get() == null){
                validationStateSink.set(firstValidState.get());
                validationStateSink.notifyAll();
            }
        }
        ValidationState state = validationStateSink.get();
        return state == null || state.isValid();
    }
}
