package de.brilaro.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
}
