/*
 * Converts objects to and from XML in memory. marshall writes an object under a root element named
 * by tag and returns the bytes as a new input stream, and unmarshall parses a stream and maps its
 * root element back to the given class. Any failure becomes a RuntimeException naming the object
 * or class.
 */
package de.brilaro.cewe.resources.internal;

import de.brilaro.core.io.ByteArrayOutputStream;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLMarshaller;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.w3c.dom.Document;

public class ImplUtil {
  public static InputStream marshall(Object o, String tag) {
    try {
      Document document = XMLHelper.createDocument(tag);
      XMLMarshaller xmlMarshaller = new XMLMarshaller();
      xmlMarshaller.marshal(document.getDocumentElement(), o);

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      XMLHelper.transform(document, baos);
      // The whole document is buffered in memory before the stream is returned.
      return new ByteArrayInputStream(baos.toByteArray());
    } catch (Exception e) {
      throw new RuntimeException("not able to marshall " + o, e);
    }
  }


  public static <E> E unmarshall(InputStream in, Class<E> clazz) {
    try {
      Document document = XMLHelper.load(in);
      XMLUnmarshaller xmlUnmarshaller = new XMLUnmarshaller();
      return xmlUnmarshaller.unmarshal(document.getDocumentElement(), clazz);
    } catch (Exception e) {
      throw new RuntimeException("not able to unmarshall " + clazz, e);
    }
  }
}
