/*
 * Splits text with links into click regions. Each link becomes a span that runs one action and
 * draws as a link. Every stretch before, between or after the links becomes a span that runs the
 * other action and draws as plain text. The spans are laid over a copy of the parsed text, and the
 * original link spans are removed, so their own URL opening no longer runs.
 */
package de.brilaro.cewe.applib.core.utils;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

/**
 * Turns HTML text with links into text whose link parts and plain parts run different actions.
 */
public final class UtilSpanned {
	private UtilSpanned() {
	}

	/**
	 * @param html   text that may hold {@code <a>} links
	 * @param onLink run when a link part is clicked
	 * @param onText run when the rest of the text is clicked
	 */
	public static Spanned asClickableLinkText(CharSequence html, Runnable onLink, Runnable onText) {
		// Text that already carries spans (e.g. a resource string with links) is kept; plain text
		// is read as HTML.
		Spanned parsed = html instanceof Spanned ? (Spanned) html : WDYHtml.fromHtml(String.valueOf(html), 0, null, null);
		// The copy is mutable, so spans can be removed and added without touching the caller's
		// text.
		SpannableString s = new SpannableString(parsed);
		URLSpan[] links = s.getSpans(0, s.length(), URLSpan.class);
		// pos marks the end of the text already covered; e.g. for "Read terms now" with "terms" a
		// link, "Read " gets onText and "terms" gets onLink, and " now" is left for the step after
		// the loop.
		int pos = 0;
		for (URLSpan link : links) {
			int start = s.getSpanStart(link);
			int end = s.getSpanEnd(link);
			if (start > pos) {
				s.setSpan(new Action(onText, false), pos, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			s.removeSpan(link);
			s.setSpan(new Action(onLink, true), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// max keeps pos from moving back when a link ends before an earlier one.
			pos = Math.max(pos, end);
		}
		// Covers the tail after the last link, or the whole text when there is no link.
		if (pos < s.length()) {
			s.setSpan(new Action(onText, false), pos, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return s;
	}

	private static final class Action extends ClickableSpan {
		private final Runnable mAction;
		private final boolean mLink;

		Action(Runnable action, boolean link) {
			mAction = action;
			mLink = link;
		}

		@Override
		public void onClick(View widget) {
			// A null action makes the span a click target that does nothing.
			if (mAction != null) {
				mAction.run();
			}
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			// Only link parts get the default link colour and underline; plain parts leave the
			// paint untouched, so they look like normal text.
			if (mLink) {
				super.updateDrawState(ds);
			}
		}
	}
}
