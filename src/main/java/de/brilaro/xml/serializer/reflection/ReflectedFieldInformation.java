package de.brilaro.xml.serializer.reflection;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * get a fields annotations here.
 */
public class ReflectedFieldInformation
{
	private static Logger logger = LoggerFactory.getLogger(ReflectedFieldInformation.class);
	/**
	 * Set this to true to enable debug outputs
	 */
	private boolean                     mDebugOut = false;
	/**
	 * ignores all static fields.
	 * static fields are skipped while scanning,
	 * so their annotations are not evaluated
	 */
	private boolean mIgnoreStaticFields = true;

	/**
	 * holds all annotation informations
	 */
	private ArrayList<AnnotationInformation> mFields;

	/**
	 * the used annotation Scan provider
	 */
	private IAnnotationScanProvider mProvider;

	/**
	 * flag whether a text-annotation found.
	 * only one text annotation per class
	 * is allowed
	 */
	private boolean                     mHasText;

	/**
	 * use an Annotation Provider for ScanAnnotations
	 * You can extend the functionality by add or remove
	 * AnnotationScanner to the givenScanProvider
	 *
	 * @param givenProvider a customziable Scanner class
	 */
	public ReflectedFieldInformation(IAnnotationScanProvider givenProvider)
	{
		mProvider = givenProvider;
	}

	/**
	 * scans the class for fields and field annotations
	 *
	 * @param c to scan clazz
	 */
	public void scan(Class<?> c)
	{
		List<Field> fields = ReflectionCache.getFieldsFromClassHierarchie(c);
		// create the field information
		mFields = new ArrayList<AnnotationInformation>(fields.size());
		int size = fields.size();
		// scanning the fields
		for (int i = 0; i < size; i++)
		{
			// test the field
			Field field = fields.get(i);
			// Static fields are skipped before their annotations are read.
			if (mIgnoreStaticFields && Modifier.isStatic(field.getModifiers())) continue;
			// if it has an annoation
			Annotation[] annotations = field.getAnnotations();
			if (annotations.length > 0)
			{
				int size2 = mProvider.getScanner().size();
				scanning:
				for (int k = 0; k < annotations.length; k++)
				for (int j = 0; j < size2; j++)
				{
					// Every annotation of the field is scanned until one of them matches.
					AnnotationInformation ret = mProvider.getScanner().get(j).scan(annotations[k]);
					if (ret != null)
					{
						ret.field = field;
						mFields.add(ret);
						if (ret.type == AnnotationScanProvider.TYPE_TEXT)
						{
							if (mHasText)
							{
								// A second Text field in the hierarchy fails the whole scan.
								throw new IllegalStateException("only one text annotation per class is allowed: " + c.getName() + "." + field.getName());
							}
							mHasText = true;
						}
						// The first matching scanner ends the search.
						break scanning;
					}
				}
			} else
			{
				// if the field has no annotation, nothing really happens
				if (mDebugOut)
					logger.warn("got a field which has neither an attribute nor an element annotation: ", c.getName(), ".", field.getName());

			}
		}
		// sort the fields
		Collections.sort(mFields);
	}

	/**
	 * return all mFields
	 *
	 * @return the annotation informations, sorted by order
	 */
	public ArrayList<AnnotationInformation> getFields()
	{
		return mFields;
	}
}
