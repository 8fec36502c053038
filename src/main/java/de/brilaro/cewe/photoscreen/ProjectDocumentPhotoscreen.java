/*
 * Photoscreen project document, serialized under the XML root "photoscreen"; it adds no state of
 * its own, so hash and set only delegate to ProjectDocument, and createCopy fills a new instance
 * through createCopyInternal.
 */
package de.brilaro.cewe.photoscreen;

import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.core.lang.HashCalculator;
import de.brilaro.xml.serializer.reflection.Root;

@Root(name = "photoscreen")
public class ProjectDocumentPhotoscreen extends ProjectDocument {
	public static ProjectDocumentPhotoscreen createEmpty(){
		return new ProjectDocumentPhotoscreen();
	}

	public static ProjectDocumentPhotoscreen createCopy(ProjectDocumentPhotoscreen doc){
		return createCopyInternal(doc, new ProjectDocumentPhotoscreen());
	}

	@Override
	public void hash(HashCalculator calc) {
		super.hash(calc);
	}
	public void set(ProjectDocumentPhotoscreen val) {
		super.set(val);
	}
}
