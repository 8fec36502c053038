/*
 * Holds the address layouts of one XML file, keyed by id, plus the spec taken from the file name
 * and an optional reference to another file's spec. getLayout looks an id up locally; if it is
 * missing, it asks the first set in pOthers whose spec matches the reference, and a layout that
 * only names another layoutID is resolved again starting from pOthers[0]. Every (set, id) step is
 * logged in a SearchPath, so a chain that comes back to a step throws IllegalStateException.
 * specFromFilename and getReferencedLayoutFile convert between a spec array and an
 * address-layouts-....xml file name.
 */
package de.brilaro.cewe.resources.address_layouts.xml;

import de.brilaro.core.collections.Arrays;
import de.brilaro.core.log.Log;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import std.Strings;

public class Layouts {
   Map<String, Layout> layouts = new TreeMap<String, Layout>();

   // Records visited (layouts, id) pairs to detect reference cycles
   private static class SearchPath {
      ArrayList<Node> nodes = new ArrayList<>();

      /**
       * A linear scan that uses Node.equals, so a step counts as seen only for the same Layouts
       * instance and an equal id.
       */
      boolean contains(Node pNode) {
         return nodes.contains(pNode);
      }

      void add(Node pNode) {
         nodes.add(pNode);
      }

      static class Node {
         Layouts layouts;
         String name;

         public Node(Layouts pLayouts, String pName) {
            layouts = pLayouts;
            name = pName;
         }

         @Override
         public boolean equals(Object pO) {
            if (!(pO instanceof Node)) {
               return super.equals(pO);
            }
            Node n = (Node)pO;
            return n.layouts == layouts && Objects.equals(n.name, name);
         }
      }
   }

   /**
    * use="de-at" gives reference {"de","at"}; a useDefault element found later replaces it with
    * {"default"}. Text and comment nodes are skipped, a later layout with the same id replaces an
    * earlier one, and a layout without id aborts the read.
    */
   synchronized public void readFromSteam(InputStream pStream) throws Exception {
      Document doc = XMLHelper.load(pStream);
      XMLUnmarshaller unmarshaller = new XMLUnmarshaller();
      String use = doc.getDocumentElement().getAttribute("use");
      if (!use.isEmpty()) {
         reference = use.trim().split("-");
      }
      for (org.w3c.dom.Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
         if (n.getNodeType() != org.w3c.dom.Node.ELEMENT_NODE) {
            continue;
         }
         Element e = (Element)n;
         if (e.getTagName().equals("layout")) {
            Layout l = unmarshaller.unmarshal(e, Layout.class);
            if (l.id == null) {
               throw new IllegalStateException("found null id");
            }
            layouts.put(l.id, l);
         } else if (e.getTagName().equals("useDefault")) {
            reference = new String[] {"default"};
         }
      }
   }
   
   /**
    * Any IllegalStateException from the lookup, cycles included, is rethrown with each set's spec
    * from pOthers, joined by '-' and ended by ':', to show which files were loaded.
    */
   public Layout getLayout(String pID, Layouts[] pOthers) {
      try {
        return getLayout(pID, pOthers, new SearchPath());
      } catch (IllegalStateException e) {
        String str = "";
        for (Layouts l : pOthers) {
           str = str + Strings.join(l.spec, '-') + ":";
        }
        throw new IllegalStateException("Accessing layout " + pID + " with loaded layouts " +
                                        str
                                        , e);
      }
   }
   
   /**
    * Steps are only ever added, never removed, so reaching the same set and id twice anywhere
    * along one lookup chain counts as a loop.
    */
   synchronized private Layout getLayout(String pID, Layouts[] pOthers, SearchPath pSearchPath) {
      SearchPath.Node n = new SearchPath.Node(this, pID);
      if (pSearchPath.contains(n)) {
         Log.e(getClass(), "!!! BREAKING INFINITE LOOP !!!");
         throw new IllegalStateException("Detected ininite loop");
      }
      pSearchPath.add(n);
      Layout l = layouts.get(pID);
      if (l == null) {
         if (pOthers == null) {
            return null;
         }
         // With no reference this set has nothing to fall back to, so a missing id ends here.
         if (reference == null) {
            return null;
         }
         for (Layouts o : pOthers) {
            if (o.matchesSpec(reference)) {
               return o.getLayout(pID, pOthers, pSearchPath);
            }
         }
         return null;
      }
      // An alias always resumes in pOthers[0], so pOthers must be non-null and non-empty here. If
      // X holds A pointing to B and B points back to A in X, the second visit to (X, A) throws.
      if (l.layoutID != null) {
         return pOthers[0].getLayout(l.layoutID, pOthers, pSearchPath);
      } else {
         return l;
      }
   }
   
   /**
    * Spec of the file this set falls back to, or null when it names none.
    */
   String reference[];
   
   String spec[];
   /**
    * "res/address-layouts-de-at.xml" gives group "de-at"; the group cannot contain a dot.
    */
   protected static Pattern sSpecPattern = Pattern.compile(".*address-layouts-([^\\.]+)\\.xml");
   public void setSpec(String pSpec[]) {
      spec = pSpec;
   }

   /**
    * Order-insensitive: {"de","at"} matches {"at","de"}. A set with no spec matches only a null
    * argument.
    */
   public boolean matchesSpec(String pSpec[]) {
      if (spec == null) {
         return pSpec == null;
      }
      if (spec.length != pSpec.length) {
         return false;
      }
      for (String s : pSpec) {
         if (!Arrays.contains(spec, s)) {
            return false;
         }
      }
      return true;
   }

   public String getReferencedLayoutFile() {
      return getReferencedLayoutFile(reference);
   }
   
   /**
    * {"de","at"} gives "address-layouts-de-at.xml", the file name whose spec specFromFilename
    * would return; null or empty input gives null.
    */
   public static String getReferencedLayoutFile(String pRef[]) {
      if (pRef == null || pRef.length == 0) {
         return null;
      }
      StringBuilder b = new StringBuilder("address-layouts");
      for (String s : pRef) {
         b.append("-").append(s);
      }
      return b.append(".xml").toString();
   }

   public static String[] specFromFilename(String pFilename) {
      Matcher m = sSpecPattern.matcher(pFilename);
      if (!m.matches()) {
         throw new RuntimeException("unexpected filename pattern " + pFilename);
      }
      return m.group(1).split("-");
   }
   
   public void setReference(String pRef[]) {
      reference = pRef;
   }

   public String[] getReference() {
       return reference;
   }
}
