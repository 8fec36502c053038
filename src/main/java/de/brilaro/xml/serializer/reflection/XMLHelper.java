/*
 * Wraps the JAXP DOM parser and transformer for the reflection serializer and keeps the registry
 * of per-class text converters. Every parse builds a fresh DocumentBuilder, with namespace
 * awareness and comment skipping as options. For markup that isn't well formed, TagSoup feeds its
 * SAX events through an identity transformer into a DOM. All writing goes through one transformer
 * setup (XML method, UTF-8, optional two-space indent). The child lookups compare raw node names
 * and look one level deep only.
 */
package de.brilaro.xml.serializer.reflection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DOM helpers of the reflection (un)marshaller: parsing, writing and child/text access, plus the custom type
 * converters both directions use.
 */
public final class XMLHelper {

    /**
     * Converts values of a type from and to their text form.
     */
    public interface TypeConverter<T> {
        T fromString(String string);

        String toString(T value);
    }

    /**
     * Concurrent map, so converters may be registered while other threads marshal; registering the
     * same class again replaces the earlier converter here.
     */
    private static final Map<Class<?>, TypeConverter<?>> sConverters = new ConcurrentHashMap<>();

    private XMLHelper() {
    }

    /**
     * Registers a converter for values of exactly that class, used by {@link XMLMarshaller} and
     * {@link XMLUnmarshaller}.
     */
    public static <T> void addTypeConverter(final Class<T> clazz, final TypeConverter<T> converter) {
        // The converter is kept here for writing and registered with the unmarshaller for reading,
        // so both directions use it. The match is by exact class: a subclass of clazz finds no
        // converter.
        sConverters.put(clazz, converter);
        // Each call adds another unmarshaller converter; how the unmarshaller chooses among
        // several that match one class is up to XMLUnmarshaller.
        XMLUnmarshaller.addConverter(new XMLUnmarshaller.TypeConverter() {
            @Override
            public boolean isType(Class<?> type) {
                return type == clazz;
            }

            @Override
            public Object convert(AnnotationInformation annotation, String src) {
                return converter.fromString(src);
            }
        });
    }

    /**
     * The unchecked cast holds because addTypeConverter only stores a converter under the class it
     * converts; returns null for a class without one.
     */
    @SuppressWarnings("unchecked")
    static TypeConverter<Object> getTypeConverter(Class<?> clazz) {
        return (TypeConverter<Object>) sConverters.get(clazz);
    }

    private static DocumentBuilder builder(boolean namespaceAware, boolean ignoreComments) throws ParserConfigurationException {
        // A new factory per call gives each parse its own settings, and no factory is shared
        // between calls or threads.
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(namespaceAware);
        f.setIgnoringComments(ignoreComments);
        return f.newDocumentBuilder();
    }

    /**
     * A new document with a root element of the name.
     */
    public static Document createDocument(String rootName) {
        try {
            // The builder is not namespace aware, so the root is created from a plain name.
            Document d = builder(false, false).newDocument();
            d.appendChild(d.createElement(rootName));
            return d;
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Parses the XML text.
     */
    public static Document load(String xml) throws SAXException, ParserConfigurationException, IOException {
        return builder(false, false).parse(new InputSource(new StringReader(xml)));
    }

    public static Document load(InputStream in) throws IOException {
        // Neither namespace aware nor ignoring comments.
        return load(in, false);
    }

    public static Document load(InputStream in, boolean namespaceAware) throws IOException {
        try {
            return load(in, namespaceAware, false);
        } catch (SAXException | ParserConfigurationException e) {
            // Parser setup and parse errors are wrapped as IOException, so callers of this
            // overload handle a single checked type.
            throw new IOException(e);
        }
    }

    public static Document load(InputStream in, boolean namespaceAware, boolean ignoreComments)
            throws IOException, ParserConfigurationException, SAXException {
        return builder(namespaceAware, ignoreComments).parse(in);
    }

    /**
     * Parses markup which need not be well formed (HTML-like), with TagSoup.
     */
    public static Document loadMisformed(String markup, String encoding) throws IOException {
        try {
            org.ccil.cowan.tagsoup.Parser parser = new org.ccil.cowan.tagsoup.Parser();
            // With namespaces off, TagSoup reports elements without a namespace URI, matching the
            // non-namespace-aware parsing used elsewhere.
            parser.setFeature(org.ccil.cowan.tagsoup.Parser.namespacesFeature, false);
            // The markup is encoded with the named charset and the source is told the same
            // encoding, so the parser decodes the bytes back the same way; an unknown charset name
            // throws from Charset.forName.
            InputSource source = new InputSource(new ByteArrayInputStream(markup.getBytes(Charset.forName(encoding))));
            source.setEncoding(encoding);
            DOMResult result = new DOMResult();
            // A transformer without a stylesheet copies TagSoup's SAX events unchanged into the
            // DOMResult, which then holds a new Document.
            TransformerFactory.newInstance().newTransformer().transform(new SAXSource(parser, source), result);
            return (Document) result.getNode();
        } catch (SAXException | TransformerException e) {
            throw new IOException(e);
        }
    }

    private static void transform(Document doc, Result result, boolean indent) throws TransformerException {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.METHOD, "xml");
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        if (indent) {
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            // Sets the indent depth through the Apache output property, two spaces per level.
            t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        }
        t.transform(new DOMSource(doc), result);
    }

    /**
     * The document as XML text (with declaration).
     */
    public static String transform(Document doc) {
        // Not indented; the XML declaration is written because OMIT_XML_DECLARATION is never set.
        return transform(doc, false);
    }

    /**
     * The document as XML text, indented if asked.
     */
    public static String transform(Document doc, boolean indent) {
        StringWriter w = new StringWriter();
        try {
            // A transformer failure becomes an unchecked IllegalStateException, so callers of the
            // String overloads need no try block.
            transform(doc, new StreamResult(w), indent);
        } catch (TransformerException e) {
            throw new IllegalStateException(e);
        }
        return w.toString();
    }

    /**
     * Writes the document as UTF-8 XML; the stream is not closed.
     */
    public static void transform(Document doc, OutputStream out) throws IOException {
        try {
            transform(doc, new StreamResult(out), false);
        } catch (TransformerException e) {
            throw new IOException(e);
        }
        // flush pushes buffered output through; the stream stays open for the caller to close.
        out.flush();
    }

    /**
     * The text content of the element ("" if it has none).
     */
    public static String getTextContent(Element element) {
        String s = element.getTextContent();
        // The null check means callers always get a string, empty when there is no text.
        return s == null ? "" : s;
    }

    /**
     * The content of the element's CDATA sections, or its text content if it has none.
     */
    public static String getCDATAContent(Element element) {
        StringBuilder sb = new StringBuilder();
        boolean found = false;
        NodeList nodes = element.getChildNodes();
        // All CDATA sections directly under the element are joined in order, and plain text nodes
        // between them are left out. Example: <a>x<![CDATA[y]]>z<![CDATA[w]]></a> gives "yw",
        // while <a>xz</a> gives "xz".
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.CDATA_SECTION_NODE) {
                sb.append(nodes.item(i).getNodeValue());
                found = true;
            }
        }
        return found ? sb.toString() : getTextContent(element);
    }

    /**
     * The direct child elements with the name.
     */
    public static Element[] getImmediateChilds(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            // getNodeName is the qualified name with any prefix, so "ns:item" does not match
            // "item"; grandchildren are never checked.
            if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getNodeName())) {
                list.add((Element) n);
            }
        }
        // An empty array, never null, when nothing matches.
        return list.toArray(new Element[0]);
    }

    /**
     * The first direct child element with the name, or null.
     */
    public static Element getFirstImmediateChild(Element parent, String name) {
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getNodeName())) {
                return (Element) n;
            }
        }
        return null;
    }
}
