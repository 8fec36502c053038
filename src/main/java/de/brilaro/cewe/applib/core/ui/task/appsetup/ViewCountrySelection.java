/*
 * Lists the countries of one key-account group variant for selection, each with its name
 * translated into a given language. The constructor reads the provider's entries for mEntriesKey,
 * skips excluded locales and stores each locale with its translation. createAdapter then sorts
 * them and lifts the device's country to the top.
 */
package de.brilaro.cewe.applib.core.ui.task.appsetup;

import android.content.Context;
import android.widget.Adapter;

import de.brilaro.cewe.applib.core.IActivityCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.UtilCountrySelection;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.resources.provider.keyaccountgroupprovider.KeyaccountGroupProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.benchmark.StopWatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ViewCountrySelection extends AbsViewListSelection<Country>
{

    /**
     * Language into which every country name is translated.
     */
    private final Locale mLocaleSupportedLanguage;

    private final ArrayList<Locale> mCountries;
    /**
     * Translation per locale; a duplicate locale adds a second list entry but keeps a single map
     * entry.
     */
    private final Map<Locale, String> mTranslations;

    public ViewCountrySelection(UIController controller, Context context, boolean showAsPopup, boolean useScrollView, Locale
            pLanguage, String mEntriesKey,Set<Locale> excludeLocales)
    {
        super(controller, context, showAsPopup, useScrollView, true, false);
        mTextSub.setText(R.string.dialog_choose_country_submsg);

        mLocaleSupportedLanguage = pLanguage;


        final CWResources phResources = ((IActivityCewe)
                context).getCEWE().getModule(CWMResources
                .class).getFactory();

        // Checked only after the base view and the resource lookup, so a null key still fails
        // construction with IllegalStateException.
        if (mEntriesKey == null)
        {
            throw new IllegalStateException("variant not set");
        }

        mCountries = new ArrayList<>();
        mTranslations = new HashMap<>();
        try
        {

            StopWatch sw = new StopWatch();
            sw.start();
            Iterable<KeyaccountGroupProvider.Entry> countries = phResources.getKeyaccountGroupProvider().getEntries(mEntriesKey);
            for (KeyaccountGroupProvider.Entry firstLevelEntity : countries)
            {
                if (!excludeLocales.contains(firstLevelEntity.getLocale())){
                    mCountries.add(firstLevelEntity.getLocale());
                    mTranslations.put(firstLevelEntity.getLocale(), UtilCountrySelection.translate(firstLevelEntity.getLocale(), mLocaleSupportedLanguage, phResources));
                }
            }

            // Prints the time spent reading and translating the entries to standard output.
            System.out.println("needed for country translation: " + sw.stop().getAsMilliseconds());
        }
        catch (EntityNotFoundException e)
        {
            // A missing entity for the key aborts construction as an unchecked exception.
            throw new RuntimeException(e);
        }

        // Also reached when every entry is excluded.
        if (mCountries.size() == 0)
        {
            throw new RuntimeException("there must be at least a single country");
        }

    }

    @Override
    protected Adapter createAdapter(int layoutDefault, int layoutFocussedNeighbor, int layoutSelectedNeighbour)
    {
        AdapterCountry adapter = new AdapterCountry(getContext(), mCountries, mTranslations, mLocaleSupportedLanguage, layoutDefault, layoutFocussedNeighbor, layoutSelectedNeighbour);
        adapter.sort();
        // Applied after sorting, so the sorted list is the base from which the entry for the
        // device's country code, such as "DE", is moved up.
        adapter.toTop(Locale.getDefault().getCountry());
        return adapter;
    }
}
