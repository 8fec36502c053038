/*
 * Shows a store location as a vertical panel, with a small gray "last store" title above a text
 * block made from the location's address fields. The constructor wraps the location in a
 * ViewAddressModel and passes it to the inner ViewAddress, which renders it at once.
 * createAddressString builds the text one line per field and skips fields whose value is null. It
 * is public and static, so it can format an address without creating this view.
 */
package de.brilaro.cewe.applib.core.ui.task.my_account;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.locfinder.ViewAddress.ViewAddressModel;
import de.brilaro.cewe.applib.core.utils.Compat;
import de.brilaro.cewe.xtci.model.StoreLocation;

public class ViewLastFilial extends LinearLayout {

   public ViewLastFilial(Context context, StoreLocation storeLocation) {
      super(context);
      setOrientation(VERTICAL);

      ViewAddress addressPanel = new ViewAddress(context);
      addressPanel.setModel(new ViewAddressModel(storeLocation));
      addView(addressPanel);
   }

   /**
    * Holds a title row and, below it, a name block whose text is the formatted address.
    */
   private class ViewAddress extends LinearLayout {

      private TextView mTitle;
      private TextView mName;

      public ViewAddress(Context context) {
         super(context);

         setOrientation(LinearLayout.VERTICAL);
         setGravity(Gravity.CENTER);

         LinearLayout nameLayout = new LinearLayout(context);
         nameLayout.setId(Compat.generateViewId());
         nameLayout.setOrientation(LinearLayout.VERTICAL);

         LinearLayout titleAndArrowLayout = new LinearLayout(context);
         titleAndArrowLayout.setId(Compat.generateViewId());
         titleAndArrowLayout.setOrientation(LinearLayout.HORIZONTAL);

         LayoutParams lpTitle = new LayoutParams(LayoutParams.WRAP_CONTENT,
                 LayoutParams.WRAP_CONTENT);
         // A weight of 1 lets the title take all free width in the horizontal row.
         lpTitle.weight = 1;
         mTitle = new TextView(context);
         mTitle.setText(R.string.my_account_last_store);
         mTitle.setTextAppearance(getContext(), R.style.TextAppearance_SmallGray);
         titleAndArrowLayout.addView(mTitle, lpTitle);

         LayoutParams lpArrow = new LayoutParams(LayoutParams.WRAP_CONTENT,
                 LayoutParams.WRAP_CONTENT);
         lpArrow.weight = 0;

         addView(titleAndArrowLayout);

         mName = new TextView(context);
         mName.setTextAppearance(getContext(), R.style.TextAppearance_SmallGray);

         nameLayout.addView(mName);

         addView(nameLayout, new LayoutParams(LayoutParams.MATCH_PARENT,
                 LayoutParams.WRAP_CONTENT));
      }


      /**
       * Each call replaces the whole text with one freshly built from the model.
       */
      public void setModel(ViewAddressModel model) {
         StringBuilder storeInfo = createAddressString(model);
         mName.setText(storeInfo);
      }

   }

   @NonNull
   public static StringBuilder createAddressString(ViewAddressModel model) {
      StringBuilder storeInfo = new StringBuilder();
      String name = model.getStoreLocation().getName().getValue();
      if (name != null) {
         storeInfo.append(name);
      }

      String street = model.getStoreLocation().getStreet().getValue();
      if (street != null) {
         storeInfo.append("\n");
         storeInfo.append(street);
      }

      String zipCode = model.getStoreLocation().getZip().getValue();
      if (zipCode != null) {
         storeInfo.append("\n");
         storeInfo.append(zipCode);
      }

      String city = model.getStoreLocation().getCity().getValue();
      if (city != null) {
         // The city shares the zip's line, separated by a space, or starts a new line of its own
         // when there is no zip.
         if (zipCode != null) {
            storeInfo.append(" ");
         } else {
            storeInfo.append("\n");
         }
         storeInfo.append(city);
      }

      if (model.getStoreLocation().getPhone() != null
              && model.getStoreLocation().getPhone().getValue() != null) {
         storeInfo.append("\n");
         storeInfo.append(model.getStoreLocation().getPhone().getValue());
      }

      return storeInfo;
   }

}
