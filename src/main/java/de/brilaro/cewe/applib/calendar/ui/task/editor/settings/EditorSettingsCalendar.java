/*
 * Builds and reads the calendar setup controls: start month and start year spinners, country and
 * language spinners, and a holiday checkbox. The controls can be created in two ways, either
 * through the addView… methods, which add them to a ViewConfiguration, or through the inner
 * ViewStartDate, ViewHolidayConfiguration and ViewHoliday layouts. Both ways assign the same
 * widget fields, so the getters and setters act on whichever widgets were built last. The month,
 * year and country lists are built lazily on first request and then cached, and the month
 * spinner's positions line up with the zero-based month indexes.
 */
package de.brilaro.cewe.applib.calendar.ui.task.editor.settings;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.calendar.R;
import de.brilaro.cewe.applib.core.modules.CWMSetup;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.form.SpinnerWithHint;
import de.brilaro.cewe.applib.core.ui.task.editor.configuration.ViewConfiguration;
import de.brilaro.cewe.applib.core.ui.views.DefaultSpinnerStyleArrayAdapter;
import de.brilaro.cewe.calendar.CalendariumSettings;
import de.brilaro.cewe.resources.TranslationProvider;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.core.i18n.CountryCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Calendar settings.
 * <ul>
 * <li>Start month and start year of the calendar
 * <li>Country and language
 * <li>If holidays are shown
 * </ul>
 */
public abstract class EditorSettingsCalendar {

    private static final boolean DEBUG_DISABLE_HOLIDAYS = false;

    private SpinnerWithHint mSpinnerMonth;
    private SpinnerWithHint mSpinnerYear;
    private SpinnerWithHint mSpinnerCountry;
    private SpinnerWithHint mSpinnerLanguage;
    private CheckBox mCbHolidays;
    /**
     * Lazily built caches behind the spinners; null means "not built yet", which is why
     * setYearValue resets mYear to null to force a rebuild.
     */
    private HashMap<CountryCode, String> mCountry;
    private ArrayList<String> mYear;
    private Map<String, Integer> mMonths;
    /**
     * Supplies the activity used as context, its resources, and module lookup for the locale and
     * translations.
     */
    private UIController mController;
    /**
     * Kept so setYearValue can clear and refill the year list in place without replacing the
     * spinner's adapter.
     */
    private AdapterConfigCalendar mAdapterYear;

    /**
     * The initial value is always overwritten in the constructor by the current year.
     */
    private int yearStart = 2014;
    /**
     * Number of consecutive years offered: with the current year Y the list is Y, Y+1, Y+2, Y+3,
     * Y+4.
     */
    private static final int YEAR_COUNT = 5;

    /**
     * Creates no views; one of the view builders must run before any getter or setter, since those
     * dereference widget fields that are still null until then.
     */
    public EditorSettingsCalendar(UIController controller) {
        mController = controller;
        yearStart = Calendar.getInstance().get(Calendar.YEAR);
    }

    /**
     * Get the start month defined by spinner configuration.
     */
    public CalendariumSettings.Month getStartMonth() {
        // The selected month name is looked up in the month map to get its zero-based index, which
        // picks the enum constant by ordinal; for example, the third name maps to 2, giving
        // values()[2]. If the selected text were not a key, get would return null and unboxing it
        // would throw a NullPointerException.
        return CalendariumSettings.Month.values()[getValuesMonths().get(mSpinnerMonth.getSelectedItem())];
    }

    /**
     * Get the start year defined by spinner configuration.
     */
    public int getStartYear() {
        // The year items are plain decimal strings built by getValuesYear or setYearValue, so
        // parseInt accepts them.
        return Integer.parseInt(mSpinnerYear.getSelectedItem().toString());
    }


    /**
     * Returns the translated display name of the country, not its CountryCode.
     */
    public String getCountry() {
        return mSpinnerCountry.getSelectedItem().toString();
    }

    /**
     * Returns one of the two-letter language codes listed in getValuesLanguage, for example "de".
     */
    public String getLanguage() {
        return mSpinnerLanguage.getSelectedItem().toString();
    }

    public boolean isHolidays() {
        return mCbHolidays.isChecked();
    }

    /**
     * Add the holiday checkbox row.
     */
    public void addViewHolidayConfiguration(ViewConfiguration viewConfigurations) {
        AppCompatActivity context = mController.getContext();
        TextView textView = new TextView(context);
        textView.setText(R.string.calendar_configurations_holiday);
        mCbHolidays = new CheckBox(context);
        // Starts unchecked; setHolidays sets the stored state afterwards.
        mCbHolidays.setChecked(false);
        viewConfigurations.addRow(textView, mCbHolidays);
    }

    public void addViewStartDate(ViewConfiguration viewConfiguration) {
        AppCompatActivity context = mController.getContext();
        mSpinnerMonth = new SpinnerWithHint(context);
        mSpinnerMonth.setHint(R.string.calendar_configurations_start_month);
        // The month names come from a LinkedHashMap key set, so spinner position i holds the name
        // mapped to index i; setMonthValue relies on this to use the month number directly as a
        // position.
        AdapterConfigCalendar adapter = new AdapterConfigCalendar(context, android.R.layout.simple_spinner_dropdown_item, new ArrayList<String>(getValuesMonths().keySet()));
        mSpinnerMonth.setAdapter(adapter);
        viewConfiguration.addView(mSpinnerMonth);

        // Year selection
        mSpinnerYear = new SpinnerWithHint(context);
        mSpinnerYear.setHint(R.string.calendar_configurations_start_year);
        mAdapterYear = new AdapterConfigCalendar(context, android.R.layout.simple_spinner_dropdown_item, getValuesYear());
        mSpinnerYear.setAdapter(mAdapterYear);
        viewConfiguration.addView(mSpinnerYear);
    }


    /**
     * Add locale configuration (Language and Country)
     */
    public void addViewLocaleConfiguration(ViewConfiguration viewConfiguration) {
        AppCompatActivity context = mController.getContext();
        mSpinnerCountry = new SpinnerWithHint(context);
        mSpinnerCountry.setHint(R.string.calendar_configurations_country);
        AdapterConfigCalendar adapter = new AdapterConfigCalendar(context, android.R.layout.simple_spinner_dropdown_item, new ArrayList<String>(getValuesCountries().values()));

        mSpinnerCountry.setAdapter(adapter);
        viewConfiguration.addView(mSpinnerCountry);

        mSpinnerLanguage = new SpinnerWithHint(context);
        mSpinnerLanguage.setHint(R.string.calendar_configurations_language);
        AdapterConfigCalendar languageAdapter = new AdapterConfigCalendar(context, android.R.layout.simple_spinner_dropdown_item, getValuesLanguage(context));
        mSpinnerLanguage.setAdapter(languageAdapter);

        viewConfiguration.addView(mSpinnerLanguage);

    }

    /**
     * Returns the cached list itself rather than a copy, so the element that setYearValue inserts
     * at the front stays in the cache until mYear is reset.
     */
    public ArrayList<String> getValuesYear() {
        if (mYear == null) {
            mYear = new ArrayList<String>(YEAR_COUNT);

            for (int i = 0; i < YEAR_COUNT; i++) {
                mYear.add("" + (yearStart + i));
            }
        }
        return mYear;
    }

    /**
     * Maps each localized month name to its zero-based index in resource order. The names are read
     * from app resources, so they follow the app's current language. If two resource strings had
     * the same text, the later put would replace the earlier one, leaving fewer than twelve keys
     * and shifting the spinner positions.
     */
    private Map<String, Integer> getValuesMonths() {
        if (mMonths == null) {
            Resources resources = mController.getContext().getResources();
            mMonths = new LinkedHashMap<String, Integer>();
            mMonths.put(resources.getString(R.string.calendar_month_1), 0);
            mMonths.put(resources.getString(R.string.calendar_month_2), 1);
            mMonths.put(resources.getString(R.string.calendar_month_3), 2);
            mMonths.put(resources.getString(R.string.calendar_month_4), 3);
            mMonths.put(resources.getString(R.string.calendar_month_5), 4);
            mMonths.put(resources.getString(R.string.calendar_month_6), 5);
            mMonths.put(resources.getString(R.string.calendar_month_7), 6);
            mMonths.put(resources.getString(R.string.calendar_month_8), 7);
            mMonths.put(resources.getString(R.string.calendar_month_9), 8);
            mMonths.put(resources.getString(R.string.calendar_month_10), 9);
            mMonths.put(resources.getString(R.string.calendar_month_11), 10);
            mMonths.put(resources.getString(R.string.calendar_month_12), 11);
        }
        return mMonths;
    }

    /**
     * Selects the first country entry.
     *
     * @param country Country code of current stored value
     */
    public void setCountryValue(CountryCode country) {
        // Called so the country cache exists; position 0 is whatever the HashMap iterates first,
        // not necessarily the first code added in getValuesCountries.
        getValuesCountries();
        mSpinnerCountry.setSelection(0);
    }

    /**
     * @param month Month configurated for the task.
     */
    public void setMonthValue(int month) {
        // Only the values 0 to 11 pass this check, and each of them equals its spinner position.
        // For example, 4 selects the fifth name, while 12 or -1 fall back to position 0.
        if (getValuesMonths().values().contains(month)) {
            mSpinnerMonth.setSelection(month);
        } else {
            mSpinnerMonth.setSelection(0);
        }
    }

    /**
     * @param year Year configured for the task.
     */
    public void setYearValue(int year) {
        // A year earlier than the current year is kept by putting it in front of the regular
        // range. With current year Y and year Y-2, the list becomes Y-2, Y, …, Y+4 (six entries)
        // and position 0 is selected.
        if (year < yearStart) {
            mAdapterYear.clear();
            // Discarding the cache also drops any year prepended by an earlier call, so the list
            // never grows beyond one extra entry.
            mYear = null;
            ArrayList<String> years = getValuesYear();
            // This inserts into the cached list that getValuesYear returned, so later
            // getValuesYear calls also see the prepended year.
            years.add(0, Integer.toString(year));
            mAdapterYear.addAll(years);
            mSpinnerYear.setSelection(0);

        } else {
            mAdapterYear.clear();
            mYear = null;
            mAdapterYear.addAll(getValuesYear());
            // Years after the five-year range are not added; for example, Y+7 is not found, so the
            // spinner falls back to position 0, the current year.
            if (getValuesYear().contains("" + year)) {
                mSpinnerYear.setSelection(getValuesYear().indexOf("" + year));
            } else {
                mSpinnerYear.setSelection(0);
            }

        }
    }

    /**
     * @param holidays Status of the holiday checkbox.
     */
    public void setHolidays(boolean holidays) {
        // Requires that the holiday checkbox was created by addViewHolidayConfiguration or
        // ViewHoliday.
        mCbHolidays.setChecked(holidays);
    }

    /**
     * Configuration view accessible by client.
     */
    public abstract View getViewConfiguration();

    /**
     * Builds the cache of fourteen country codes mapped to their names translated into the
     * configured locale. Because the result is a HashMap, the spinners list the names in hash
     * iteration order rather than in the order the codes are added here.
     */
    private HashMap<CountryCode, String> getValuesCountries() {
        if (mCountry == null) {
            List<CountryCode> countries = new ArrayList<>();

            //setup the list with default values
            countries.add(CountryCode.CZ);
            countries.add(CountryCode.DK);
            countries.add(CountryCode.AT);
            countries.add(CountryCode.DE);
            countries.add(CountryCode.ES);
            countries.add(CountryCode.FR);
            countries.add(CountryCode.HU);
            countries.add(CountryCode.BE);
            countries.add(CountryCode.NL);
            countries.add(CountryCode.NO);
            countries.add(CountryCode.PL);
            countries.add(CountryCode.SK);
            countries.add(CountryCode.SI);
            countries.add(CountryCode.SE);

            CWMSetup setup = mController.getCEWE().getModule(CWMSetup.class);
            // The locale comes from the setup module's configuration, so country names follow the
            // app configuration rather than the device settings.
            Locale locale = setup.getConfiguration().getLocale();

            mCountry = new HashMap<>();
            // Translation goes through the resources module's TranslationProvider, one call per
            // country code.
            TranslationProvider provider = mController.getCEWE().getModule(CWMResources.class).getFactory().getTranslationProvider();
            for (CountryCode code : countries) {
                String name = provider.translate(code, locale);
                mCountry.put(code, name);
            }

        }
        return mCountry;
    }

    private List<String> getValuesLanguage(Context context) {
        Map<CountryCode, String> lMapCountryLanguage = new HashMap<>();
        lMapCountryLanguage.put(CountryCode.CZ, "Czech");
        lMapCountryLanguage.put(CountryCode.DK, "Danish");
        lMapCountryLanguage.put(CountryCode.AU, "Austria");
        lMapCountryLanguage.put(CountryCode.DE, "Germany");
        lMapCountryLanguage.put(CountryCode.ES, "Spain");
        lMapCountryLanguage.put(CountryCode.FR, "France");
        lMapCountryLanguage.put(CountryCode.HU, "Hungary");
        lMapCountryLanguage.put(CountryCode.BE, "Belgium");
        lMapCountryLanguage.put(CountryCode.NL, "Netherlands");
        lMapCountryLanguage.put(CountryCode.NO, "Norway");
        lMapCountryLanguage.put(CountryCode.PL, "Poland");
        lMapCountryLanguage.put(CountryCode.SK, "Slovakia");
        lMapCountryLanguage.put(CountryCode.SI, "Sierra Leone");
        lMapCountryLanguage.put(CountryCode.SE, "Sweden");

        // The language spinner shows these twenty-two lowercase two-letter codes in alphabetical
        // order, and getLanguage returns the selected code unchanged.
        String[] arrayLanguages = new String[]{"cs", "da", "de", "en", "es", "fi", "fr", "hr", "hu", "it", "lt", "nl", "no", "pl", "pt", "ro", "ru", "sk", "sl", "sr", "sv", "tr"};

        // Arrays.asList returns a fixed-size list backed by the array, so adding to it or removing
        // from it throws an UnsupportedOperationException.
        return Arrays.asList(arrayLanguages);

    }

    /**
     * Empty by default, so a subclass may override it to react to a change.
     */
    protected void onClickChangeCountry() {

    }

    protected void onClickChangeRegion() {

    }

    /**
     * Empty by default and receives the new checkbox state; a subclass may override it.
     */
    protected void onClickEnableHoliday(boolean isChecked) {

    }

    /**
     * Spinner adapter for plain strings whose display text is each item itself.
     */
    private class AdapterConfigCalendar extends DefaultSpinnerStyleArrayAdapter<String> {
        public AdapterConfigCalendar(Context context, int resource, List<String> obj) {
            super(context, resource, obj);
        }

        @Override
        protected String getStringForItem(String obj) {
            return obj;
        }
    }


    /**
     * Alternative to addViewLocaleConfiguration. It stacks a country row and a language row,
     * separated by a one-pixel divider, and assigns the same spinner fields, so the last built
     * pair is what getCountry and getLanguage read.
     */
    public class ViewHolidayConfiguration extends LinearLayout {
        public ViewHolidayConfiguration(Context context) {
            super(context);
            setOrientation(VERTICAL);
            setBackgroundResource(R.drawable.global_btn_icon_text_enabled);
            // The same padding value is applied to all four sides of each row.
            int p = UIProperties.GetPadding();

            LinearLayout layoutCountry = new LinearLayout(context);
            layoutCountry.setPadding(p, p, p, p);

            mSpinnerCountry = new SpinnerWithHint(context);
            mSpinnerCountry.setHint(R.string.calendar_configurations_country);
            AdapterConfigCalendar adapter = new AdapterConfigCalendar(context, android.R.layout.simple_spinner_dropdown_item, new ArrayList<String>(getValuesCountries().values()));
            mSpinnerCountry.setAdapter(adapter);
            // Weight 1 lets the spinner take the row's remaining width.
            layoutCountry.addView(mSpinnerCountry, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f));
            // Forwards taps on the padded row area to the spinner, so the dropdown also opens when
            // the tap misses the spinner itself.
            layoutCountry.setOnClickListener(v -> mSpinnerCountry.performClick());
            addView(layoutCountry);

            View lineView = new View(context);
            // Opaque grey divider, one pixel high and as wide as the parent.
            lineView.setBackgroundColor(0xffaaaaaa);
            addView(lineView, new LayoutParams(LayoutParams.MATCH_PARENT, 1));


            // Language
            LinearLayout layoutLanguage = new LinearLayout(context);
            layoutLanguage.setPadding(p, p, p, p);
            mSpinnerLanguage = new SpinnerWithHint(context);
            mSpinnerLanguage.setHint(R.string.calendar_configurations_language);
            AdapterConfigCalendar adapterLanguage = new AdapterConfigCalendar(context, android.R.layout.simple_spinner_dropdown_item, getValuesLanguage(context));
            mSpinnerLanguage.setAdapter(adapterLanguage);
            layoutLanguage.addView(mSpinnerLanguage, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f));
            layoutLanguage.setOnClickListener(v -> mSpinnerLanguage.performClick());
            addView(layoutLanguage);
        }
    }

    /**
     * Alternative to addViewHolidayConfiguration that puts the label on the checkbox itself
     * instead of in a separate TextView; it replaces mCbHolidays, which starts unchecked.
     */
    public class ViewHoliday extends LinearLayout {
        public ViewHoliday(Context context) {
            super(context);
            mCbHolidays = new CheckBox(context);
            mCbHolidays.setChecked(false);
            mCbHolidays.setText(R.string.calendar_configurations_holiday);

            addView(mCbHolidays, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Alternative to addViewStartDate: a month row and a year row separated by a divider, with
     * both spinners assigned to the shared fields that getStartMonth and getStartYear read.
     */
    public class ViewStartDate extends LinearLayout {
        public ViewStartDate(Context context) {
            super(context);

            setOrientation(VERTICAL);
            setBackgroundResource(R.drawable.global_btn_icon_text_enabled);
            int p = UIProperties.GetPadding();
            LinearLayout layoutMonth = new LinearLayout(context);
            layoutMonth.setPadding(p, p, p, p);
            mSpinnerMonth = new SpinnerWithHint(context);
            mSpinnerMonth.setHint(R.string.calendar_configurations_start_month);
            AdapterConfigCalendar adapter = new AdapterConfigCalendar(context, android.R.layout.simple_spinner_dropdown_item, new ArrayList<String>(getValuesMonths().keySet()));
            mSpinnerMonth.setAdapter(adapter);
            layoutMonth.addView(mSpinnerMonth, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f));
            // Tapping anywhere on the month row opens the month dropdown.
            layoutMonth.setOnClickListener(v -> mSpinnerMonth.performClick());
            addView(layoutMonth);


            View lineView = new View(context);
            lineView.setBackgroundColor(0xffaaaaaa);
            addView(lineView, new LayoutParams(LayoutParams.MATCH_PARENT, 1));

            LinearLayout layoutYear = new LinearLayout(context);
            layoutYear.setPadding(p, p, p, p);
            mSpinnerYear = new SpinnerWithHint(context);
            mSpinnerYear.setHint(R.string.calendar_configurations_start_year);
            // The adapter receives a copy of the year cache, so later changes that setYearValue
            // makes through mAdapterYear change the copy, not mYear.
            mAdapterYear = new AdapterConfigCalendar(context, android.R.layout.simple_spinner_dropdown_item, new ArrayList<String>(getValuesYear()));
            mSpinnerYear.setAdapter(mAdapterYear);
            layoutYear.addView(mSpinnerYear, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f));
            addView(layoutYear);
        }
    }

}
