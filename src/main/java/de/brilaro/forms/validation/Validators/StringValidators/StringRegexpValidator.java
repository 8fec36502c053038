/*
 * Accepts a non-null string that fully matches a subclass-supplied regular expression, compiling
 * that expression once and reusing it on later runs.
 */
package de.brilaro.forms.validation.Validators.StringValidators;

import de.brilaro.forms.validation.Validator;
import de.brilaro.forms.validation.Validators.StringValidator;

import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

public abstract class StringRegexpValidator extends StringValidator {

    /**
     * Created lazily by prepare and kept for the lifetime of the instance, so a later change in
     * getRegexp's result is not seen.
     */
    PreparationState mPreparationState;

    /**
     * Synchronized so that concurrent first calls compile the pattern only once; a null regexp
     * leaves pattern null, which isValid treats as no pattern check.
     */
    protected synchronized PreparationState prepare(){
        if (mPreparationState != null){
            return mPreparationState;
        }
        mPreparationState = new PreparationState();
        mPreparationState.regexp = getRegexp();
        if (mPreparationState.regexp != null) {
            mPreparationState.pattern = Pattern.compile(mPreparationState.regexp);
        }
        return mPreparationState;
    }

    @Override
    public boolean isValid(AtomicReference<Validator.ValidationState> validationStateSink) throws InterruptedException {
        PreparationState state = null;
        String value = null;
        // Preparation and value reading share one lock, so a run sees a prepared state and a
        // consistent snapshot.
        synchronized (this) {
            state = prepare();
            value = getValue();
        }


        // A null value always fails, even when there is no pattern.
        if (value == null){
            sendCorrectionHint(validationStateSink, false, value, getCorrectionHintMessage());
            return false;
        }

        // matches() must cover the whole string: with "[0-9]+", "12" passes but "12a" fails.
        if (state.pattern != null && !state.pattern.matcher(getValue()).matches()){
            sendCorrectionHint(validationStateSink, false, value, getCorrectionHintMessage());
            return false;
        }

        // A valid result carries a null hint, as listeners expect.
        sendCorrectionHint(validationStateSink, true, value, null);

        return true;
    }

    /**
     * A null regexp accepts every non-null value.
     * @return
     */
    public abstract String getRegexp();

    /**
     * Prints a correction message if the value string does not match the regexp, e.g. "invalid email address"
     * @return
     */
    public abstract String getCorrectionHintMessage();

    /**
     * The current value to validate.
     * @return
     */
    @Override
    public abstract String getValue() throws InterruptedException;


    protected static class PreparationState {
        Pattern pattern;
        String regexp;
    }
}
