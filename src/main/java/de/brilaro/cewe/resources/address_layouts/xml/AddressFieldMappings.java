/*
 * Keeps one shared table that maps address field names between a layout, the v1 Address class and
 * the xtci Address class, loaded from an XML document by parse. Each map entry resolves its
 * Address fields by reflection while it is unmarshalled, so later reads and writes need no name
 * lookups. The receive, fill and transfer methods walk the entries in document order and pass each
 * one to a caller's Setter or Accessor callback. Every instance method locks the instance, and
 * until parse has run the list is empty, so every loop and lookup does nothing or returns null.
 */
package de.brilaro.cewe.resources.address_layouts.xml;

import de.brilaro.cewe.wdyppm.v1.Address;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.CustomUnmarshalling;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

@Root(name = "AddressFieldMappings")
public class AddressFieldMappings {
   /**
    * Created lazily by get(); it stays empty until parse is called on it.
    */
   protected static AddressFieldMappings mSingleton = null;

   /**
    * Supplies the value for one entry when an Address is being filled; it gets the whole Mapping
    * so it can key on whichever of the three names it knows.
    */
   public static interface Accessor {
      String getFieldValue(Mapping pMapping);
   }

   /**
    * Receives one entry's value when an Address is read, again with the whole Mapping as the key.
    */
   public static interface Setter {
      void setFieldValue(Mapping pMapping, String pValue);
   }

   @Root(name = "map")
   public static class Mapping
         implements CustomUnmarshalling {
      /**
       * Both Field handles are resolved in unmarshal; each stays null when its name is absent, and
       * the loops for that Address class skip such entries.
       */
      public java.lang.reflect.Field ppmAccessor;
      public java.lang.reflect.Field xtciAccessor;

      @Attribute
      public String layoutField;
      @Attribute
      public String ppmField;
      @Attribute
      public String xtciField;

      @Override
      public void unmarshal(Element pElement)
            throws UnmarshallingException {
         // DOM getAttribute returns an empty string for a missing attribute, so empty means absent
         // here and in the three checks below.
         String str = pElement.getAttribute("all");

         if (!str.isEmpty()) {
            // For example, all="city" gives layoutField, ppmField and xtciField the same name
            // "city".
            xtciField = ppmField = layoutField = str;
         } else {
            layoutField = pElement.getAttribute("layoutField");
            ppmField = pElement.getAttribute("ppmField");
            xtciField = pElement.getAttribute("xtciField");
            if (layoutField.isEmpty()) {
               layoutField = null;
            }
            if (ppmField.isEmpty()) {
               ppmField = null;
            }
            if (xtciField.isEmpty()) {
               xtciField = null;
            }
         }

         try {
            // getDeclaredField finds only fields declared on that class itself, not inherited
            // ones; an unknown name throws and is wrapped below, which fails the whole parse.
            // setAccessible lets private fields be read and written.
            if (ppmField != null) {
               ppmAccessor = Address.class.getDeclaredField(ppmField);
               ppmAccessor.setAccessible(true);
            }
            if (xtciField != null) {
               xtciAccessor = de.brilaro.cewe.xtci.model.Address.class.getDeclaredField(xtciField);
               xtciAccessor.setAccessible(true);
            }
         } catch (Exception e) {
            throw new UnmarshallingException(e);
         }
      }
   }

   @ElementList(entry = "map")
   List<Mapping> mappings = new ArrayList<Mapping>();

   /**
    * Each mapped field must hold a String or the cast throws; a null field value is passed to the
    * setter as null.
    */
   synchronized public void receivePPMAddress(Address pAddress, Setter pSetter) {
      for (Mapping m : mappings) {
         if (m.ppmAccessor != null) {
            try {
               pSetter.setFieldValue(m, (String) m.ppmAccessor.get(pAddress));
            } catch (IllegalAccessException e) {
               throw new RuntimeException(e);
            }
         }
      }
   }

   synchronized public void receiveXTCIAddress(de.brilaro.cewe.xtci.model.Address pAddress, Setter pSetter) {
      for (Mapping m : mappings) {
         if (m.xtciAccessor != null) {
            try {
               pSetter.setFieldValue(m, (String) m.xtciAccessor.get(pAddress));
            } catch (IllegalAccessException e) {
               throw new RuntimeException(e);
            }
         }
      }
   }

   /**
    * Whatever the accessor returns, null included, is written straight into the field.
    */
   synchronized public void fillPPMAddress(Address pAddress, Accessor pAccessor) {
      for (Mapping m : mappings) {
         if (m.ppmAccessor != null) {
            String value = pAccessor.getFieldValue(m);
            try {
               m.ppmAccessor.set(pAddress, value);
            } catch (IllegalAccessException e) {
               throw new RuntimeException(e);
            }
         }
      }
   }

   synchronized public void fillXTCIAddress(de.brilaro.cewe.xtci.model.Address pAddress, Accessor pAccessor) {
      for (Mapping m : mappings) {
         if (m.xtciAccessor != null) {
            String value = pAccessor.getFieldValue(m);
            try {
               m.xtciAccessor.set(pAddress, value);
            } catch (IllegalAccessException e) {
               throw new RuntimeException(e);
            }
         }
      }
   }

   /**
    * Visits every entry, including those with null field names, so both callbacks must handle any
    * entry.
    */
   synchronized public void transfer(Accessor pAccessor, Setter pSetter) {
      for (Mapping m : mappings) {
         String value = pAccessor.getFieldValue(m);
         pSetter.setFieldValue(m, value);
      }
   }

   /**
    * Returns the first match in document order, or null if none; the argument must not be null,
    * because equals is called on it.
    */
   synchronized public Mapping getMappingByLayoutField(String pLayoutField) {
      for (Mapping m : mappings) {
         if (pLayoutField.equals(m.layoutField)) {
            return m;
         }
      }
      return null;
   }

   synchronized public Mapping getMappingByPPMField(String pPPMField) {
      for (Mapping m : mappings) {
         if (pPPMField.equals(m.ppmField)) {
            return m;
         }
      }
      return null;
   }

   synchronized public Mapping getMappingByXTCIField(String pXTCIField) {
      for (Mapping m : mappings) {
         if (pXTCIField.equals(m.xtciField)) {
            return m;
         }
      }
      return null;
   }

   /**
    * Parser and SAX errors are rewrapped as UnmarshallingException, so callers handle one checked
    * type besides I/O and interruption.
    */
   synchronized public void parse(InputStream pInputStream)
         throws IOException, CustomUnmarshalling.UnmarshallingException, InterruptedException{
      Document doc;
      try {
         doc = XMLHelper.load(pInputStream, false, true);
         Interrupt.check();
      } catch (ParserConfigurationException e) {
         throw new CustomUnmarshalling.UnmarshallingException(e);
      } catch (SAXException e) {
         throw new CustomUnmarshalling.UnmarshallingException(e);
      }

      XMLUnmarshaller unmarshaller = new XMLUnmarshaller();

      try {
         unmarshaller.unmarshallTarget(doc.getDocumentElement(), this);
      } catch (Exception e) {
         throw new CustomUnmarshalling.UnmarshallingException(e);
      }
   }

   /**
    * Being synchronized on the class, concurrent first calls still create only one instance.
    */
   synchronized public static AddressFieldMappings get() {
      if (mSingleton == null) {
         mSingleton = new AddressFieldMappings();
      }
      return mSingleton;
   }

}
