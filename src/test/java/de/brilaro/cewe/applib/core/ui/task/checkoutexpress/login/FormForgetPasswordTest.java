/*
 * Checks that the forgotten-password form keeps its e-mail field, and the address already put into
 * it, when it switches to its company layout.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.ContextThemeWrapper;
import android.widget.LinearLayout;

import de.brilaro.cewe.applib.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FormForgetPasswordTest {

    /** A layout change of the form, as in its dialog, keeps the e-mail field and what was typed. */
    @Test
    public void changeLayoutKeepsTheEmailField() {
        // A context wrapped in the app theme, so the form's layouts can resolve the theme's
        // attributes when they inflate.
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        FormForgetPassword form = new FormForgetPassword(context);
        // The form has a parent before its layout changes.
        new LinearLayout(context).addView(form);
        form.setPartialForm("ben@example.org");

        form.setCompanyLayout(true);

        // The field must be found again in the new layout, and it must still hold the address set
        // before the switch.
        assertNotNull(form.findViewById(R.id.ed_email));
        assertEquals("ben@example.org", form.getEmail());
    }
}
