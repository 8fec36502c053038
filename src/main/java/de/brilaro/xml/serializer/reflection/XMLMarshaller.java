/*
 * Walks an object's annotated fields, using the field information that ReflectionCache builds from
 * the annotations, and writes each non-null value into the target DOM element according to its
 * annotation kind. Simple values go through toText: a registered converter first, then dates,
 * enums and toString. Nested objects and list items recurse through marshal, so a whole object
 * graph becomes a tree of elements in the order getFields returns. marshall is the one-call entry:
 * it builds a document, marshals into its root and serializes it.
 */
package de.brilaro.xml.serializer.reflection;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import de.brilaro.xml.serializer.reflection.AnnotationScanProvider.AAttributeInformation;
import de.brilaro.xml.serializer.reflection.AnnotationScanProvider.AElementInformation;
import de.brilaro.xml.serializer.reflection.AnnotationScanProvider.AElementListInformation;
import de.brilaro.xml.serializer.reflection.AnnotationScanProvider.AInnerElementTextInformation;
import de.brilaro.xml.serializer.reflection.AnnotationScanProvider.AMashedElementListInformation;
import de.brilaro.xml.serializer.reflection.AnnotationScanProvider.ATextInformation;

/**
 * Writes annotated objects into DOM elements, the counterpart of {@link XMLUnmarshaller}: attributes, child
 * elements, element lists (also of simple values and CDATA), mashed lists, text and CDATA content. Null values
 * are left out.
 */
public class XMLMarshaller {

    /**
     * The shared cache is used when present; otherwise the constructor makes a new one with an
     * AnnotationScanProvider, so every marshaller ends up with a cache.
     */
    private ReflectionCache mAnnotationCache = ReflectionCache.getInstance();

    public XMLMarshaller() {
        if (mAnnotationCache == null) {
            mAnnotationCache = ReflectionCache.getNewInstance(new AnnotationScanProvider());
        }
    }

    /**
     * The object as XML text, its element named after its {@link Root} (or its class).
     */
    public static String marshall(Object obj) {
        Root root = obj.getClass().getAnnotation(Root.class);
        // Example: a class Person with @Root(name = "person") gives <person>; with an empty name
        // or no annotation it gives <Person>.
        String name = root != null && !root.name().isEmpty() ? root.name() : obj.getClass().getSimpleName();
        Document doc = XMLHelper.createDocument(name);
        new XMLMarshaller().marshal(doc.getDocumentElement(), obj);
        return XMLHelper.transform(doc);
    }

    /**
     * Writes the fields of the object into the element.
     */
    public void marshal(Element target, Object obj) {
        // The hook runs before any field is read, so changes it makes to the fields are what gets
        // written.
        if (obj instanceof MarshalledObject) {
            ((MarshalledObject) obj).beforeMarshal();
        }
        Class<?> clazz = obj.getClass();
        // scan fills the cache for the class before the lookup; a null lookup means the class is
        // rejected as not marshallable.
        mAnnotationCache.scan(clazz);
        ReflectedFieldInformation info = mAnnotationCache.getFieldInformation(clazz);
        if (info == null) {
            throw new IllegalArgumentException("class is not marshallable (no class annotation): " + clazz.getName());
        }
        Document doc = target.getOwnerDocument();
        for (AnnotationInformation a : info.getFields()) {
            Field f = a.field;
            Object value;
            try {
                // Access failures become an unchecked IllegalStateException.
                value = f.get(obj);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            // A null field writes nothing: no attribute, no element and no empty text.
            if (value == null) {
                continue;
            }
            switch (a.type) {
                case AnnotationScanProvider.TYPE_ATTRIBUTE: {
                    AAttributeInformation ai = (AAttributeInformation) a;
                    // An empty annotation name falls back to the Java field name.
                    String name = ai.name.isEmpty() ? f.getName() : ai.name;
                    String text;
                    // With boolNumber, true and false are written as "1" and "0"; every other
                    // value goes through toText.
                    if (ai.boolNumber && value instanceof Boolean) {
                        text = ((Boolean) value) ? "1" : "0";
                    } else {
                        text = toText(value, ai.datePattern);
                    }
                    // chars cuts the text to at most that many characters, and 0 or less means no
                    // limit. Example: chars = 3 and "abcdef" gives "abc".
                    if (ai.chars > 0 && text.length() > ai.chars) {
                        text = text.substring(0, ai.chars);
                    }
                    target.setAttribute(name, text);
                    break;
                }
                case AnnotationScanProvider.TYPE_ELEMENT: {
                    AElementInformation ei = (AElementInformation) a;
                    Element child = doc.createElement(ei.name.isEmpty() ? f.getName() : ei.name);
                    target.appendChild(child);
                    // The child is attached before its content is written; the recursion throws if
                    // the value's class has no field information.
                    marshal(child, value);
                    break;
                }
                case AnnotationScanProvider.TYPE_TEXT:
                    // The text node is appended after whatever was written before it, so its place
                    // among the child elements follows field order.
                    target.appendChild(doc.createTextNode(toText(value, ((ATextInformation) a).datePattern)));
                    break;
                case AnnotationScanProvider.TYPE_CDATA:
                    target.appendChild(doc.createCDATASection(toText(value, null)));
                    break;
                case AnnotationScanProvider.TYPE_ELEMENTLIST:
                case AnnotationScanProvider.TYPE_TEXT_LIST:
                case AnnotationScanProvider.TYPE_CDATA_LIST: {
                    AElementListInformation li = (AElementListInformation) a;
                    // Each list item becomes one element named entry (or the field name if entry
                    // is empty), all directly under target with no wrapping element.
                    String entry = li.entry.isEmpty() ? f.getName() : li.entry;
                    // Collections keep their iteration order and arrays their index order; a
                    // single non-collection value counts as a one-item list, and null items are
                    // skipped.
                    for (Object item : items(value)) {
                        if (item == null) {
                            continue;
                        }
                        Element child = doc.createElement(entry);
                        target.appendChild(child);
                        // Element lists recurse into each item, text lists write each item as text
                        // and CDATA lists write it as a CDATA section.
                        if (a.type == AnnotationScanProvider.TYPE_ELEMENTLIST) {
                            marshal(child, item);
                        } else if (a.type == AnnotationScanProvider.TYPE_TEXT_LIST) {
                            child.appendChild(doc.createTextNode(toText(item, null)));
                        } else {
                            child.appendChild(doc.createCDATASection(toText(item, null)));
                        }
                    }
                    break;
                }
                case AnnotationScanProvider.TYPE_MASHEDELEMENTLIST: {
                    AMashedElementListInformation mi = (AMashedElementListInformation) a;
                    for (Object item : items(value)) {
                        if (item == null) {
                            continue;
                        }
                        // The element name is looked up by the item's exact runtime class, so a
                        // subclass that reverseEntries does not list throws.
                        String tag = mi.reverseEntries.get(item.getClass());
                        if (tag == null) {
                            throw new IllegalArgumentException("no element name for " + item.getClass().getName() + " in " + f);
                        }
                        Element child = doc.createElement(tag);
                        target.appendChild(child);
                        marshal(child, item);
                    }
                    break;
                }
                case AnnotationScanProvider.TYPE_INNER_ELEMENT_TEXT: {
                    AInnerElementTextInformation ii = (AInnerElementTextInformation) a;
                    String text = toText(value, null);
                    // With ignoreEmpty, empty text writes no element at all; otherwise an empty
                    // element is written.
                    if (text.isEmpty() && ii.ignoreEmpty) {
                        break;
                    }
                    // A null name falls back to the field name.
                    Element child = doc.createElement(ii.name == null ? f.getName() : ii.name);
                    child.appendChild(doc.createTextNode(text));
                    target.appendChild(child);
                    break;
                }
                default:
                    throw new IllegalStateException("field has an invalid annotation type: " + clazz.getName() + "." + f.getName());
            }
        }
    }

    /**
     * Always returns a new list, so iterating never touches the field's own collection.
     */
    private static List<Object> items(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    private static String toText(Object value, String datePattern) {
        // A converter registered for the exact runtime class wins over the built-in handling of
        // dates, enums and toString.
        XMLHelper.TypeConverter<Object> converter = XMLHelper.getTypeConverter(value.getClass());
        if (converter != null) {
            return converter.toString(value);
        }
        if (value instanceof Date) {
            // Without a pattern, SimpleDateFormat uses the default locale's date and time pattern;
            // a new formatter per call means none is shared between threads.
            SimpleDateFormat sdf = new SimpleDateFormat();
            if (datePattern != null && !datePattern.isEmpty()) {
                sdf.applyPattern(datePattern);
            }
            return sdf.format((Date) value);
        }
        // name() writes the constant's declared name, so an overridden toString does not change
        // the output.
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return value.toString();
    }
}
