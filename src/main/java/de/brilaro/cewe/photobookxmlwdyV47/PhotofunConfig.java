/*
 * XML binding for a config root holding one build child element; unlike the other bindings here it
 * does not implement Serializable.
 */
package de.brilaro.cewe.photobookxmlwdyV47;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

@Root(name = "config")
public class PhotofunConfig {

	@Element
	private PhotofunBuild build;

	public PhotofunBuild getBuild() {
		return build;
	}

	public void setBuild(PhotofunBuild build) {
		this.build = build;
	}
}
