/*
 * Wraps one "email" element and reads its address and subject on demand, each from the first
 * descendant element of that name.
 */
package de.brilaro.cewe.applib.core.ui.task.info.hotlinedynamic;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HotlineEmailDynamic
{
   private NodeList mAddress;
   private NodeList mSubject;

   HotlineEmailDynamic(Element _node)
   {
      mAddress = _node.getElementsByTagName("address");
      mSubject = _node.getElementsByTagName("subject");
   }

   /**
    * Only the first address element counts. The result is null when the email has none.
    */
   public String getAddress()
   {
      if(mAddress == null || mAddress.getLength() == 0)
      {
         return null;
      }

      return mAddress.item(0).getTextContent();
   }

   public String getSubject()
   {
      if(mSubject == null || mSubject.getLength() == 0)
      {
         return null;
      }

      return mSubject.item(0).getTextContent();
   }
}
