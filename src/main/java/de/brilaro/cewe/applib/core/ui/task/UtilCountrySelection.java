/*
 * Helpers that pick the country and partner entry for the setup's country selection: entries of a
 * key account group come from the resources module's key account group provider, are matched
 * against the device locale, and are turned into flag drawables and display names. The methods
 * share no state and need no call order; each one gets its data from the controller or the
 * resources passed in. Lookup failures (EntityNotFoundException, an unknown country code, an empty
 * country list) are rethrown as RuntimeException, not returned as null.
 */
package de.brilaro.cewe.applib.core.ui.task;

import android.content.Context;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.appsetup.Country;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.resources.provider.keyaccountgroupprovider.KeyaccountGroupProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.i18n.CountryCode;
import de.brilaro.core.i18n.UtilI8N;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

/**
 * Utility functions for the country selection
 */
public class UtilCountrySelection
{
    /**
     * This method returns the default locale that will be pre-selected when first opening the location picker
     *
     * @return the default locale that will be preselected initially
     */
    static public Locale getDefaultLocaleForPartnerSelection(UIController controller,
                                                             String keyaccountGroup,
                                                             Set<Locale> exclusions)
    {
        // The CWResources factory is fetched fresh on each call, so the result follows whatever
        // the resources module holds at that moment.
        CWResources resources = controller.getCEWE().getModule(CWMResources.class).getFactory();
        ArrayList<Country> countries = new ArrayList<>();
        try
        {
            // Entries keep the provider's order; that order decides the fallback at the end when
            // no country matches the device.
            for (KeyaccountGroupProvider.Entry entry : resources.getKeyaccountGroupProvider()
                    .getEntries(keyaccountGroup))
            {
                // Exclusions are matched on the whole Locale (language and country), so excluding
                // de_DE leaves de_AT in the list.
                if(exclusions.contains(entry.getLocale()))
                    continue;
                Country country = new Country();
                country.setLocale(entry.getLocale());
                countries.add(country);
            }
        }
        catch (EntityNotFoundException e)
        {
            // Should not happen
            throw new RuntimeException(e);
        }
        // An empty list can come from a group with no entries or from exclusions that remove every
        // entry; both throw here, so callers never get null.
        if (countries.size() == 0)
        {
            // Should not happen
            throw new RuntimeException("there must be at least a single country");
        }

        // does the default locale fits? if so use that
        for (int i = 0; i < countries.size(); i++)
        {
            // Only the country part is compared and the language is ignored: with device default
            // de_AT and entries [de_DE, fr_AT], fr_AT is returned. With device default fr_FR and
            // entries [nl_BE, fr_BE] nothing matches and nl_BE, the first entry, is returned.
            if (countries.get(i).getLocale().getCountry().equals(Locale.getDefault().getCountry()))
            {
                return countries.get(i).getLocale();
            }
        }

        // fall back to the first country
        return countries.get(0).getLocale();
    }

    /**
     * This method tries to pickup the default entry data for the given locale
     */
    static public KeyaccountGroupProvider.Entry getDefaultEntryForPartnerSelection(String keyaccountGroup,
                                                                                   UIController controller,
                                                                                   Locale locale)
    {
        // Looks up the entry for the exact group and locale pair; a lookup failure becomes a
        // RuntimeException, so callers do not get a not-found result back.
        CWResources resources = controller.getCEWE().getModule(CWMResources.class).getFactory();
        KeyaccountGroupProvider.Entry defaultEntry = null;
        try
        {
            defaultEntry = resources.getKeyaccountGroupProvider().getEntry(keyaccountGroup, locale);
        }
        catch (EntityNotFoundException e)
        {
            // Should not happen
            throw new RuntimeException(e);
        }

        return defaultEntry;
    }


    /**
     * The group comes from the customization configuration, and only the first entry's isGeneric
     * flag decides the answer; later entries are not read.
     */
    public static boolean isMulticustomer(UIController ctx, CWMCustomization cwmCustomization)
    {
        try
        {
            return ctx
                    .getCEWE()
                    .getModule(CWMResources.class)
                    .getFactory()
                    .getKeyaccountGroupProvider()
                    .getEntries(cwmCustomization.getConfiguration().getKeyaccountGroup())
                    .get(0)
                    .isGeneric();
        }
        catch (EntityNotFoundException e)
        {
            throw new RuntimeException(e);
        }

    }

    /**
     * Maps an upper-case ISO country code to a flag drawable by exact, case-sensitive string
     * comparison, so "de" does not match "DE". A null code throws a NullPointerException on the
     * first equals call.
     */
    public static int getFlagResource(String code)
    {
        if (code.equals("DE"))
        {
            return R.drawable.uis_setup_flag_germany;
        }
        else if (code.equals("AT"))
        {
            return R.drawable.uis_setup_flag_austria;
        }
        else if (code.equals("NO"))
        {
            return R.drawable.uis_setup_flag_norway;
        }
        else if (code.equals("PL"))
        {
            return R.drawable.uis_setup_flag_poland;
        }
        else if (code.equals("CH"))
        {
            return R.drawable.uis_setup_flag_switzerland;
        }
        else if (code.equals("BE"))
        {
            return R.drawable.uis_setup_flag_belgium;
        }
        else if (code.equals("DK"))
        {
            return R.drawable.uis_setup_flag_denmark;
        }
        else if (code.equals("FR"))
        {
            return R.drawable.uis_setup_flag_france;
        }
        else if (code.equals("IT"))
        {
            return R.drawable.uis_setup_flag_italy;
        }
        else if (code.equals("NL"))
        {
            return R.drawable.uis_setup_flag_netherlands;
        }
        else if (code.equals("ES"))
        {
            return R.drawable.uis_setup_flag_spain;
        }
        else if (code.equals("SE"))
        {
            return R.drawable.uis_setup_flag_sweden;
        }
        else if (code.equals("GB"))
        {
            return R.drawable.uis_setup_flag_united_kingdom;
        }
        else if (code.equals("CZ"))
        {
            return R.drawable.uis_setup_flag_czechia;
        }
        else if (code.equals("CZ"))
        {
            return R.drawable.uis_setup_flag_czechia;
        }
        else if (code.equals("FI"))
        {
            return R.drawable.uis_setup_flag_finland;
        }
        else if (code.equals("LU"))
        {
            return R.drawable.uis_setup_flag_luxembourg;
        }
        else if (code.equals("SK"))
        {
            return R.drawable.uis_setup_flag_slovakia;
        }
        else if (code.equals("SI"))
        {
            return R.drawable.uis_setup_flag_slovenia;
        }
        else if (code.equals("HU"))
        {
            return R.drawable.uis_setup_flag_hungary;
        }
        else if (code.equals("RO"))
        {
            return R.drawable.uis_setup_flag_romania;
        }
        else if (code.equals("HR"))
        {
            return R.drawable.uis_setup_flag_croatia;
        }
        else if (code.equals("RS"))
        {
            return R.drawable.uis_setup_flag_serbia;
        }
        else if (code.equals("BR"))
        {
            return R.drawable.uis_setup_flag_brazil;
        }
        else if (code.equals("EE"))
        {
            return R.drawable.uis_setup_flag_estonia;
        }
        else if (code.equals("GR"))
        {
            return R.drawable.uis_setup_flag_greece;
        }
        else if (code.equals("IE"))
        {
            return R.drawable.uis_setup_flag_ireland;
        }
        else if (code.equals("LT"))
        {
            return R.drawable.uis_setup_flag_lithuania;
        }
        else if (code.equals("LV"))
        {
            return R.drawable.uis_setup_flag_latvia;
        }
        else if (code.equals("MT"))
        {
            return R.drawable.uis_setup_flag_malta;
        }
        else if (code.equals("PT"))
        {
            return R.drawable.uis_setup_flag_portugal;
        }
        else if (code.equals("CY"))
        {
            return R.drawable.uis_setup_flag_cyprus;
        }
        else if (code.equals("TR"))
        {
            return R.drawable.uis_setup_flag_turkey;
        }
        else if (code.equals("CA"))
        {
            return R.drawable.uis_setup_flag_canada;
        }
        else if (code.equals("US"))
        {
            return R.drawable.uis_setup_flag_united_states;
        }
        else
        {
            // fallback don't crash
            return R.drawable.icon_fatal;
        }
    }

    /**
     * This gets the translation of the country code referenced by the locale parameter. This translation is in the given
     * locale, the activeLocale parameter
     *
     * @param locale       a locale identifier containing the country code eg. nl_NL
     * @param activeLocale a locale identifier telling in which language the term shall be translated eg. en
     * @param resources    a CWResources instance
     * @return a String in the language of the locale identifier that contains the translated country code
     */
    public static String translate(Locale locale, Locale activeLocale, CWResources resources)
    {
        CountryCode code = CountryCode.getByCode(locale.getCountry());
        if (code == null)
        {
            // this should not happen
            throw new RuntimeException("could not get country from " + locale);
        }
        // The country name is translated into activeLocale; the locale's own language only decides
        // the suffix added below.
        String translation = resources.getTranslationProvider().translate(code, activeLocale);
        // A locale with no language, such as new Locale("", "DE"), gives only the translated
        // country name with no bracketed suffix.
        if (locale.getLanguage().length() == 0)
        {
            return translation;
        }
        else
        {
            // Languages other than the three named here show their raw code: de_DE gives the
            // translated country followed by " (de)", while nl_BE gives it followed by "
            // (Nederlands)".
            String translation2 = locale.getLanguage();
            // hardcoded names for some languages
            if (locale.getLanguage().equals("nl"))
            {
                translation2 = "Nederlands";
            }
            else if (locale.getLanguage().equals("fr"))
            {
                translation2 = "français";
            }
            else if (locale.getLanguage().equals("it"))
            {
                translation2 = "italiano";
            }
            return translation + " (" + translation2 + ")";
        }
    }

    /**
     * The active locale comes from a string resource, so it follows the app's resource
     * configuration rather than the device default used in getDefaultLocaleForPartnerSelection.
     */
    public static Locale getActiveLocale(Context context)
    {
        String localeString = context.getString(R.string.locale);
        return UtilI8N.getLocaleFromString(localeString);
    }
}
