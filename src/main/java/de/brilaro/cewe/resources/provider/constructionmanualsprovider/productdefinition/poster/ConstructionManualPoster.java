/*
 * Read-only model of a poster product definition: the XML serializer fills the annotated fields
 * from a definition root, with type id, article id and version as attributes and one nested
 * production element.
 */
package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.poster;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

@Root(name = "definition")
public class ConstructionManualPoster {
	@Attribute
	private String typeId;
	@Attribute
	private int articleId;
	@Attribute
	private int version;
	@Element
	private Production production;

	public String getTypeId() {
		return typeId;
	}

	public int getArticleId() {
		return articleId;
	}

	public int getVersion() {
		return version;
	}

	public Production getProduction() {
		return production;
	}
}
