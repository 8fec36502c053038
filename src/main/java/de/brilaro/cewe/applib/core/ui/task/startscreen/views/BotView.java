/*
 * Base RelativeLayout for start-screen selection panels. It keeps the ICeweScreen and its context
 * for subclasses. On tablet screens, when asked for, it adds a bottom-left back button that calls
 * goUp. Subclasses ask getBackButtonId where to anchor their views above that button, and get null
 * when none was created.
 */
package de.brilaro.cewe.applib.core.ui.task.startscreen.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.datasourceviewgetter.Utils;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;

/**
 * Basis-Klasse für alle View, die sich um den
 * Fortschritt bei der Produktauswahl kümmern
 */
public class BotView extends RelativeLayout {
    /**
     * Records the request even on smartphones, where no button is built, so it can be true while
     * getBackButtonId returns null.
     */
    protected boolean mHasButtonBack;
    private Button mBtnBack;
    protected final ICeweScreen mCeweScreen;
    protected Context mContext;

    public BotView(ICeweScreen ceweScreen) {
        this(ceweScreen, true);
    }

    public BotView(ICeweScreen ceweScreen, boolean withBackButton) {
        super(ceweScreen.getContext());
        mHasButtonBack = withBackButton;
        mCeweScreen = ceweScreen;
        mContext = ceweScreen.getContext();
        // A back button exists only on tablets and only when withBackButton is true.
        if (UIProperties.IsScreenTablet() && withBackButton) {
            mBtnBack = new Button(mContext);
            mBtnBack.setText(R.string.button_back);
            Bitmap bitmap;
            final CWMCustomization customisation = mCeweScreen.getUIController().getCEWE().getModule(CWMCustomization.class);
            // The arrow icon is tinted with one of two colors depending on the customization flag.
            if (!customisation.isCustPixum()) {
                bitmap = Utils.colorBitmap(mContext, R.drawable.uis_start_ico_arrow_up, mContext.getResources().getColor(R.color.cd_main));
            } else {
                bitmap = Utils.colorBitmap(mContext, R.drawable.uis_start_ico_arrow_up, mContext.getResources().getColor(R.color.pager_indicator_color));
            }
            // The icon is scaled to the same pixel size in both directions, so it stays square.
            mBtnBack.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(
                    bitmap, UIProperties.dipToPix(30, 20), UIProperties.dipToPix(30, 20), true)), null, null, null);

            mBtnBack.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    mCeweScreen.goUp();
                }
            });
            // A fixed id so subclasses can anchor views ABOVE the button; BotProductView does this
            // for its scroll row.
            mBtnBack.setId(54321);
            // The shared style is applied first, and the customization branch below then overrides
            // the background and horizontal padding.
            ceweScreen.initStyleButton(mBtnBack);
            if (customisation.isCustPixum()) {
                mBtnBack.setBackgroundResource(R.drawable.btn_icon_and_text);
                int margin = UIProperties.GetMargin();
                mBtnBack.setPadding(margin, 0, margin, 0);
            }
            final LayoutParams lpButton = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lpButton.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lpButton.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // Uses big margins on the left and bottom and a medium one on top; the right margin is
            // 0.
            lpButton.setMargins(ceweScreen.getMarginBig(), ceweScreen.getMarginMed(), 0, ceweScreen.getMarginBig());
            addView(mBtnBack, lpButton);
        }
    }

    /**
     * Returns Integer rather than int so that null can signal that no back button exists.
     */
    public Integer getBackButtonId(){
        if(mBtnBack == null)
            return null;
        else
        return mBtnBack.getId();
    }
}
