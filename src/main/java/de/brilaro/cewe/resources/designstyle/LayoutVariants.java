/*
 * Maps a layoutvariants element to its layoutvariant entries as text values. DesignStyle reads
 * this list first in getLayoutvariants, and creates the wrapper when a list is set.
 */
package de.brilaro.cewe.resources.designstyle;

import de.brilaro.cewe.xtci.model.InnerElementString;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.List;

/**
 * LayoutVariants
 */
@Root(name = "layoutvariants")
public class LayoutVariants
{
	@ElementList(entry = "layoutvariant")
	private List<InnerElementString>	layoutvariants;

	public List<InnerElementString> getLayoutvariants()
	{
		return layoutvariants;
	}

	public void setLayoutvariants(List<InnerElementString> layoutvariants)
	{
		this.layoutvariants = layoutvariants;
	}
}
