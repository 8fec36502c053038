/*
 * Turns the framework's field annotations into AnnotationInformation records. Each nested scanner
 * checks for one annotation type with instanceof, copies that annotation's values into a matching
 * information subclass and tags it with one of the TYPE_ constants; for any other annotation it
 * returns null. ReflectedFieldInformation asks the provider's scanners, in list order, about each
 * annotation of a field, keeps the first non-null result, sets its field and sorts all results by
 * order. Because null means no match, a field whose only annotation fails to scan gets no entry at
 * all.
 */
package de.brilaro.xml.serializer.reflection;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the default Scanner Provider for all the Annotations
 * This class implements all most important Annotation Scanners.
 * If this is not enough, a new Scanner can be added, or
 * a new ScannerProvider has to be created.
 */
public class AnnotationScanProvider implements IAnnotationScanProvider
{
	private static Logger logger = LoggerFactory.getLogger(AnnotationScanProvider.class);
	/**
	 * Kind codes stored in AnnotationInformation.type, one per scanner result.
	 * ReflectedFieldInformation checks for TYPE_TEXT so that it allows only one text field per
	 * class.
	 */
	public static final int TYPE_ELEMENT = 0;
	public static final int TYPE_ATTRIBUTE = 1;
	public static final int TYPE_ELEMENTLIST = 2;
	public static final int TYPE_ROOT = 3;
	public static final int TYPE_TEXT = 4;
	public static final int TYPE_CDATA = 5;
	public static final int TYPE_MASHEDELEMENTLIST = 6;
	public static final int TYPE_TEXT_LIST = 7;
	public static final int TYPE_CDATA_LIST = 8;
	public static final int TYPE_INNER_ELEMENT_TEXT = 9;
	/**
	 * Holds the Annotation Scanner which stores
	 * the information about a field
	 */
	private ArrayList<AnnotationScanner> mScanner = new ArrayList<AnnotationScanner>();

	/**
	 * Adds the default Scanner to the List
	 */
	public AnnotationScanProvider()
	{
		// Insertion order is the order in which ReflectedFieldInformation tries the scanners for
		// each annotation. It only decides the winner when two scanners would accept the same
		// annotation.
		mScanner.add(new ASAttribute());
		mScanner.add(new ASElement());
		mScanner.add(new ASElementList());
		mScanner.add(new ASText());
		mScanner.add(new ASCDATA());
		mScanner.add(new ASMashedElementList());
		mScanner.add(new ASTextList());
		mScanner.add(new ASCDATAList());
		mScanner.add(new ASInnerElementText());
	}

	@Override
	public List<AnnotationScanner> getScanner()
	{
		// Returns the live list itself, so scanners added or removed through it change what later
		// scans with this provider try.
		return mScanner;
	}

	public static class ASInnerElementText implements AnnotationScanner
	{
		@Override
		public AnnotationInformation scan(Annotation annotation)
		{
			// For any other annotation type, instanceof is false and the null result makes
			// ReflectedFieldInformation try the next scanner.
			if (annotation instanceof InnerElementText)
			{
				InnerElementText text = (InnerElementText) annotation;
				AInnerElementTextInformation ret = new AInnerElementTextInformation();
				// An empty name, which is the annotation default, becomes null here, unlike
				// ASAttribute and ASElement, which keep the empty string.
				ret.name = (!text.name().isEmpty()) ? text.name() : null;
				ret.required = text.required();
				ret.type = TYPE_INNER_ELEMENT_TEXT;
				ret.ignoreEmpty = text.ignoreEmpty();
				// The annotation's default order is Integer.MAX_VALUE, so by default this field
				// sorts after fields with smaller non-negative orders.
				ret.order = text.order();
				return ret;
			}
			return null;
		}
	}

	public static class ASCDATA implements AnnotationScanner
	{
		@Override
		public ACDATAInformation scan(Annotation annotation)
		{
			if (annotation instanceof CDATA)
			{
				CDATA cdata = (CDATA) annotation;
				ACDATAInformation ret = new ACDATAInformation();
				ret.required = cdata.required();
				// No order is copied, so the information keeps the base default of 0; the same
				// holds for ASText and ASAttribute.
				ret.type = TYPE_CDATA;
				return ret;
			}
			return null;
		}
	}

	public static class ASText implements AnnotationScanner
	{
		@Override
		public ATextInformation scan(Annotation annotation)
		{
			if (annotation instanceof Text)
			{
				Text text = (Text) annotation;
				ATextInformation ret = new ATextInformation();
				ret.required = text.required();
				ret.type = TYPE_TEXT;
				ret.datePattern = text.datePattern();
				return ret;
			}
			return null;
		}
	}

	public static class ASMashedElementList implements AnnotationScanner
	{
		@Override
		public AMashedElementListInformation scan(Annotation annotation)
		{
			if (annotation instanceof MashedElementList)
			{
				MashedElementList ann = (MashedElementList) annotation;
				AMashedElementListInformation ret = new AMashedElementListInformation();
				ret.type = TYPE_MASHEDELEMENTLIST;
				ret.order = ann.order();
				ret.entries = new TreeMap<String, Class<?>>();
				// Class does not implement Comparable, so this TreeMap needs a comparator.
				// Comparing fully qualified names gives a stable key order and treats two classes
				// with equal names as one key.
				ret.reverseEntries = new TreeMap<Class<?>, String>(new Comparator<Class<?>>()
				{
					@Override
					public int compare(Class<?> a, Class<?> b)
					{
						return a.getName().compareTo(b.getName());
					}
				});
				// entryMappings is a flat array of tag name and class name pairs; for example,
				// {"item", "a.B"} maps tag item to class a.B. An odd length cannot be paired, so
				// the whole annotation is rejected with null.
				if (ann.entryMappings().length % 2 != 0)
				{
					logger.warn("your MashedElementList Mapping is wrong. Provide an even amount of mappings.");
					return null;
				}
				// Steps by two: index i is the tag name and i + 1 the class name. A repeated tag
				// or class overwrites the earlier mapping in the respective map.
				for (int i = 0; i < ann.entryMappings().length; i += 2)
				{
					String tagName = ann.entryMappings()[i];
					String clazz = ann.entryMappings()[i + 1];
					try
					{
						// Class.forName resolves the fully qualified name. If it fails, the partly
						// filled maps are dropped and null is returned, so none of this field's
						// mappings are kept.
						Class<?> clazzName = Class.forName(clazz);
						ret.entries.put(tagName, clazzName);
						ret.reverseEntries.put(clazzName, tagName);
					} catch (Exception e)
					{
						logger.warn("your MashedElementList Mapping is wrong. The clazz does not exist: " + clazz);
						e.printStackTrace();
						return null;
					}
				}
				return ret;
			}
			return null;
		}
	}

	public static class ASCDATAList implements AnnotationScanner
	{
		@Override
		public AElementListInformation scan(Annotation annotation)
		{
			if (annotation instanceof CDATAList)
			{
				CDATAList cdata = (CDATAList) annotation;
				// Reuses AElementListInformation; only TYPE_CDATA_LIST tells this result apart
				// from an ElementList result.
				AElementListInformation ret = new AElementListInformation();
				ret.entry = cdata.entry();
				ret.required = cdata.required();
				ret.type = TYPE_CDATA_LIST;
				ret.order = cdata.order();
				return ret;
			}
			return null;
		}
	}

	public static class ASTextList implements AnnotationScanner
	{
		@Override
		public AElementListInformation scan(Annotation annotation)
		{
			if (annotation instanceof TextList)
			{
				TextList text = (TextList) annotation;
				// Also reuses AElementListInformation; TYPE_TEXT_LIST is the only difference from
				// an ElementList result.
				AElementListInformation ret = new AElementListInformation();
				ret.entry = text.entry();
				ret.required = text.required();
				ret.type = TYPE_TEXT_LIST;
				ret.order = text.order();
				return ret;
			}
			return null;
		}
	}

	public static class ASElementList implements AnnotationScanner
	{
		@Override
		public AElementListInformation scan(Annotation annotation)
		{
			if (annotation instanceof ElementList)
			{
				ElementList elementList = (ElementList) annotation;
				AElementListInformation ret = new AElementListInformation();
				ret.entry = elementList.entry();
				ret.required = elementList.required();
				ret.type = TYPE_ELEMENTLIST;
				ret.order = elementList.order();
				return ret;
			}
			return null;
		}
	}

	public static class ASAttribute implements AnnotationScanner
	{
		@Override
		public AAttributeInformation scan(Annotation annotation)
		{
			if (annotation instanceof Attribute)
			{
				Attribute attribute = (Attribute) annotation;
				AAttributeInformation ret = new AAttributeInformation();
				// The name is copied as-is, so an unset name stays the empty string.
				ret.name = attribute.name();
				ret.required = attribute.required();
				ret.type = TYPE_ATTRIBUTE;
				ret.datePattern = attribute.datePattern();
				ret.chars = attribute.chars();
				ret.boolNumber = attribute.boolNumber();
				return ret;
			}
			return null;
		}
	}

	public static class ASElement implements AnnotationScanner
	{
		@Override
		public AElementInformation scan(Annotation annotation)
		{
			if (annotation instanceof Element)
			{
				Element element = (Element) annotation;
				AElementInformation ret = new AElementInformation();
				// As with attributes, an unset name remains the empty string rather than null.
				ret.name = element.name();
				ret.required = element.required();
				ret.type = TYPE_ELEMENT;
				// This order, default 0, is the value AnnotationInformation.compareTo sorts on.
				ret.order = element.order();
				return ret;
			}
			return null;
		}
	}

	/**
	 * the AnnotationInformation for an @CDATA
	 */
	public static class ACDATAInformation extends AnnotationInformation
	{
		public boolean required;
	}

	/**
	 * the AnnotationInformation for an @InnerElementText
	 */
	public static class AInnerElementTextInformation extends AnnotationInformation
	{
		public boolean required;
		public String  name;
		public boolean ignoreEmpty;
	}

	/**
	 * the AnnotationInformation for an @Text
	 */
	public static class ATextInformation extends AnnotationInformation
	{
		public String  datePattern;
		public boolean required;
	}

	/**
	 * the AnnotationInformation for a @Root
	 */
	public static class ARootInformation extends AnnotationInformation
	{
		public String name;
	}

	/**
	 * the AnnotationInformation for an @Attribute
	 */
	public static class AAttributeInformation extends AnnotationInformation
	{
		public String  name;
		public boolean required;
		public String  datePattern;
		public int     chars;
		public boolean boolNumber;
	}

	/**
	 * the AnnotationInformation for a @MashedElementList
	 */
	public static class AMashedElementListInformation extends AnnotationInformation
	{
		/**
		 * Tag name to class, plus the inverse lookup from class to tag name; ASMashedElementList
		 * fills both from the same pairs.
		 */
		public TreeMap<String, Class<?>> entries;           // tagname, clazz
		public TreeMap<Class<?>, String> reverseEntries; // clazz, tagname
	}

	public static class ATextListInformation extends AnnotationInformation
	{
		public String  entry;
		public boolean required;
	}

	/**
	 * the AnnotationInformation for an @ElementList
	 */
	public static class AElementListInformation extends AnnotationInformation
	{
		public String  entry;
		public boolean required;
	}

	/**
	 * the AnnotationInformation for an @Element
	 */
	public static class AElementInformation extends AnnotationInformation
	{
		public String  name;
		public boolean required;
	}

}
