/*
 * Postcard variant of ProjectDocument, stored under the XML root postcard; it adds no state, so
 * hash and set defer to the parent.
 */
package de.brilaro.cewe.postcard;

import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.core.lang.HashCalculator;
import de.brilaro.xml.serializer.reflection.Root;

@Root(name = "postcard")
public class ProjectDocumentPostcard extends ProjectDocument {

	public static ProjectDocumentPostcard createEmpty(){
		return new ProjectDocumentPostcard();
	}

	/**
	 * Fills a new postcard instance through createCopyInternal, so the copy keeps the postcard
	 * type.
	 */
	public static ProjectDocumentPostcard createCopy(ProjectDocumentPostcard other) {
		ProjectDocumentPostcard project = new ProjectDocumentPostcard();
		return createCopyInternal(other,project);
	}

	@Override
	public void hash(HashCalculator hc) {
		super.hash(hc);
		//nothing new
	}


	public void set(ProjectDocumentPostcard other) {
		super.set(other);
	}

}
