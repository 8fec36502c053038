// Stand-in for Google Places SDK (not served by Maven Central): called members only; the Places service is not reachable here, so requests fail with ApiException NETWORK_ERROR (7).
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.style.CharacterStyle;

/** One suggestion of a place search: primary text (name), secondary text (region). */
public class AutocompletePrediction {
	private final String mPlaceId;
	private final String mPrimaryText;
	private final String mSecondaryText;

	public AutocompletePrediction(String placeId, String primaryText, String secondaryText) {
		mPlaceId = placeId;
		mPrimaryText = primaryText == null ? "" : primaryText;
		mSecondaryText = secondaryText == null ? "" : secondaryText;
	}

	public String getPlaceId() {
		return mPlaceId;
	}

	public SpannableString getPrimaryText(CharacterStyle matchStyle) {
		return styled(mPrimaryText, matchStyle);
	}

	public SpannableString getSecondaryText(CharacterStyle matchStyle) {
		return styled(mSecondaryText, matchStyle);
	}

	public SpannableString getFullText(CharacterStyle matchStyle) {
		return styled(mSecondaryText.isEmpty() ? mPrimaryText : mPrimaryText + ", " + mSecondaryText, matchStyle);
	}

	private static SpannableString styled(String text, CharacterStyle style) {
		SpannableString s = new SpannableString(text);
		if (style != null && !text.isEmpty()) {
			// The whole text gets the style here; the real prediction styles only the parts that
			// match the query.
			s.setSpan(CharacterStyle.wrap(style), 0, text.length(), 0);
		}
		return s;
	}
}
