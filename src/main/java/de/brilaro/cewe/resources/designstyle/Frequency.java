/*
 * Describes on which pages an element appears as a bit mask, with four named constants for never,
 * all pages, left pages and right pages. The string constructor accepts either a decimal mask or a
 * constant's name. is tests that all of a constant's bits are set, and has tests that any are.
 */
package de.brilaro.cewe.resources.designstyle;

public class Frequency
{
	public static final int			BIT_NEVER							= 0x0;
	public static final int			BIT_ALL_PAGES						= 0x1;
	public static final int			BIT_ALL_LEFT_PAGES					= 0x2;
	public static final int			BIT_ALL_RIGHT_PAGES					= 0x4;

	public static final ConstFrequency NEVER							= new ConstFrequency(BIT_NEVER, "never");
	public static final ConstFrequency	ALL_PAGES							= new ConstFrequency(BIT_ALL_PAGES, "all_pages");
	public static final ConstFrequency	ALL_LEFT_PAGES						= new ConstFrequency(BIT_ALL_LEFT_PAGES,
																					"all_left_pages");
	public static final ConstFrequency ALL_RIGHT_PAGES						= new ConstFrequency(BIT_ALL_RIGHT_PAGES,
																					"all_right_pages");

	int					bits;

	public static class ConstFrequency extends Frequency
	{

		String	name;

		public ConstFrequency(int bits, String name)
		{
			super(bits);
			this.name = name;
		}

		public String getName()
		{
			return name;
		}
	}

	public Frequency()
	{

	}

	public Frequency(int bits)
	{
		this.bits = bits;
	}

	public Frequency(Frequency source)
	{
		this.bits = source.bits;
	}

	public Frequency(String string)
	{
		try
		{
			int ibits = Integer.parseInt(string);

			// Only bits that some constant defines are kept. For example, "7" keeps 1|2|4 = 7, but
			// "9" keeps only 1. NEVER adds nothing because its mask is 0.
			for (ConstFrequency f : values())
			{
				if ((f.bits & ibits) != 0)
				{
					bits |= f.bits;
				}
			}

		}
		catch (NumberFormatException e)
		{
			// check literal
			for (ConstFrequency literal : values())
			{
				if (literal.getName().equals(string))
				{
					this.bits = literal.bits;
					return;
				}
			}

			// Reached for text that is neither a number nor a constant name, such as "left", and
			// also for null.
			throw new IllegalArgumentException("Unknown frequency: " + string);
		}
	}

	public boolean is(ConstFrequency constFrequency)
	{
		// NEVER has no bits, so is(NEVER) is true for every value and has(NEVER) is false for
		// every value.
		return (bits & constFrequency.bits) == constFrequency.bits;
	}

	public boolean has(ConstFrequency constFrequency)
	{
		return (bits & constFrequency.bits) != 0;
	}

	public int getBits()
	{
		return bits;
	}

	public ConstFrequency[] values()
	{
		return new ConstFrequency[] { NEVER, ALL_PAGES, ALL_LEFT_PAGES, ALL_RIGHT_PAGES };
	}

}
