/*
 * Advent calendar document model serialized under the root element adventcalendar. It adds only
 * factory methods to ProjectDocument, and hash and set delegate to the superclass unchanged.
 */
package de.brilaro.cewe.adventcalendar;

import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.core.lang.HashCalculator;
import de.brilaro.xml.serializer.reflection.Root;

@Root(name = "adventcalendar")
public class ProjectDocumentAdventCalendar extends ProjectDocument {

	public ProjectDocumentAdventCalendar() {
	}

	public static ProjectDocumentAdventCalendar createEmpty() {
		return new ProjectDocumentAdventCalendar();
	}

	/**
	 * Fills a fresh instance through createCopyInternal, so the result keeps the advent calendar
	 * type.
	 */
	public static ProjectDocumentAdventCalendar createCopy(ProjectDocumentAdventCalendar doc) {
		return createCopyInternal(doc, new ProjectDocumentAdventCalendar());
	}

	@Override
	public void hash(HashCalculator hc) {
		super.hash(hc);
	}

	public void set(ProjectDocumentAdventCalendar doc) {
		super.set(doc);
	}
}
