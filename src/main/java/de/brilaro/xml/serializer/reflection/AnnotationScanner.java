package de.brilaro.xml.serializer.reflection;

import java.lang.annotation.Annotation;

/**
 * This interface adds an annotation Scanner.
 * The AnnotationScan Checks every annotation of a field.
 * The scan method has to check if the annotation for the
 * scanner matches. Example: For an @ElementList it has
 * to match if(annotation instanceof ElementList) {    }
 */
public interface AnnotationScanner
{
	/**
	 * Checks if the scanner had found the correct annotation
	 *
	 * @param annotation the possible annotation to be checked and used
	 * @return the Structure-Information holding the annotation info, or null if the annotation does not match
	 */
	public abstract AnnotationInformation scan(Annotation annotation);
}
