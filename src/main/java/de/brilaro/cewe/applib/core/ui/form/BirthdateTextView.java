/*
 * Birth-date field that keeps the chosen date in a Calendar and shows it in a localized pattern,
 * while callers pass and receive "yyyy-MM-dd'T'HH:mm:ss" strings. A click opens a DatePickerDialog
 * preset to the stored date. The picked day, set to midnight, goes through setText, which parses
 * it back, updates the Calendar, shows the local form and clears the error. getText rebuilds the
 * formatted string from the Calendar. The hosting context must be a FragmentActivity.
 */
package de.brilaro.cewe.applib.core.ui.form;

import android.app.Activity;
import android.content.Context;
import android.text.Spanned;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.xtci.internal.ReloadableResourcesCache;
import de.brilaro.core.text.UtilText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.slf4j.LoggerFactory;

public class BirthdateTextView extends EditTextWithHint
{

    /**
     * Static and shared by all instances. The pattern has no time zone, so parsing and formatting
     * use the default zone; for example 4 March 2001 at midnight formats as "2001-03-04T00:00:00".
     */
    static private SimpleDateFormat mXTCIDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * Starts at the current time, so the first picker opens on today's date.
     */
    private Calendar mInternalDate;

    public BirthdateTextView(Context context)
    {
        super(context);
        mInternalDate = Calendar.getInstance();
        setTextColor(getContext().getResources().getColor(R.color.href));
        setSecondaryHint(R.string.form_address_birthdate_empty_hint);
        setOnClickListener(v -> {
            DatePickerDialog datePickerDialog = DatePickerDialog.newInstance((view, year, monthOfYear, dayOfMonth) -> {
                // The picker's monthOfYear goes straight into Calendar.MONTH, matching how the
                // dialog is seeded with Calendar.MONTH below.
                mInternalDate.set(Calendar.YEAR, year);
                mInternalDate.set(Calendar.MONTH, monthOfYear);
                mInternalDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // Zeroing the time makes every picked date format as T00:00:00, so the string
                // depends only on the chosen day.
                mInternalDate.set(Calendar.HOUR_OF_DAY, 0);
                mInternalDate.set(Calendar.MINUTE, 0);
                mInternalDate.set(Calendar.SECOND, 0);
                // Goes through setText so both the Calendar and the display are updated by the
                // same parsing path.
                setText(createXTCIDateFromDate(mInternalDate.getTime()));
            }, mInternalDate.get(Calendar.YEAR), mInternalDate.get(Calendar.MONTH), mInternalDate.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.setTitle(mHintText.getText().toString());
            // The context is cast directly, so a context that is not a FragmentActivity throws
            // ClassCastException on click.
            datePickerDialog.show(((androidx.fragment.app.FragmentActivity) getContext()).getSupportFragmentManager(), "Timepicker");
        });
    }

    @Override
    public void setText(String text)
    {
        Date birthDate = createDateFromXTCIDate(text);
        // Text that fails to parse yields null, and then the Calendar, the displayed text and the
        // error stay unchanged.
        if (birthDate != null)
        {
            mInternalDate.setTime(birthDate);
            super.setText(createLocalDateStringFromDate(birthDate, getContext()));
            setError(null);
        }
    }

    @Override
    public void setText(Spanned spanned)
    {
        Date birthDate = createDateFromXTCIDate(spanned.toString());
        if (birthDate != null)
        {
            mInternalDate.setTime(birthDate);
            super.setText(createLocalDateStringFromDate(birthDate, getContext()));
            setError(null);
        }
    }

    @Override
    public String getText()
    {
        // The display holds the localized string, so the returned value is rebuilt from the
        // Calendar; empty or null display text is returned as is.
        String text = super.getText();
        if (text != null && !text.isEmpty())
        {
            return createXTCIDateFromDate(mInternalDate.getTime());
        }
        return text;
    }

    static public Date createDateFromXTCIDate(String dateString)
    {
        Date date = null;
        try
        {
            // Returns null when parsing fails, after logging the rejected input.
            date = mXTCIDateFormat.parse(dateString);
        }
        catch (ParseException e)
        {
            LoggerFactory.getLogger(ReloadableResourcesCache.class).error("Could not parse String: " + dateString);
        }
        return date;
    }

    private String createXTCIDateFromDate(Date date)
    {
        if (date != null)
        {
            return mXTCIDateFormat.format(date);
        }
        return null;
    }

    static public String createLocalDateStringFromDate(Date date, Context context)
    {
        if (date != null)
        {
            // The display pattern comes from the form_address_birthdate_pattern string resource,
            // so it can differ between locales.
            return UtilText.createSimpleDateFormat(context.getString(R.string.form_address_birthdate_pattern)).format(date);
        }
        return null;
    }
}
