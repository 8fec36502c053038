/*
 * Models one hotline price entry: the line type it applies to, a currency code, a unit and a
 * numeric amount taken from the element's text. HotlineCostsDynamic supplies the line type from
 * the tag name it matched, and the other fields come from the element itself. getCostString
 * combines amount, currency symbol and localized unit name into one display string through a
 * format resource.
 */
package de.brilaro.cewe.applib.core.ui.task.info.hotlinedynamic;

import android.content.Context;

import androidx.annotation.StringRes;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.core.i18n.CurrencyCode;

import org.w3c.dom.Element;

public class HotlineCostDynamic
{
   /**
    * Each unit pairs its XML id with the string resource that names it for display.
    */
   enum CostUnit
   {
      CALL("call", R.string.hotline_cost_unit_call),
      MINUTE("minute", R.string.hotline_cost_unit_minute);

      String mId;
      int strRes;

      CostUnit(String _id, @StringRes int _strRes)
      {
         this.mId = _id;
         strRes = _strRes;
      }

      /**
       * Returns the unit whose id equals the given one, or null for a null or unknown id.
       */
      public static CostUnit fromId(String _id)
      {
         if(_id == null)
         {
            return null;
         }

         for (CostUnit availability: values())
         {
            if (availability.mId.equals(_id))
            {
               return availability;
            }
         }

         return null;
      }

      @StringRes
      public int getStrRes()
      {
         return strRes;
      }
   }

   /**
    * These ids are also the tag names HotlineCostsDynamic searches for, so adding a constant adds
    * a new element kind to parse.
    */
   enum CostType
   {
      LANDLINE("landline"),
      MOBILE("mobile");

      String mId;

      CostType(String _id)
      {
         this.mId = _id;
      }

      public static CostType fromId(String _id)
      {
         if(_id == null)
         {
            return null;
         }

         for (CostType availability: values())
         {
            if (availability.mId.equals(_id))
            {
               return availability;
            }
         }

         return null;
      }
   }

   private CostType mCostType;
   private String mCurrency;
   private CostUnit mCostUnit;
   private float mValue;

   HotlineCostDynamic(Element _node, CostType _costType)
   {
      mCostType = _costType;
      mCostUnit = CostUnit.fromId(_node.getAttribute("unit"));
      mCurrency = _node.getAttribute("currency");
      // Text content that is not a float literal makes Float.valueOf throw NumberFormatException
      // out of the constructor.
      mValue = Float.valueOf(_node.getTextContent());
   }

   public CostType getCostType()
   {
      return mCostType;
   }

   public CostUnit getCostUnit()
   {
      return mCostUnit;
   }

   public String getCurrency()
   {
      return mCurrency;
   }

   public float getValue()
   {
      return mValue;
   }

   public String getCostString(Context _context)
   {
      // The currency is looked up by its code at call time, not when the element is parsed.
      CurrencyCode currencyCode = CurrencyCode.getByCode(mCurrency);

      // The format resource gets three arguments in this order: the float amount, the currency
      // symbol and the localized unit name.
      return String.format(_context.getResources().getString(R.string.hotline_cost_per_unit),
            mValue, currencyCode.getSymbol(), _context.getResources().getString(mCostUnit.getStrRes()));
   }
}
