/*
 * Model-version-2 calendar project document, serialized under the XML root "calendar", that adds
 * one calendarium settings element to the ProjectDocument base. Settings are handled three ways:
 * createCopy and getSettings hand out deep copies, set and setSettings share the given instance,
 * and the package-private accessors expose the live objects for in-place edits. Hashing, equals
 * and hashCode all fold settings in after the base fields and treat a null settings as a value of
 * its own.
 */
package de.brilaro.cewe.calendar.migration.modelv2;

import de.brilaro.cewe.wdyppm.v20141215.Group;
import de.brilaro.cewe.wdyppm.v20141215.ProjectDocument;
import de.brilaro.core.lang.HashCalculator;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.List;

@Root(name = "calendar")
public class V2ProjectDocumentCalendar extends ProjectDocument
{
	/**
	 * Null after createEmpty until setSettings or set assigns it; equals and hashCode both accept
	 * null here.
	 */
	@Element
	private V2CalendariumSettings settings;

	protected V2ProjectDocumentCalendar()
	{
	}

	/**
	 * The base fields are copied first, then settings are copied deeply so the two documents do
	 * not share a settings object.
	 */
	public static V2ProjectDocumentCalendar createCopy(V2ProjectDocumentCalendar copy)
	{
		V2ProjectDocumentCalendar p = V2ProjectDocumentCalendar.createCopyInternal(copy, new V2ProjectDocumentCalendar());
		p.settings = V2CalendariumSettings.copy(copy.settings);
		return p;
	}

	/**
	 * Package-private access returns the live list and settings objects, not copies, for editors
	 * in this package.
	 */
	List<Group> getGroupsInternal()
	{
		return groups;
	}

	V2CalendariumSettings getSettingsInternal()
	{
		return settings;
	}

	public static V2ProjectDocumentCalendar createEmpty()
	{
		return new V2ProjectDocumentCalendar();
	}

	/**
	 * Returns a copy, so callers must pass changes back through setSettings for them to take
	 * effect.
	 */
	public V2CalendariumSettings getSettings()
	{
		return V2CalendariumSettings.copy(settings);
	}

	void setSettings(V2CalendariumSettings cs)
	{
		this.settings = cs;
	}

	@Override
	public void hash(HashCalculator hashCalculator)
	{
		super.hash(hashCalculator);
		// Settings are fed after the base fields, so the hash covers both and depends on this
		// order.
		hashCalculator.update(settings);
	}

	/**
	 * Unlike createCopy, this shares the other document's settings instance instead of copying it.
	 */
	public void set(V2ProjectDocumentCalendar calendariumProjectDocument)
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

		V2ProjectDocumentCalendar that = (V2ProjectDocumentCalendar) o;

		// Null-safe comparison: two null settings are equal, and null against non-null is not.
		if (settings != null ? !settings.equals(that.settings) : that.settings != null) return false;

		return true;
	}

	@Override
	public int hashCode()
	{
		int result = super.hashCode();
		// Null settings contribute 0 to the combined hash.
		result = 31 * result + (settings != null ? settings.hashCode() : 0);
		return result;
	}
}
