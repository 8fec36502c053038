/*
 * Serializable calendar settings: locale, start year and month, holiday flag, a global design
 * style id, a custom default style, and a per-page design style list keyed by group id. Setters
 * change the object in place, and the copy constructor deep-copies the style list. Three notions
 * of sameness coexist: equals and hashCode for Java collections, and hash, which feeds a
 * HashCalculator over a different field set. A new field therefore has to be added to each of them
 * deliberately.
 */
package de.brilaro.cewe.calendar.migration.modelv2;

import de.brilaro.cewe.wdyppm.v20141215.GroupId;
import de.brilaro.core.i18n.UtilI8N;
import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Marshalled as a settings element; annotated fields become XML attributes, and the design style
 * list becomes styles entries.
 */
@Root(name="settings")
public class V2CalendariumSettings implements Hashable
{

	/**
	 * Month ids are zero-based, so JANUARY is 0 and DECEMBER is 11; startMonth stores this id, not
	 * a calendar month number.
	 */
	public enum Month
	{
		JANUARY(0), FEBRURARY(1), MARCH(2), APRIL(3), MAY(4), JUNE(5), JULY(6), AUGUST(7), SEPTEMBER(8), OCTOBER(9), NOVEMBER(
				10), DECEMBER(11);

		private final int no;

		Month(int no)
		{
			this.no = no;
		}

		public int getId()
		{
			return no;
		}

		/**
		 * Returns null for any id outside 0..11, so a stored startMonth that was never set to a
		 * valid id yields a null start month.
		 */
		public static Month getById(int no)
		{
			for (Month m : Month.values())
			{
				if (m.no == no)
				{
					return m;
				}
			}
			return null;
		}

	}

	@Root(name = "pds")
	public static class PageDesignStyle implements Hashable
	{
		/**
		 * Both are plain strings, so an entry with neither set is allowed and equals another empty
		 * entry.
		 */
		@Attribute
		private String groupId;
		@Attribute
		private String styleName;

		/**
		 * Copies both strings, so the settings copy constructor gets entries that are not shared
		 * with the source.
		 */
		public PageDesignStyle(PageDesignStyle copy)
		{
			this.groupId = copy.groupId;
			this.styleName = copy.styleName;
		}

		public PageDesignStyle()
		{
		}

		/**
		 * The group id is kept as its string form so it serializes as a plain XML attribute; it is
		 * converted back on every read.
		 */
		public GroupId getGroupId()
		{
			return GroupId.fromString(groupId);
		}

		public void setGroupId(GroupId groupId)
		{
			// A null group id throws here.
			this.groupId = groupId.toString();
		}

		public String getStyleId()
		{
			return styleName;
		}

		public void setStyleId(String styleId)
		{
			this.styleName = styleId;
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			PageDesignStyle that = (PageDesignStyle) o;

			// Null-safe comparison of both strings; two entries for the same group with different
			// styles are not equal.
			if (groupId != null ? !groupId.equals(that.groupId) : that.groupId != null) return false;
			if (styleName != null ? !styleName.equals(that.styleName) : that.styleName != null) return false;

			return true;
		}


		@Override
		public int hashCode()
		{
			int result = groupId != null ? groupId.hashCode() : 0;
			// Uses the usual 31-multiplier combination over the same two fields as equals.
			result = 31 * result + (styleName != null ? styleName.hashCode() : 0);
			return result;
		}

		@Override
		public void hash(HashCalculator hashCalculator)
		{
			// The calculator is fed styleName before groupId; changing the order changes every
			// computed hash.
			hashCalculator.update(styleName);
			hashCalculator.update(groupId);
		}
	}


	/**
	 * The no-argument constructor starts it empty, but a copy of settings with a null list keeps
	 * it null, and setDesignStyle or setDesignStyleForAll then throw.
	 */
	@ElementList(entry = "styles")
	private List<PageDesignStyle> designStyles;


	@Attribute
	private String designStyleId;
	@Attribute
	private boolean holidays;
	@Attribute
	private String locale;
	@Attribute
	private int startYear;
	/**
	 * Zero-based month id; 0 is both the int default and JANUARY, so fresh settings read as
	 * January.
	 */
	@Attribute
	private int startMonth;
    /**
     * Package-private and without a serializer annotation, unlike the fields above, yet equals,
     * hashCode and hash all include it.
     */
    String customDefaultStyle;
	boolean isForPreview = false;

	/**
	 * Copies settings field by field; design styles are copied one by one so edits to the copy
	 * never change the source list.
	 */
	public V2CalendariumSettings(V2CalendariumSettings copy)
	{

		setLocale(copy.getLocale());
		setStartYear(copy.getStartYear());
		setStartMonth(copy.getStartMonth());
		setHolidays(copy.hasHolidays());
		setDesignId(copy.getDesignId());
		setCustomDefaultStyle(copy.getCustomDefaultStyle());
		// The preview flag is copied here, but equals, hashCode and hash all ignore it.
		setForPreview(copy.isForPreview);

		// A null style list stays null in the copy instead of becoming empty.
		designStyles = copy.designStyles == null ? null : new ArrayList<V2CalendariumSettings.PageDesignStyle>(
				copy.designStyles.size());
		if (designStyles != null)
		{
			for (int i = 0; i < copy.designStyles.size(); i++)
			{
				this.designStyles.add(new PageDesignStyle(copy.designStyles.get(i)));
			}
		}

	}

	/**
	 * Static alias for the copy constructor.
	 */
	public static V2CalendariumSettings copy(V2CalendariumSettings copy)
	{
		return new V2CalendariumSettings(copy);
	}

	public String getCustomDefaultStyle()
    {
        return customDefaultStyle;
    }

    public void setCustomDefaultStyle( String customDefaultStyle )
    {
        this.customDefaultStyle = customDefaultStyle;
    }


	/**
	 * Starts with an empty mutable style list and all other fields at their Java defaults.
	 */
	public V2CalendariumSettings()
	{
		designStyles = new ArrayList<PageDesignStyle>();
	}

	/**
	 * Returns the live list, so package callers can change entries directly.
	 */
	List<PageDesignStyle> getDesignStylesInternal()
	{
		return designStyles;
	}

	/**
	 * Compares group ids by identity, so it only matches when getGroupId returns the same instance
	 * for equal strings. Only the first entry of each group is swapped, and nothing changes unless
	 * both groups are present.
	 */
	void swapDesignStyleGroupsInternal(GroupId groupId1, GroupId groupId2)
	{
		for (PageDesignStyle pageDesignStyle : designStyles)
		{
			if (pageDesignStyle.getGroupId() == groupId1)
			{
				for (PageDesignStyle pageDesignStyle2 : designStyles)
				{
					if (pageDesignStyle2.getGroupId() == groupId2)
					{
						// Writes the fields directly, so the two entries exchange groups while
						// each keeps its own style name.
						pageDesignStyle.groupId = groupId2.toString();
						pageDesignStyle2.groupId = groupId1.toString();
						break;
					}
				}
				// Stops after the first entry for groupId1, whether or not a partner was found.
				break;
			}
		}
	}

	/**
	 * Updates the existing entry for the group, or appends a new one, so the list holds at most
	 * one entry per group through this method.
	 */
	public void setDesignStyle(GroupId groupId, String styleName)
	{
		PageDesignStyle pageDesignStyle;
		// The lookup compares string forms, so any GroupId whose toString equals the stored value
		// matches.
		pageDesignStyle = getDesignStyle(groupId);
		if (pageDesignStyle != null)
		{
			pageDesignStyle.setStyleId(styleName);
		}
		else
		{
			pageDesignStyle = new PageDesignStyle();
			pageDesignStyle.setGroupId(groupId);
			pageDesignStyle.setStyleId(styleName);
			designStyles.add(pageDesignStyle);
		}
	}

	/**
	 * Replaces all entries with 13: the cover, then months 1 to 12 as numbered by
	 * GroupId.getMonth.
	 */
	public void setDesignStyleForAll(String styleId)
	{
		// Clearing first drops every earlier entry, including entries for groups outside these 13.
		designStyles.clear();
		PageDesignStyle pds = new PageDesignStyle();
		pds.setGroupId(GroupId.Cover);
		pds.setStyleId(styleId);
		designStyles.add(pds);
		for (int i = 1; i <= 12; i++)
		{
			// Month groups are requested as 1 to 12, unlike the zero-based Month ids.
			GroupId groupId = GroupId.getMonth(i);
			pds = new PageDesignStyle();
			pds.setGroupId(groupId);
			pds.setStyleId(styleId);
			designStyles.add(pds);
		}
	}

	/**
	 * Matches on the string form of the group id; an entry with a null groupId would throw here.
	 */
	public PageDesignStyle getDesignStyle(GroupId groupId)
	{
		for (PageDesignStyle pageDesignStyle : designStyles)
		{
			// Returns the first match; a duplicate added through the live list would be shadowed.
			if (pageDesignStyle.groupId.equals(groupId.toString()))
			{
				return pageDesignStyle;
			}
		}
		return null;
	}

	public void setDesignId(String designStyleId)
	{
		this.designStyleId = designStyleId;
	}

	public String getDesignId()
	{
		return designStyleId;
	}

	public Locale getLocale()
	{
		// The stored string is passed unchanged to UtilI8N on every call.
		return UtilI8N.getLocaleFromString(locale);
	}

	public void setLocale(String l)
	{
		this.locale = l;
	}

	public void setLocale(Locale l)
	{
		if (l == null)
		{
			this.locale = null;
		}
		else
		{
			// Stores the Locale.toString form, for example de_DE for Locale.GERMANY, which
			// getLocale must parse back.
			this.locale = l.toString();
		}
	}

	public int getStartYear()
	{
		return startYear;
	}

	public void setStartYear(int startYear)
	{
		this.startYear = startYear;
	}

	public Month getStartMonth()
	{
		// Maps the stored id back; only 0 to 11 give a Month.
		return Month.getById(startMonth);
	}

	/**
	 * Passing null throws; the field keeps the zero-based id.
	 */
	public void setStartMonth(Month startMonth)
	{
		this.startMonth = startMonth.no;
	}

	public boolean hasHolidays()
	{
		return holidays;
	}

	public void setHolidays(boolean holidays)
	{
		this.holidays = holidays;
	}

	/**
	 * designStyleId is not compared here or in hashCode, although hash includes it.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (!(o instanceof V2CalendariumSettings)) return false;

		V2CalendariumSettings that = (V2CalendariumSettings) o;

		// Primitives are compared first, then the nullable fields, where null equals only null.
		if (holidays != that.holidays) return false;
		if (startMonth != that.startMonth) return false;
		if (startYear != that.startYear) return false;
		// List equality uses PageDesignStyle.equals in order, so the same entries in a different
		// order are not equal.
		if (designStyles != null ? !designStyles.equals(that.designStyles) : that.designStyles != null) return false;
		if (locale != null ? !locale.equals(that.locale) : that.locale != null) return false;
		if (customDefaultStyle != null ? !customDefaultStyle.equals(that.customDefaultStyle) : that.customDefaultStyle != null) return false;

		return true;
	}

	@Override
	public int hashCode()
	{
		// Uses the same fields as equals, keeping the hashCode contract.
		int result = locale != null ? locale.hashCode() : 0;
		result = 31 * result + startYear;
		result = 31 * result + startMonth;
		result = 31 * result + (holidays ? 1 : 0);
		result = 31 * result + (designStyles != null ? designStyles.hashCode() : 0);
		result = 31 * result + (customDefaultStyle != null ? customDefaultStyle.hashCode() : 0);
		return result;
	}

	/**
	 * Unlike equals, this includes designStyleId but not customDefaultStyle's peer isForPreview;
	 * field order fixes the resulting hash.
	 */
	@Override
	public void hash(HashCalculator hashCalculator)
	{
		// The whole style list goes to the calculator in one update; changing the update order
		// changes every resulting hash.
		hashCalculator.update(designStyles);
		hashCalculator.update(designStyleId);
		hashCalculator.update(holidays);
		hashCalculator.update(locale);
		hashCalculator.update(startMonth);
		hashCalculator.update(startYear);
		hashCalculator.update(customDefaultStyle);
	}

	public boolean isForPreview() {
		return isForPreview;
	}

	public void setForPreview(boolean isForPreview) {
		this.isForPreview = isForPreview;
	}
}
