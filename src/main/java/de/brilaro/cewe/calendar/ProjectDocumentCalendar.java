/*
 * Calendar project document that adds one CalendariumSettings element, stored under a calendar
 * root, to the generic project document. The public getter hands out copies, so outside edits do
 * not reach the document, while the package-private methods give out and replace the live object.
 * Equality, hashCode and hash extend the parent's versions with the settings.
 */
package de.brilaro.cewe.calendar;

import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.core.lang.HashCalculator;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.List;

@Root(name = "calendar")
public class ProjectDocumentCalendar extends ProjectDocument
{
	@Element
	private CalendariumSettings settings;

	protected ProjectDocumentCalendar()
	{
	}

	/**
	 * Copies the inherited state into a fresh instance through createCopyInternal, then gives it
	 * its own deep copy of the settings.
	 */
	public static ProjectDocumentCalendar createCopy(ProjectDocumentCalendar copy)
	{
		ProjectDocumentCalendar p = ProjectDocumentCalendar.createCopyInternal(copy, new ProjectDocumentCalendar());
		p.settings = CalendariumSettings.copy(copy.settings);
		return p;
	}

	/**
	 * Returns the inherited groups list itself, not a copy.
	 */
	List<Group> getGroupsInternal()
	{
		return groups;
	}

	CalendariumSettings getSettingsInternal()
	{
		return settings;
	}

	public static ProjectDocumentCalendar createEmpty()
	{
		return new ProjectDocumentCalendar();
	}

	/**
	 * Returns a copy, so changes to it reach the document only when passed back through the
	 * package-private setSettings.
	 */
	public CalendariumSettings getSettings()
	{
		return CalendariumSettings.copy(settings);
	}

	void setSettings(CalendariumSettings cs)
	{
		this.settings = cs;
	}

	@Override
	public void hash(HashCalculator hashCalculator)
	{
		super.hash(hashCalculator);
		hashCalculator.update(settings);
	}

	/**
	 * Takes over the other document's settings object itself rather than a copy, so both documents
	 * share it afterwards.
	 */
	public void set(ProjectDocumentCalendar calendariumProjectDocument)
	{
		super.set(calendariumProjectDocument);
		settings = calendariumProjectDocument.settings;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;

		ProjectDocumentCalendar that = (ProjectDocumentCalendar) o;

		if (settings != null ? !settings.equals(that.settings) : that.settings != null) return false;

		return true;
	}

	@Override
	public int hashCode()
	{
		int result = super.hashCode();
		result = 31 * result + (settings != null ? settings.hashCode() : 0);
		return result;
	}
}
