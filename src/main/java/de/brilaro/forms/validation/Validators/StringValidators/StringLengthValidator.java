/*
 * Accepts a string whose length lies within optional bounds, reporting the fixed correction hint
 * when a bound is broken and no hint when valid.
 */
package de.brilaro.forms.validation.Validators.StringValidators;

import de.brilaro.forms.validation.Validator;
import de.brilaro.forms.validation.Validators.StringValidator;

import java.util.concurrent.atomic.AtomicReference;

public abstract class StringLengthValidator extends StringValidator {
    /**
     * Both bounds start disabled until the constructor sets them.
     */
    int minLength = -1;
    int maxLength = -1;
    String correctionHint;

    /**
     * @param min -1 means no min check
     * @param max -1 means no max check
     */
    public StringLengthValidator(int min, int max, String correctionHint){
        minLength = min;
        maxLength = max;
        this.correctionHint = correctionHint;
    }

    @Override
    public boolean isValid(AtomicReference<Validator.ValidationState> validationStateSink) throws InterruptedException {
        String value = null;
        // Reads the value under this instance's lock, so it is serialized with other synchronized
        // calls on the validator.
        synchronized (this){
            value = getValue();
        }
        String hint = null;
        boolean valid = false;
        // A null value is invalid and is reported with a null hint.
        if (value != null){
            // The minimum applies only when above 0, so 0 and -1 both disable it; with min 3, "ab"
            // fails and gets the hint.
            if (minLength > 0 && value.length() < minLength ){
                hint = correctionHint;
            }else if (maxLength >= 0 && value.length() > maxLength){
                hint = correctionHint;
            }else {
                valid = true;
            }
        }
        sendCorrectionHint(validationStateSink, valid, value, hint);
        return valid;
    }
}
