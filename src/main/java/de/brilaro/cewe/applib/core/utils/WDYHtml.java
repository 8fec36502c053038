/*
 * Parses HTML into styled text: on API 24 and later the flags are passed on, and before that the
 * older overload without flags is called.
 */
package de.brilaro.cewe.applib.core.utils;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

/**
 * {@link Html#fromHtml} with flags on every Android version (older ones ignore the flags).
 */
public final class WDYHtml {
	private WDYHtml() {
	}

	@SuppressWarnings("deprecation")
	public static Spanned fromHtml(String source, int flags, Html.ImageGetter imageGetter, Html.TagHandler tagHandler) {
		// A null source is parsed as empty text instead of being passed on.
		String text = source == null ? "" : source;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return Html.fromHtml(text, flags, imageGetter, tagHandler);
		}
		return Html.fromHtml(text, imageGetter, tagHandler);
	}
}
