/*
 * A small grey, horizontally centred text view that shows a string resource, by default
 * c_price_vat_included, formatted by Formatter with Asterisks.LEVEL_ONE and rendered as HTML.
 */
package de.brilaro.cewe.applib.core.ui.views;

import android.content.Context;
import android.text.Html;
import android.view.Gravity;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.Asterisks;
import de.brilaro.cewe.applib.core.ui.Formatter;

public class ViewPriceInformation extends TextView {
    public ViewPriceInformation(Context context) {
        this(context, R.string.c_price_vat_included);
    }

    public ViewPriceInformation(Context context, int stringRes) {
        super(context);
        setTextColor(0xffb2b2b2);
        setTextSize(10);
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        setText(
                Html.fromHtml(Formatter.formatString(context, stringRes, Asterisks.LEVEL_ONE)));
        // Keeps at least 20 dip of height even when the text is shorter.
        setMinimumHeight(UIProperties.dipToPix(20));
    }
}
