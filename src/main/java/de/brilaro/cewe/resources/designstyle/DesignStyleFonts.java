/*
 * Maps a fonts element: a colour attribute plus two lists of text entries, one from font children
 * and one from fontfamily children. The plain getters and setters store and return those lists as
 * given. The colour stays raw attribute text and is not parsed here.
 */
package de.brilaro.cewe.resources.designstyle;

import de.brilaro.cewe.xtci.model.InnerElementString;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.List;

/**
 * DesignStyleFonts
 */
@Root(name = "fonts")
public class DesignStyleFonts implements Serializable
{

	@Attribute
	private String				color;

	@ElementList(entry = "font")
	private List<InnerElementString>	fonts;

	@ElementList(entry = "fontfamily")
	private List<InnerElementString>	fontFamilies;

	public String getColor()
	{
		return color;
	}

	public void setColor(String color)
	{
		this.color = color;
	}

	public List<InnerElementString> getFonts()
	{
		return fonts;
	}

	public void setFonts(List<InnerElementString> fonts)
	{
		this.fonts = fonts;
	}

	public List<InnerElementString> getFontFamilies()
	{
		return fontFamilies;
	}

	public void setFontFamilies(List<InnerElementString> fontFamilies)
	{
		this.fontFamilies = fontFamilies;
	}
}
