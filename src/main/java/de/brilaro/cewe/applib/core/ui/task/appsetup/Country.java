/*
 * Plain holder of a locale and an optional name. getDisplayName prefers the set name and otherwise
 * derives the country name from the locale. toString returns the same text, so anything that shows
 * the object through toString shows that name.
 */
package de.brilaro.cewe.applib.core.ui.task.appsetup;

import java.util.Locale;

/**
 * A country the app can be set up for, with its display name in the user's language.
 */
public class Country {
	private Locale mLocale;
	private String mDisplayName;

	public Locale getLocale() {
		return mLocale;
	}

	public void setLocale(Locale locale) {
		mLocale = locale;
	}

	public String getDisplayName() {
		// A set name wins. Otherwise the locale's country name is used, in the default display
		// language; e.g. Locale.GERMANY on an English device gives "Germany". Without a locale the
		// result is an empty string.
		return mDisplayName != null ? mDisplayName : (mLocale == null ? "" : mLocale.getDisplayCountry());
	}

	public void setDisplayName(String displayName) {
		mDisplayName = displayName;
	}

	@Override
	public String toString() {
		return getDisplayName();
	}
}
