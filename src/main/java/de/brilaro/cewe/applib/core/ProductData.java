/*
 * Holds two product display names in static fields. Each is loaded from a string resource on its
 * first read and can be replaced through its setter.
 */
package de.brilaro.cewe.applib.core;

import android.content.Context;

public class ProductData {

    private static String sPhotoprintProductName;
    private static String sCreativePrintProductName;

    public static String getPhotoprintProductName(Context context) {
        // A name set earlier is returned without touching resources; setting null makes the next
        // read load the resource string again.
        if (sPhotoprintProductName == null) {
            sPhotoprintProductName = context.getResources().getString(R.string.fotos);
        }
        return sPhotoprintProductName;
    }

    public static void setPhotoprintProductName(String photoprintProductName) {
        ProductData.sPhotoprintProductName = photoprintProductName;
    }

    public static String getCreativePrintProductName(Context context) {
        if (sCreativePrintProductName == null) {
            sCreativePrintProductName = context.getResources().getString(R.string.pl_product_creative_photos);
        }
        return sCreativePrintProductName;
    }

    public static void setCreativePrintProductName(String creativePrintProductName) {
        ProductData.sCreativePrintProductName = creativePrintProductName;
    }


}
