package de.brilaro.xml.serializer.reflection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * This annotation maps List of objects to an Element List
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface MashedElementList {
	/**
	 * Holds pairs of tag name and fully qualified class name, so its length must be even.
	 */
	String entryMappings()[];

	boolean required() default false;

	/**
	 * Lower values sort earlier among the class's fields.
	 */
	int order() default 0;
}
