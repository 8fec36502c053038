/*
 * Maps a designstyle element to the list of DesignStyle objects in its DesignStyle entries. The
 * getter and setter pass that list through unchanged.
 */
package de.brilaro.cewe.resources.designstyle;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.List;

/**
 * DesignStyles
 */
@Root(name = "designstyle")
public class DesignStyles
{
	@ElementList(entry = "DesignStyle")
	private List<DesignStyle> designStyles;

	public List<DesignStyle> getDesignStyles()
	{
		return designStyles;
	}

	public void setDesignStyles(List<DesignStyle> designStyles)
	{
		this.designStyles = designStyles;
	}
}
