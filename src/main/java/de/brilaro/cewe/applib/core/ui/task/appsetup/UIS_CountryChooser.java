/*
 * Setup step for picking a country within a keyaccount group. The constructor reads whether the
 * group's first entry is generic and builds the country list view. Picking a country looks up the
 * group entry for that locale and moves forward: to the partner chooser for a generic group, or
 * straight to setup completion otherwise. Going back, from the back button or the action bar up
 * item, returns to the partner chooser with the entry given to the constructor.
 */
package de.brilaro.cewe.applib.core.ui.task.appsetup;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.analytics.actions.MiscellaneousAction;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.UtilCountrySelection;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.resources.provider.keyaccountgroupprovider.KeyaccountGroupProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.i18n.CountryCode;
import de.brilaro.core.lang.Function;

import java.util.Locale;
import java.util.Set;

import org.slf4j.LoggerFactory;

public class UIS_CountryChooser extends AbsUISAppSetup {

	private final String mKeyaccountGroup;
	private final Set<Locale> mDeactivatedCountries;
	/**
	 * Used only to rebuild the partner chooser when going back.
	 */
	private KeyaccountGroupProvider.Entry mKeyaccountGroupEntry;
	private ViewCountrySelection mViewCountrySelection;
	/**
	 * True when the group's first entry is generic; it decides the next step, and its negation
	 * tells the view whether the choice may be changed.
	 */
	private boolean mMulticustomer;

	public UIS_CountryChooser(final UIController controller, final KeyaccountGroupProvider.Entry keyaccountGroupEntry,
					String keyaccountGroup, Set<Locale> deactivated) throws SwitchingException {
		super(controller);
		this.mKeyaccountGroup = keyaccountGroup;
		this.mDeactivatedCountries = deactivated;
		this.mKeyaccountGroupEntry = keyaccountGroupEntry;
		try {
			// A missing group becomes a RuntimeException, so the screen can't be built for an
			// unknown group; an empty entry list throws from get(0).
			mMulticustomer = getCEWE().getModule(CWMResources.class).getFactory()
							.getKeyaccountGroupProvider()
							.getEntries(mKeyaccountGroup).get(0).isGeneric();
			getCEWE().getModule(CWMResources.class).getFactory()
							.getTranslationProvider();
		} catch (EntityNotFoundException e) {
			throw new RuntimeException(e);
		}
		boolean choiceToChange = !mMulticustomer;

		final Locale currentLocale = UtilCountrySelection.getActiveLocale(getContext());
		mViewCountrySelection = new ViewCountrySelection(controller, controller.getActivity(),
						UIProperties.IsScreenTablet(), choiceToChange, currentLocale, keyaccountGroup, deactivated);
		mViewCountrySelection.setSelectedCallback(new Function<Country, Void>() {
			@Override
			public Void apply(Country country) {

				// define tracking action
				MiscellaneousAction miscellaneousAction;
				// Identity comparison: the proposal counts as accepted only when the very first
				// list element was chosen.
				if (country == mViewCountrySelection.getFirstElement()) {
					miscellaneousAction = MiscellaneousAction.COUNTRY_PROPOSAL_ACCEPTED;
				} else {
					miscellaneousAction = MiscellaneousAction.COUNTRY_PROPOSAL_CHANGED;
				}

				// prepare tracking parameters
				String countryGuess = null;
				String selectedCountry = null;
				// A failed code lookup only logs an error and leaves the codes null, so navigation
				// still proceeds.
				try {
					countryGuess = CountryCode
									.getByCode(mViewCountrySelection.getFirstElement().getLocale()
													.getCountry()).getAlpha2();
					selectedCountry = CountryCode.getByCode(country.getLocale().getCountry()).getAlpha2();
				} catch (Exception e) {
					LoggerFactory.getLogger(getClass()).error("Could not track isocode", e);
				}

				showPartnerChooserByCode(country.getLocale(), miscellaneousAction, countryGuess, selectedCountry);
				return null;
			}
		});
		setContentView(mViewCountrySelection);

		getActionbarConfigurator().setHierarchyUpAction(R.string.choose_country_title, item -> goBack());
		getActionbarConfigurator().apply();

	}


	private void showPartnerChooserByCode(final Locale countryCode, MiscellaneousAction miscellaneousAction, final
				String countryGuess, final String selectedCountry) {
		// retrieve keyaccount group entry
		KeyaccountGroupProvider.Entry keyaccountGroupEntry;
		// The entry is looked up for the chosen locale; a missing entry becomes a
		// RuntimeException.
		try {
			keyaccountGroupEntry = getCEWE()
							.getModule(CWMResources.class)
							.getFactory()
							.getKeyaccountGroupProvider()
							.getEntry(mKeyaccountGroup, countryCode);
		} catch (EntityNotFoundException e) {
			throw new RuntimeException(e);
		}

		// go to next wizard step
		if (mMulticustomer) {
			setGoingForward(() -> new UIS_PartnerChoose(getController(), keyaccountGroupEntry, mKeyaccountGroup,
							mDeactivatedCountries, null));
		} else {
			setGoingForward(() -> new UIS_SetupComplete(getController(), countryCode,
							keyaccountGroupEntry.getKeyaccountId(), AbsAnalyticsCewe.PartnerSelectionType.CODE));
		}
	}

	@Override
	public boolean dispatchBackButtonClick() {
		goBack();
		return true;
	}

	private void goBack() {
		this.mController.setGoingBackward(() -> new UIS_PartnerChoose(getController(), mKeyaccountGroupEntry,
						mKeyaccountGroup, mDeactivatedCountries, null));
	}

	@Override
	public String getName() {
		return "CountryChooser";
	}
}
