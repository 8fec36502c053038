/*
 * Base for validators that judge one string value: a subclass supplies getValue and its own
 * isValid, then reports through sendCorrectionHint. That helper wraps the valid flag, the checked
 * value and the hint in a CValidationState and publishes it into the caller's sink. The extended
 * ValidationState carries the exact string that was judged, so a listener need not read the field
 * again.
 */
package de.brilaro.forms.validation.Validators;

import de.brilaro.forms.validation.Validator;

import java.util.concurrent.atomic.AtomicReference;

/**
 * String validators normally receive the currently entered String from UI elements.
 */
public abstract class StringValidator implements Validator{

    /**
     * Maintains a snapshot of values at the moment of validation.
     */
    public interface ValidationState extends Validator.ValidationState {
        /**
         * The value as it was read for this validation run, which may differ from the field's
         * current content.
         */
        String getValue();
    }

    /**
     * Send a validation state change for a serial computation to the class instance.
     */
    public static class CValidationState implements ValidationState{
        boolean valid;
        String value;
        String hint;

        public CValidationState(boolean valid, String value, String hint) {
            this.valid = valid;
            this.value = value;
            this.hint = hint;
        }

        @Override
        public boolean isValid() {
            return valid;
        }

        public void setValid(boolean valid) {
            this.valid = valid;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getCorrectionHint() {
            return hint;
        }

        /**
         * Despite its name this replaces the stored hint.
         */
        public void getCorrectionHint(String correctionHint) {
            this.hint = correctionHint;
        }
    }

    /**
     * Does nothing for a null sink. Otherwise it overwrites any earlier state and calls notifyAll
     * under the sink's monitor, which wakes any thread waiting on that same sink object.
     */
    protected static void sendCorrectionHint(AtomicReference<Validator.ValidationState> validationStateSink, boolean isValid, String value, String correctionHint){
        if (validationStateSink != null){
            synchronized (validationStateSink){
                validationStateSink.set(new CValidationState(isValid, value, correctionHint));
                validationStateSink.notifyAll();
            }
        }
    }

    /**
     * May block or be interrupted, since subclasses may have to fetch the value from another
     * thread.
     */
    public abstract String getValue() throws InterruptedException;
}
