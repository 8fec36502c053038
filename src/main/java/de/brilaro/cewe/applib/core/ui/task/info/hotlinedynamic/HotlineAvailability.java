/*
 * Holds one availability block of a hotline phone, parsed from a DOM element. It reads a
 * disclaimer kind from the "disclaimer" attribute and builds one HotlineAvailabilityPeriod from
 * every "period" element beneath it. HotlinePhoneDynamic creates one instance per "availability"
 * element, and the getters expose the parsed values unchanged.
 */
package de.brilaro.cewe.applib.core.ui.task.info.hotlinedynamic;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HotlineAvailability
{
   enum DisclaimerType
   {
      EXCLUDE_BANK_HOLIDAYS("exclude_bank_holidays"),
      EXTENDED_XMAS("extended_xmas");

      String mId;

      DisclaimerType(String _id)
      {
         this.mId = _id;
      }

      /**
       * Does a linear search over the constants by id. A null id, or one matching no constant,
       * gives null, so callers must allow for a null disclaimer.
       */
      public static DisclaimerType fromId(String _id)
      {
         if(_id == null)
         {
            return null;
         }

         for (DisclaimerType availability: values())
         {
            if (availability.mId.equals(_id))
            {
               return availability;
            }
         }

         return null;
      }
   }

   private DisclaimerType mDisclaimerType;
   private List<HotlineAvailabilityPeriod> mAvailabilityPeriodList;

   HotlineAvailability(Element _node)
   {
      mDisclaimerType = DisclaimerType.fromId(_node.getAttribute("disclaimer"));

      mAvailabilityPeriodList = new ArrayList<>();

      // getElementsByTagName matches descendants at any depth in document order, not only direct
      // children.
      NodeList nodeList = _node.getElementsByTagName("period");

      if (nodeList != null && nodeList.getLength() > 0)
      {
         for (int i = 0; i < nodeList.getLength(); i++)
         {
            Element node = (Element) nodeList.item(i);

            // A period whose attributes are not integers throws out of this loop, and that aborts
            // the whole constructor.
            mAvailabilityPeriodList.add(new HotlineAvailabilityPeriod(node));
         }
      }
   }

   public DisclaimerType getDisclaimerType()
   {
      return mDisclaimerType;
   }

   public List<HotlineAvailabilityPeriod> getAvailabilityPeriodList()
   {
      return mAvailabilityPeriodList;
   }
}
