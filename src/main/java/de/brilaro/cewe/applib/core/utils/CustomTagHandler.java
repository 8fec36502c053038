/*
 * Tracks list nesting in two stacks while Html calls handleTag for each opening and closing tag:
 * ul and ol push and pop their tag, and ol also pushes a counter that starts at 1. An opening li
 * forces a line start and drops a zero-width Ul or Ol marker span, and adds "N. " for ordered
 * items. The closing li replaces the newest marker with leading-margin spans covering the item's
 * text, plus a bullet span for ul, so margins grow with nesting depth.
 */
package de.brilaro.cewe.applib.core.utils;

import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

import de.brilaro.android.core.ui.UIProperties;

import java.util.Stack;

import org.xml.sax.XMLReader;

/**
 * Diese Klasse wird als TagHandler für TextViews gesetzt und übernimmt die Formatierung (wie Einrückungen)
 * für <ul> und <ol> Bloecke.<br/>
 * Vor jedem Listeneintrag (ul,ol) wird ein Zeilenumbruch eingefügt, so dass sichergestellt wird, dass jeder
 * Listeneintrag eine neue Zeile erhält.<br/>
 * <ul> Eintraege bekommen einen Punkt als Symbol.<br/>
 * <ol> Eintraege werden fortlaufend nummeriert. Beginnt grundsaetzlich mit 1.
 * <p/>
 */
public class CustomTagHandler implements Html.TagHandler {
	/**
	 * Open list tags, innermost on top; its size is the nesting depth used for the margins. An li
	 * with no open list makes peek throw EmptyStackException.
	 */
	Stack<String> lists = new Stack<>();
	/**
	 * One next-number counter per open ol, so a nested ol restarts at 1 and the outer numbering
	 * resumes once it closes.
	 */
	Stack<Integer> olNextIndex = new Stack<>();
	private static final int indent = UIProperties.dipToPix(10f, 10f, 10f, 5f);
	private static final int listItemIndent = indent * 2;
	/**
	 * Used only for its getLeadingMargin value, which reduces the bullet indent of nested ul
	 * items.
	 */
	private static final VariableSizeBulletSpan bullet = new VariableSizeBulletSpan(indent);

	/**
	 * Empty marker types: their instances mark where an item began, and end finds them again by
	 * class.
	 */
	private static class Ul {
	}
	private static class Ol {
	}


	@Override
	public void handleTag(final boolean opening,
						  final String tag,
						  final Editable output,
						  final XMLReader xmlReader) {

		if (tag.equalsIgnoreCase("ul")) {
			if (opening) {
				lists.push(tag);
			} else {
				lists.pop();
			}
		} else if (tag.equalsIgnoreCase("ol")) {
			if (opening) {
				lists.push(tag);
				olNextIndex.push(1).toString();
			} else {
				lists.pop();
				olNextIndex.pop().toString();
			}
		} else if (tag.equalsIgnoreCase("li")) {
			if (opening) {
				if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
					output.append("\n");
				}
				String parentList = lists.peek();
				if (parentList.equalsIgnoreCase("ol")) {
					start(output, new Ol());
					output.append(olNextIndex.peek().toString() + ". ");
					// Replaces the top counter with its successor, e.g. after item 3 the next item
					// of this ol gets 4.
					olNextIndex.push(olNextIndex.pop() + 1);
				} else if (parentList.equalsIgnoreCase("ul")) {
					start(output, new Ul());
				}
			} else {
				if (lists.peek().equalsIgnoreCase("ul")) {
					if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
						output.append("\n");
					}
					// Depth 1 gets a bullet indent of indent and a margin of 0. Depth 2 gets a
					// margin of 2*indent and a bullet indent reduced by the bullet's own margin.
					// From depth 3 on, each further level takes another 2*indent off the bullet
					// indent while the margin adds 2*indent.
					int extraIndent = indent;
					if (lists.size() > 1) {
						extraIndent = indent - bullet.getLeadingMargin(true);
						if (lists.size() > 2) {
							extraIndent = extraIndent - ((lists.size() - 2) * listItemIndent);
						}
					}
					// Add some bulletSpan spaces
					end(output,
						Ul.class,
						new LeadingMarginSpan.Standard(listItemIndent * (lists.size() - 1)),
						createBulletSpan(extraIndent));
				} else if (lists.peek().equalsIgnoreCase("ol")) {
					if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
						output.append("\n");
					}
					// The margin is 0 at depth 1 and 2*indent at any deeper level, e.g. depth 3
					// gives 4*indent - 2*indent.
					int extraIndent = listItemIndent * (lists.size() - 1);
					if (lists.size() > 2) {
						extraIndent = extraIndent - ((lists.size() - 2) * listItemIndent);
					}
					end(output, Ol.class, new LeadingMarginSpan.Standard(extraIndent));
				}
			}
		}
	}

	/**
	 * Hook for subclasses to supply another bullet span for closing ul items.
	 */
	protected Object createBulletSpan(int extraIndent) {
		return new VariableSizeBulletSpan(extraIndent);
	}

	/**
	 * SPAN_MARK_MARK on a zero-length range keeps the mark at the item's start while text is
	 * appended after it.
	 */
	private static void start(Editable text, Object mark) {
		int len = text.length();
		text.setSpan(mark, len, len, Spanned.SPAN_MARK_MARK);
	}

	private static void end(Editable text, Class<?> kind, Object... repl) {
		int len = text.length();
		Object obj = getLast(text, kind);
		int where = text.getSpanStart(obj);

		text.removeSpan(obj);

		// Skips empty items: a marker still at the end of the text covers nothing, so no
		// replacement spans are set.
		if (where != len) {
			for (Object replaceSpan : repl) {
				text.setSpan(replaceSpan, where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	private static Object getLast(Spanned text, Class<?> kind) {
		/*
		 * This knows that the last returned object from getSpans() will be the most recently added.
		 */
		Object[] objs = text.getSpans(0, text.length(), kind);

		// Returns null when no span of kind exists.
		if (objs.length == 0) {
			return null;
		} else {
			return objs[objs.length - 1];
		}
	}

}
