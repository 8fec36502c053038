/*
 * Checks pattern validation of form fields under Robolectric, both for a field given a regexp
 * validator through FormFieldHelper and for fields the validating layout inflater creates from an
 * XML validatePattern attribute. Validity is asked through ViewValidator, which fills an
 * AtomicReference with the validation state so that the correction hint can be read back.
 */
package de.brilaro.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import de.brilaro.forms.layout.FormFieldHelper;
import de.brilaro.forms.validation.Validator;
import de.brilaro.forms.validation.Validators.StringValidators.StringRegexpValidator;
import de.brilaro.forms.validation.ViewValidator;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FormFieldPatternTest {

    @Test
    public void zipFieldRejectsWrongValueAndAcceptsRightOne() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText zip = new EditText(activity);
        // The anonymous validator reads the field's text on every call, so each later setText is
        // seen by the next check without rebuilding the validator.
        new FormFieldHelper(zip, new StringRegexpValidator() {
            @Override
            public String getRegexp() {
                return "[0-9]{5}";
            }

            @Override
            public String getCorrectionHintMessage() {
                return "five digits";
            }

            @Override
            public String getValue() {
                return zip.getText().toString();
            }
        });

        // "12a45" has five characters but a letter among them, so [0-9]{5} fails and the hint is
        // set; "26122" is five digits and leaves the hint null.
        zip.setText("12a45");
        AtomicReference<Validator.ValidationState> state = new AtomicReference<>();
        assertFalse(ViewValidator.viewIsValid(zip, state));
        assertEquals("five digits", state.get().getCorrectionHint());

        zip.setText("26122");
        state = new AtomicReference<>();
        assertTrue(ViewValidator.viewIsValid(zip, state));
        assertNull(state.get().getCorrectionHint());

        // without a sink, as the validator allows, the answer alone
        assertTrue(ViewValidator.getValidator(zip).isValid(null));
        zip.setText("12a45");
        assertFalse(ViewValidator.getValidator(zip).isValid(null));
    }

    /** In an activity whose inflater already has appcompat's factory: the validating factory joins it and the fields it creates get their XML validator. */
    @Test
    public void validatingInflaterJoinsTheActivitysFactory() throws Exception {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The AppCompat theme is set before setup, since appcompat's activity needs such a theme
        // when it is created.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        AppCompatActivity activity = controller.setup().get();
        FormFieldHelper.setupLayoutInflater(activity);

        // The attribute set carries only the pattern, so each created field's validator comes from
        // this XML attribute.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.validatePattern, "[0-9]{5}").build();
        for (String name : new String[]{"EditText", "com.google.android.material.textfield.TextInputEditText"}) {
            // A plain and a material text field name both go through the joined Factory2, with no
            // parent view.
            EditText field = (EditText) LayoutInflater.from(activity).getFactory2().onCreateView(null, name, activity, attrs);
            field.setText("12a45");
            // the XML validator reads the field on the main thread, so it is asked from another
            FutureTask<Boolean> valid = new FutureTask<>(() -> ViewValidator.viewIsValid(field, new AtomicReference<>()));
            new Thread(valid).start();
            // Robolectric runs the test on the main thread, so work posted there runs only while
            // the test idles the main looper; the loop keeps idling until the worker's answer is
            // in.
            while (!valid.isDone())
                shadowOf(Looper.getMainLooper()).idle();
            // The widget name serves as the failure message and shows which of the two fields
            // passed wrongly.
            assertFalse(name, valid.get());
        }
    }
}
