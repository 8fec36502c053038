/*
 * Holds one availability period as four integers, a day range and a time range, read from the
 * day_from, day_to, time_from and time_to attributes of a "period" element.
 */
package de.brilaro.cewe.applib.core.ui.task.info.hotlinedynamic;

import org.w3c.dom.Element;

public class HotlineAvailabilityPeriod
{
   private int mDayFrom;
   private int mDayTo;

   private int mTimeFrom;
   private int mTimeTo;

   /**
    * Integer.valueOf throws NumberFormatException for any attribute value that is not a decimal
    * integer, and the exception leaves this constructor.
    */
   HotlineAvailabilityPeriod(Element _node)
   {
      mDayFrom = Integer.valueOf(_node.getAttribute("day_from"));
      mDayTo = Integer.valueOf(_node.getAttribute("day_to"));
      mTimeFrom = Integer.valueOf(_node.getAttribute("time_from"));
      mTimeTo = Integer.valueOf(_node.getAttribute("time_to"));
   }

   public int getDayFrom()
   {
      return mDayFrom;
   }

   public int getDayTo()
   {
      return mDayTo;
   }

   public int getTimeFrom()
   {
      return mTimeFrom;
   }

   public int getTimeTo()
   {
      return mTimeTo;
   }
}
