/*
 * Wraps the template entries of a template element as a list of DesignStyleTemplate objects for
 * the reflection serializer. The accessors store and return that list unchanged.
 */
package de.brilaro.cewe.resources.designstyle;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.List;

/**
 * DesignStyleTemplates
 */
@Root(name = "template")
public class DesignStyleTemplates implements Serializable
{
	@ElementList(entry = "template")
	private List<DesignStyleTemplate> templates;

	public List<DesignStyleTemplate> getTemplates()
	{
		return templates;
	}

	public void setTemplates(List<DesignStyleTemplate> templates)
	{
		this.templates = templates;
	}
}
