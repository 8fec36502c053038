/*
 * Maps a clipart XML element through the reflection serializer: a list of item entries plus
 * frequency and rotation attributes. Frequency is kept as the raw attribute text and converted on
 * each access, so a value read as a name or as a number both work. Each Item carries a product id,
 * a design element id that may arrive under either of two attribute spellings, inline SVG text,
 * and a configuration of source/target colour pairs.
 */
package de.brilaro.cewe.resources.designstyle;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.Text;

import java.util.ArrayList;
import java.util.List;

/**
 * clipart
 */
@Root(name = "clipart")
public class Clipart
{

	@ElementList(entry = "item")
	List<Item>	items;

	@Attribute
	String		frequency;

	@Attribute
	String		rotation;

	public List<Item> getItems()
	{
		return items;
	}

	public void setItems(List<Item> items)
	{
		this.items = items;
	}

	public Frequency getFrequency()
	{
		// Builds a new Frequency on every call from the stored text, which may be a decimal mask
		// or a constant name such as "all_pages". A missing attribute reaches the Frequency
		// constructor as null and ends in IllegalArgumentException.
		return new Frequency(frequency);
	}

	public void setFrequency(Frequency frequency)
	{
		// Stores the mask as decimal text, so ALL_LEFT_PAGES becomes "2". After this call the
		// attribute holds a number even if it was read as a name.
		this.frequency = "" + frequency.getBits();
	}

	public String getRotation()
	{
		return rotation;
	}

	public void setRotation(String rotation)
	{
		this.rotation = rotation;
	}

	@Root(name = "item")
	public static class Item
	{

		@Attribute
		String					prodId;

		@Element(name = "ClipartConfiguration")
		ClipartConfiguration	mConfiguration	= new ClipartConfiguration();

		@Text
		String					svg;

		@Attribute
		String					designelementId;

		@Attribute
		String					designElementId;

		public String getProdId()
		{
			return prodId;
		}

		public void setProdId(String prodId)
		{
			this.prodId = prodId;
		}

		// both attribute spellings occur; the lower-case one wins
		public String getDesignElementId()
		{
			return designelementId == null ? designElementId : designelementId;
		}

		public void setDesignElementId(String designElementId)
		{
			// Writes only the lower-case spelling. An existing camel-case value stays in its field
			// but is hidden by the getter once this one is non-null.
			this.designelementId = designElementId;
		}

		public synchronized String getSvg()
		{
			// Empty text is reported as null, so callers need only one check for absent SVG.
			if (svg == null || svg.isEmpty())
			{
				return null;
			}

			return svg;
		}

		public synchronized void setSvg(String svg)
		{
			this.svg = svg;
		}

		public ClipartConfiguration getConfiguration()
		{
			return mConfiguration;
		}

		@Root(name = "ClipartConfiguration")
		public static class ClipartConfiguration
		{

			@Element(name = "colors")
			colors	mColors	= new colors();

			public List<colors.color> getColors()
			{
				return mColors.colors;
			}

			@Root(name = "colors")
			public static class colors
			{

				@ElementList(entry = "color")
				List<color>	colors	= new ArrayList<colors.color>();

				@Root(name = "color")
				public static class color
				{
					@Attribute(name = "source")
					public String	source	= "";

					@Attribute(name = "target")
					public String	target	= "";
				}

			}

		}

	}
}
