/*
 * Maps a style element holding a list of item entries, a size_paper attribute and a nested filters
 * element. Equality and hashing combine all three fields with null checks, so two styles are equal
 * only when their filters, paper size and item lists all match by their own equals.
 */
package de.brilaro.cewe.resources.designstyle;

import de.brilaro.cewe.resources.Item;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.List;

/**
 * StyleCalendar
 */
@Root(name = "style")
public class StyleCalendar implements Serializable
{

	@ElementList(entry = "item")
	private List<Item>	styles;

	@Attribute(name = "size_paper")
	private String		sizePaper;

	@Element(name = "filters")
	private Filters		filters;

	public List<Item> getStyles()
	{
		return styles;
	}

	public void setStyles(List<Item> styles)
	{
		this.styles = styles;
	}

	public String getSizePaper()
	{
		return sizePaper;
	}

	public void setSizePaper(String sizePaper)
	{
		this.sizePaper = sizePaper;
	}

	public Filters getFilters()
	{
		return filters;
	}

	public void setFilters(Filters filters)
	{
		this.filters = filters;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((filters == null) ? 0 : filters.hashCode());
		result = prime * result + ((sizePaper == null) ? 0 : sizePaper.hashCode());
		// A list's hash follows its elements' hashes, so it changes if the list is modified while
		// the object sits in a hash-based collection.
		result = prime * result + ((styles == null) ? 0 : styles.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// A getClass comparison means a subclass instance is never equal to a plain StyleCalendar.
		if (getClass() != obj.getClass())
			return false;
		StyleCalendar other = (StyleCalendar) obj;
		if (filters == null)
		{
			if (other.filters != null)
				return false;
		}
		else
			if (!filters.equals(other.filters))
				return false;
		if (sizePaper == null)
		{
			if (other.sizePaper != null)
				return false;
		}
		else
			if (!sizePaper.equals(other.sizePaper))
				return false;
		if (styles == null)
		{
			if (other.styles != null)
				return false;
		}
		else
			if (!styles.equals(other.styles))
				return false;
		return true;
	}



}
