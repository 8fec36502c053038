package de.brilaro.xml.serializer.reflection;

import java.lang.annotation.Annotation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores Information about the class
 */
public class ReflectedClassInformation
{
	private static Logger logger = LoggerFactory.getLogger(ReflectedClassInformation.class);
	private Annotation mClassAnnotations;

	/**
	 * Scans the Class for it's own Annotations.
	 * Don't worry if the Annotation is null, then the cache
	 * will ensure that this is only done once
	 *
	 * @param clazz Scanns the Class for XML-Annotations
	 */
	public void scan(Class<?> clazz)
	{
		Annotation[] annotations = clazz.getAnnotations();
		// Only the first runtime annotation is kept, whatever its kind; no annotation leaves the
		// value null.
		if (annotations.length > 0 && !clazz.getName().startsWith("java.")) mClassAnnotations = annotations[0];
	}

	public Annotation getClassAnnotations()
	{
		return mClassAnnotations;
	}
}
