/*
 * Groups the price entries of one "costs" element of a hotline phone, together with a cost
 * disclaimer kind. The constructor looks for descendant elements named after each CostType id and
 * wraps each match as a HotlineCostDynamic tagged with that type. getLandlineCosts then picks the
 * first landline entry from the resulting list.
 */
package de.brilaro.cewe.applib.core.ui.task.info.hotlinedynamic;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HotlineCostsDynamic
{
   enum DisclaimerType
   {
      COMMON("common"),
      MOBILE_VARYING("mobileVarying"),
      LANDLINE_FREE("landlineFree"),
      ALL_NATIONAL_RATE("all_national_rate");

      String mId;

      DisclaimerType(String _id)
      {
         this.mId = _id;
      }

      /**
       * A null or unknown id gives null. Note that the ids mix camel case and underscores, and
       * they must match the attribute exactly.
       */
      public static DisclaimerType fromId(String _id)
      {
         if(_id == null)
         {
            return null;
         }

         for (DisclaimerType costDisclaimer: values())
         {
            if (costDisclaimer.mId.equals(_id))
            {
               return costDisclaimer;
            }
         }

         return null;
      }
   }

   private DisclaimerType mDisclaimerType;
   private List<HotlineCostDynamic> mHotlineCostDynamicList;

   HotlineCostsDynamic(Element _node)
   {
      mDisclaimerType = DisclaimerType.fromId(_node.getAttribute("disclaimer"));

      mHotlineCostDynamicList = new ArrayList<>();

      // Types are scanned in declaration order, so all landline entries come before all mobile
      // ones whatever their order in the XML. For a mobile element followed by a landline element,
      // the list is [landline, mobile].
      for(HotlineCostDynamic.CostType costType: HotlineCostDynamic.CostType.values())
      {
         NodeList nodeList = _node.getElementsByTagName(costType.mId);

         if (nodeList != null && nodeList.getLength() > 0)
         {
            for (int i = 0; i < nodeList.getLength(); i++)
            {
               Element node = (Element) nodeList.item(i);

               mHotlineCostDynamicList.add(new HotlineCostDynamic(node, costType));
            }
         }
      }
   }

   public DisclaimerType getDisclaimerType()
   {
      return mDisclaimerType;
   }

   public List<HotlineCostDynamic> getHotlineCostDynamicList()
   {
      return mHotlineCostDynamicList;
   }

   /**
    * Returns the first LANDLINE entry, which is the first landline element in document order, or
    * null when there is none.
    */
   public HotlineCostDynamic getLandlineCosts()
   {
      for (HotlineCostDynamic hotlineCost: mHotlineCostDynamicList)
      {
         if (hotlineCost.getCostType() == HotlineCostDynamic.CostType.LANDLINE)
         {
            return hotlineCost;
         }
      }

      return null;
   }
}
