/*
 * Maps a filter element with a single paper attribute, held in the field papear. Equality and
 * hashing use that value alone, so two filters with the same paper text, or both without one, are
 * equal and hash alike.
 */
package de.brilaro.cewe.resources.designstyle;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * Filter
 */
@Root(name = "filter")
public class Filter implements Serializable
{

	@Attribute(name = "paper")
	private String	papear;

	public String getPapear()
	{
		return papear;
	}

	public void setPapear(String papear)
	{
		this.papear = papear;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((papear == null) ? 0 : papear.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// An exact class comparison means a subclass instance never equals a plain Filter.
		if (getClass() != obj.getClass())
			return false;
		Filter other = (Filter) obj;
		if (papear == null)
		{
			if (other.papear != null)
				return false;
		}
		else
			if (!papear.equals(other.papear))
				return false;
		return true;
	}

}
