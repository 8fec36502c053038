/*
 * Wraps one "phone" element. The number is read on demand from the first "number" descendant.
 * Every "costs" and "availability" descendant is parsed at construction, in document order, into
 * HotlineCostsDynamic and HotlineAvailability objects. The two lists start empty and stay empty
 * when the element has no such descendants.
 */
package de.brilaro.cewe.applib.core.ui.task.info.hotlinedynamic;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HotlinePhoneDynamic
{
   private NodeList mNumber;
   private List<HotlineCostsDynamic> mHotlineCostsDynamicList = new ArrayList<>();

   private List<HotlineAvailability> mHotlineAvailabilities = new ArrayList<>();

   HotlinePhoneDynamic(Element _node)
   {
      mNumber = _node.getElementsByTagName("number");
      NodeList nodeList = _node.getElementsByTagName("costs");

      if(nodeList != null && nodeList.getLength() > 0)
      {
         for (int i = 0; i < nodeList.getLength(); i++)
         {
            Element node = (Element) nodeList.item(i);
            mHotlineCostsDynamicList.add(new HotlineCostsDynamic(node));
         }
      }

      // Availability is parsed only after all costs, so a malformed cost value throws before any
      // availability is read.
      nodeList = _node.getElementsByTagName("availability");

      if(nodeList != null && nodeList.getLength() > 0)
      {
         for (int i = 0; i < nodeList.getLength(); i++)
         {
            Element node = (Element) nodeList.item(i);
            mHotlineAvailabilities.add(new HotlineAvailability(node));
         }
      }

   }

   /**
    * Returns the text of the first number element, or null when there is none.
    */
   public String getNumber()
   {
      if(mNumber == null || mNumber.getLength() == 0)
      {
         return null;
      }

      return mNumber.item(0).getTextContent();
   }

   public List<HotlineCostsDynamic> getHotlineCostsDynamicList()
   {
      return mHotlineCostsDynamicList;
   }

   public List<HotlineAvailability> getHotlineAvailabilities()
   {
      return mHotlineAvailabilities;
   }
}
