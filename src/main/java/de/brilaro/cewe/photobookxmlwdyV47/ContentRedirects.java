/*
 * XML binding for a contentredirect root whose list of Redirect entries the reflection serializer
 * maps, each entry also under the contentredirect tag.
 */
package de.brilaro.cewe.photobookxmlwdyV47;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.List;

@Root(name = "contentredirect")
public class ContentRedirects implements Serializable {

	@ElementList(entry = "contentredirect")
	private List<Redirect> contentRedirects;

	public List<Redirect> getContentRedirects() {
		return contentRedirects;
	}

	public void setContentRedirects(List<Redirect> contentRedirects) {
		this.contentRedirects = contentRedirects;
	}


}
