package de.brilaro.xml.serializer.reflection;

import java.lang.reflect.Field;

/**
 * Storage class which holds all important information about an annotation
 */
public abstract class AnnotationInformation implements Comparable<AnnotationInformation>
{
	/**
	 * Stays -1 until a scanner sets one of the TYPE_ constants of AnnotationScanProvider.
	 */
	public int type = -1; // for example type = TYPE_ROOT
	public Field field; // the annotated source field
	public int order = 0;  // can be set via the order value of the annotation, if it has one

	@Override
	public int compareTo(AnnotationInformation another)
	{
		// Sorts ascending by order. The subtraction can overflow for far-apart values, e.g.
		// Integer.MAX_VALUE minus a negative order wraps to a negative result.
		return order - another.order;
	}
}
