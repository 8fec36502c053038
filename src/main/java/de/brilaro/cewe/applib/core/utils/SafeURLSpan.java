/*
 * Wraps URLSpan so that a click whose intent finds no app to handle it logs a warning instead of
 * throwing. A static helper swaps every URLSpan in a text for this class.
 */
package de.brilaro.cewe.applib.core.utils;

import android.content.ActivityNotFoundException;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;

import org.slf4j.LoggerFactory;

/**
 * A link that does nothing (instead of crashing) when no app can open it.
 */
public class SafeURLSpan extends URLSpan {
	public SafeURLSpan(String url) {
		super(url);
	}

	@Override
	public void onClick(View widget) {
		try {
			super.onClick(widget);
		} catch (ActivityNotFoundException e) {
			LoggerFactory.getLogger(SafeURLSpan.class).warn("no app for {}", getURL());
		}
	}

	/**
	 * @return a copy of the text whose links are {@link SafeURLSpan}s
	 */
	public static Spannable replaceURLSpans(Spanned text) {
		SpannableString s = new SpannableString(text);
		for (URLSpan span : s.getSpans(0, s.length(), URLSpan.class)) {
			int start = s.getSpanStart(span);
			int end = s.getSpanEnd(span);
			// Range and flags are read before removeSpan, because they are no longer available
			// after it; the replacement gets the same range and flags.
			int flags = s.getSpanFlags(span);
			s.removeSpan(span);
			s.setSpan(new SafeURLSpan(span.getURL()), start, end, flags);
		}
		return s;
	}
}
