/*
 * Holds the pair of views that make up one accordion section, the header and the content it opens,
 * both fixed at construction.
 */
package de.brilaro.cewe.applib.print.view.accordion;

import android.view.View;

/**
 * One section of an accordion: the always shown header and the content it opens.
 */
public class AccordionEntry {
	private final View mHeader;
	private final View mExpandableContent;

	public AccordionEntry(View header, View expandableContent) {
		mHeader = header;
		mExpandableContent = expandableContent;
	}

	public View getHeader() {
		return mHeader;
	}

	public View getExpandableContent() {
		return mExpandableContent;
	}
}
