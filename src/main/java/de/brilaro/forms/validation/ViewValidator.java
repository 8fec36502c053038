package de.brilaro.forms.validation;

import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.forms.R;
import de.brilaro.forms.validation.Validators.StringValidator;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import std.annotations.InMain;
import std.annotations.NotInMain;

/**
 * ViewValidator allows the chaining or attachment of tags to Views to feedback the form validation correctly
 */
@SuppressWarnings("unchecked")
public class ViewValidator {

    public interface StringValidationListener extends ValidationListener<StringValidator.ValidationState>{}

    public interface ValidationListener<T extends Validator.ValidationState> {
        /**
         * Will be called for each view after {@link #validate(boolean, ValidateView...)} everywhere in the main thread. If invalid a correction hint will be sent
         * along. If valid, null will be sent along.
         * @param validationState
         */
        @InMain
        void onValidation(T validationState);
    }


    /**
     * Add a de.brilaro.forms.validation.Validator instance to the view and link it to get a work feedback.
     * @param v
     * @param validator
     */
    public static void setValidator(View v, Validator validator){
        // Stored as a view tag, so it lives as long as the view and replaces any earlier
        // validator.
        v.setTag(R.id._vvx_validator_tag, validator);
    }

    /**
     * Add a ValidationListener to the view to receive feedback and e.g. show the correctism hint.
     * @param v
     * @param listener
     */
    public static void setOnStringValidatedListener(View v, StringValidationListener listener){
        setValidationListener(v, listener);
    }


    /**
     * Add a ValidationListener to the view to receive feedback and e.g. show the correctism hint.
     * @param v
     * @param listener
     */
    public static <T extends Validator.ValidationState> void setValidationListener(View v, ValidationListener<T> listener){
        setFeedback(v, listener);
    }

    /**
     * Add a ValidationListener to the view to receive feedback and e.g. show the correctism hint.
     * @param v
     * @param listener
     */
    public static <T extends Validator.ValidationState> void setFeedback(View v, ValidationListener<T> listener){
        // One listener per view; a later call overwrites the earlier one.
        v.setTag(R.id._vvx_feedback_tag, listener);
    }

    /**
     * Combines setFeedback and setValidator
     * @param v
     * @param validator
     * @param listener
     */
    public static <T extends Validator.ValidationState> void setValidatorFeedback(View v, Validator validator, ValidationListener<T> listener){
        setValidator(v, validator);
        setFeedback(v, listener);
    }


    /**
     * Retrieve the Validator or null by the view tag structure.
     * @param v
     * @return
     */
    public static Validator getValidator(View v){
        Object value = v.getTag(R.id._vvx_validator_tag);
        if (value != null){
            // A tag set under this id by other code would fail this cast with a
            // ClassCastException.
            return (Validator) value;
        }
        return null;
    }

    /**
     * Retrieve feedback handler or null by the view tag structure.
     * @param v
     * @return
     */
    public static ValidationListener getFeedback(View v){
        Object value = v.getTag(R.id._vvx_feedback_tag);
        if (value != null){
            return (ValidationListener) value;
        }
        return null;
    }


    /**
     * Returns true if the View is to be valid (assuming the default for views where no validator is linked)
     * @param view
     * @return
     * @throws InterruptedException
     */
    public static boolean viewIsValid(View view, AtomicReference<Validator.ValidationState> feedback) throws InterruptedException {
        Validator validator = getValidator(view);

        // Views without a validator count as valid and still get a valid state with a null hint,
        // so listeners always receive a state.
        if (validator != null){
            return validator.isValid(feedback);
        }else {
            // default
            synchronized (feedback){
                feedback.set(new Validator.ValidationState() {
                    @Nullable
                    @Override
                    public String getCorrectionHint() {
                        return null;
                    }

                    @Override
                    public boolean isValid() {
                        return true;
                    }
                });
                feedback.notifyAll();
            }
            return true;
        }
    }


    /**
     * Validates all views having a validator assigned in a parallelized multithreaded way.
     * @param abortOnInvalid aborts as early as possible
     * @param views views to validate
     * @return
     */
    public static boolean validateViews(boolean abortOnInvalid, View... views) throws InterruptedException{
        // Listeners are read once here, so changing a view's feedback tag during validation has no
        // effect on this run.
        ValidateView[] views2 = new ValidateView[views.length];
        for (int i=0;i<views.length; i++){
            ValidationListener feedback = getFeedback(views[i]);
            views2[i] = new ValidateView(views[i], feedback);
        }
        return validate(abortOnInvalid, views2);
    }

    public static class ValidateView {
        public ValidateView(View view, ValidationListener feedback) {
            this.view = view;
            this.feedback = feedback;
            // The enabled state is captured at construction, before any disabling, so it can be
            // restored afterwards.
            wasEnabled = view.isEnabled();
        }

        View view;
        ValidationListener feedback;
        boolean wasEnabled;
    }

    /**
     * Validates the given views in parallel and posts each result to its feedback listener in the main thread.
     * @param abortOnInvalid aborts as early as possible
     * @param views views to validate
     * @return true if all views are valid
     * @throws InterruptedException
     */
    public static boolean validate(boolean abortOnInvalid, final ValidateView... views) throws InterruptedException {
        ArrayList jobs = new ArrayList<>();

        final AtomicBoolean abort = new AtomicBoolean();
        final AtomicBoolean result = new AtomicBoolean(true);

        for (final ValidateView view : views){
            Forked.Job job = () -> {

                // Jobs not yet started after an invalid result give up by throwing, which Forked
                // is expected to treat as cancellation.
                if (abort.get()){
                    throw new InterruptedException();
                }

                final AtomicReference<Validator.ValidationState> feedback = new AtomicReference<Validator.ValidationState>();
                if (!viewIsValid(view.view, feedback)){
                    if (abortOnInvalid){
                        abort.set(true);
                    }
                    // Several jobs may write false concurrently; the flag only ever moves from
                    // true to false.
                    result.set(false);
                }

                if (view.feedback != null){
                    // Listeners run on the main thread even though validation runs on worker
                    // threads.
                    main.run(() -> view.feedback.onValidation(feedback.get()));
                }
            };
            jobs.add(job);
        }

        // Runs with one worker per available processor and returns only after the jobs have
        // finished or been cancelled.
        Forked.forked(jobs, Runtime.getRuntime().availableProcessors());

        return result.get();
    }

    interface OnAllViewsValidated {
        @NotInMain
        void onAllViewsValidated(boolean allValid);
    }

    /**
     * Recursively search in the view group all views having a de.brilaro.forms.validation.Validator assigned and validates
     * all views of the whole hierarchy. If desired, all involved views are disabled while validating and
     * re-enabled to their previous state afterwards.
     * @param abortOnInvalid
     * @param parent
     * @return
     * @throws InterruptedException
     */
    @NotInMain
    public static boolean validateRecursively(boolean abortOnInvalid, final ViewGroup parent, final boolean disableWhileValidating, OnAllViewsValidated callback) throws InterruptedException {
        final ArrayList<ValidateView> views = new ArrayList<ValidateView>();


        // The crawl stops descending at a view with a validator, so validators inside its children
        // are not collected.
        class Crawler {
            // crawl children
            void crawl(View v){
                Validator validator = getValidator(v);
                if (validator != null) {
                    ValidationListener feedback = getFeedback(v);
                    views.add(new ValidateView(v, feedback));

                    if (disableWhileValidating){
                        v.setEnabled(false);
                    }
                }else if (v instanceof ViewGroup){
                    ViewGroup root = (ViewGroup) v;
                    for (int i=0;i<root.getChildCount(); i++){
                        View child = root.getChildAt(i);
                        crawl(child);
                    }
                }
            }
        }

        final Crawler crawler = new Crawler();
        // The hierarchy is walked and views disabled on the main thread; this must finish before
        // validate reads the list.
        main.ran(() -> crawler.crawl(parent));


        boolean allValid;
        try {
            allValid = validate(abortOnInvalid, views.toArray(new ValidateView[views.size()]));
            if (callback != null){
                // The callback runs on the calling worker thread, before the views are enabled again.
                callback.onAllViewsValidated(allValid);

            }
        } finally {
            if (disableWhileValidating){
                // invoke main thread to perform re-enabling of views
                main.ran(() -> {
                    for (ValidateView view : views){
                        view.view.setEnabled(view.wasEnabled);
                    }
                });
            }
        }
        return allValid;
    }

    /**
     * Does not abort early and disables the affected views while validating. All those views get re-enabled afterwards.
     * @param parent
     * @return
     * @throws InterruptedException
     */
    @NotInMain
    public static boolean validateRecursively(ViewGroup parent, OnAllViewsValidated callback) throws InterruptedException{
        // No early abort, and views are disabled during validation.
        return validateRecursively(false, parent, true, callback);
    }

    /**
     * Does not abort early and disables the affected views while validating. All those views get re-enabled afterwards.
     * @param parent
     * @return
     * @throws InterruptedException
     */
    @NotInMain
    public static boolean validateRecursively(ViewGroup parent) throws InterruptedException{
        return validateRecursively(parent, null);
    }

}
