/*
 * Renders SubProductInfo entries as read-only list rows. Each row has a weighted text column with
 * a bold title and one subtitle line, plus a price on the right when the entry has one. The
 * subtitle shows pages and delivery, delivery alone, or the entry's own subtitle, in that order of
 * preference. The delivery text is built from localized string resources. Rows are disabled, so
 * the list shows them without click handling.
 */
package de.brilaro.cewe.applib.core.ui.task.startscreen.views.viewproduct;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.utils.CustomTagHandler;
import de.brilaro.cewe.applib.core.utils.WDYHtml;

import java.util.List;

public class AdapterSubProductInfo extends BaseAdapter
{

   List<SubProductInfo>      productInfos;
   /**
    * Unit for setTextSize(int, float); it is applied together with textSize to every text view of
    * a row.
    */
   int                       textSizeType;
   float                     textSize;
   UIController<?> controller;

   public AdapterSubProductInfo(List<SubProductInfo> productInfos, int textSizeType, float textSize, UIController<?> controller)
   {
      this.productInfos = productInfos;
      this.textSizeType = textSizeType;
      this.textSize = textSize;
      this.controller = controller;
   }

   @Override
   public int getCount()
   {
      return productInfos.size();
   }

   @Override
   public SubProductInfo getItem(int position)
   {
      return productInfos.get(position);
   }

   @Override
   public long getItemId(int position)
   {
      return position;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent)
   {
      // A new row is built on every call; convertView is not used.
      final int pad = UIProperties.GetPadding();
      LinearLayout ll = new LinearLayout(parent.getContext());
      ll.setOrientation(LinearLayout.HORIZONTAL);
      LinearLayout subll = new LinearLayout(parent.getContext());
      subll.setOrientation(LinearLayout.VERTICAL);

      LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      // Weight 1 lets the text column take the width left over by the price view, which has weight
      // 0.
      llp.weight = 1;
      llp.setMargins(0, pad, pad, pad);
      ll.addView(subll, llp);

      TextView titleView = new TextView(parent.getContext());
      titleView.setTextSize(20);
      titleView.setGravity(Gravity.START);
      titleView.setPadding(0, UIProperties.GetPadding(), 0, 0);
      // The title passes through the cover replacement first and then through the paper
      // replacement.
      titleView.setText(UtilProductInfo.replaceStringForPaper(UtilProductInfo.replaceStringForCover(getItem(position).getTitle(), parent.getContext()), parent.getContext()));
      // This overrides the size 20 set above; the subtitle and price views follow the same
      // pattern.
      titleView.setTextSize(textSizeType, textSize);
      // The text views follow the pressed and selected state of the row.
      titleView.setDuplicateParentStateEnabled(true);
      titleView.setTypeface(null, Typeface.BOLD);
      subll.addView(titleView);


      TextView subTitleView = new TextView(parent.getContext());
      subTitleView.setTextSize(20);
      subTitleView.setGravity(Gravity.START);
      subTitleView.setPadding(0, UIProperties.GetPadding(), 0, UIProperties.GetPadding());
      // maxPages 0 counts as unknown. Example: 26 pages with delivery "3" fills
      // st_tile_max_pages_and_delivery with 26 and 3. Pages 0 with delivery "3" fills
      // st_tile_delivery_in_days with 3. With neither value set, the entry's own subtitle is used,
      // or the line stays empty.
      if (getItem(position).getMaxPages() != 0 && getItem(position).getDeliveryInDays() != null)
      {
         subTitleView.setText(getPagesAndDeliveryString(getItem(position).getMaxPages(), getItem(position).getDeliveryInDays(), parent.getContext()));
      }
      else if (getItem(position).getDeliveryInDays() != null)
      {
         subTitleView.setText(getDeliveryString(getItem(position).getDeliveryInDays(), parent.getContext()));
      }
      else if (getItem(position).getSubTitle() != null)
      {
         // Only subtitles that contain a <ul> list are parsed as HTML, with a CustomTagHandler
         // passed to the parser.
         if (getItem(position).getSubTitle().contains("<ul>"))
         {
            subTitleView.setText(WDYHtml.fromHtml(getItem(position).getSubTitle(), Html.FROM_HTML_MODE_COMPACT, null, new CustomTagHandler()));
         }
         else
         {
            subTitleView.setText(getItem(position).getSubTitle());
         }
      }
      subTitleView.setTextSize(textSizeType, textSize);
      subTitleView.setDuplicateParentStateEnabled(true);
      subll.addView(subTitleView);

      // Entries without a price get no price view, so the text column fills the whole row.
      if (getItem(position).getPrice() != null)
      {
         TextView priceView = new TextView(parent.getContext());
         priceView.setTextSize(20);

         LinearLayout.LayoutParams pllp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
         pllp.weight = 0;
         pllp.setMargins(pad, pad, pad, pad);
         ll.addView(priceView, pllp);

         priceView.setText(getItem(position).getPrice());
         priceView.setDuplicateParentStateEnabled(true);
         priceView.setTextSize(textSizeType, textSize);
         priceView.setPadding(0, UIProperties.GetPadding(), 0, UIProperties.GetPadding());
      }

      return ll;
   }

   public static String getPagesAndDeliveryString(int maxPages, String shippingInDays, Context context)
   {
      // shippingInDays must hold a decimal integer; any other text makes Integer.valueOf throw
      // NumberFormatException.
      return context.getString(R.string.st_tile_max_pages_and_delivery, maxPages, Integer.valueOf(shippingInDays));
   }

   public static String getDeliveryString(String shippingInDays, Context context)
   {
      return context.getString(R.string.st_tile_delivery_in_days, Integer.valueOf(shippingInDays));
   }

   @Override
   public boolean isEnabled(int position)
   {
      // Every row is disabled, so no list row can be clicked or selected.
      return false;
   }
}
