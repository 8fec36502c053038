package de.brilaro.android.views;

import android.view.Gravity;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.lifecycle.UIController;

/**
 * Aktionsleiste mit einem Text und einem Floating-Action-Menü. Der Textbereich kann optional
 * auf eine feste Seitenbreite beschränkt werden, ansonsten wird er mittig angeordnet.
 */
public class ViewSideActionBar extends AbsViewFabActionBar {

    /**
     * -1 means no fixed side width, so the text is centred; any value from 0 up is used as the
     * width in pixels.
     */
    private int mSideBarWidth = -1;

    /**
     * Erzeugt ein neues ViewSideActionBar-Element.
     * 
     * @param controller UIController für die Kommunikation mit dem Framework
     */
    public ViewSideActionBar(UIController controller) {
        super(controller);
        mViewBottomText.setGravity(Gravity.CENTER);
    }

    public ViewSideActionBar(UIController controller, int direction) {
        super(controller, direction);
        mViewBottomText.setGravity(Gravity.CENTER);
    }

    @Override
    protected void onFabActionBarLayout(boolean changed, int l, int t, int r, int b) {
        if (mSideBarWidth > -1) {
            // With a fixed side width the text takes the rightmost mSideBarWidth pixels, ending at
            // r; e.g. r=800 and width 300 give left 500.
            int leftText = (r - mSideBarWidth);
            mViewBottomText.layout(leftText, t, leftText + mSideBarWidth, getMeasuredHeight());
        } else {
            // Wenn man nicht direkt eine Seitenbreite vorgibt, wird die Texteinblendung mittig
            // angebracht
            int leftText = getMeasuredWidth() / 2 - mViewBottomText.getMeasuredWidth() / 2;
            // The text's bottom edge is still getMeasuredHeight(), so only its top moves down by
            // half the height difference.
            int topText = getMeasuredHeight() / 2 - mViewBottomText.getMeasuredHeight() / 2;
            mViewBottomText.layout(leftText, topText, leftText + mViewBottomText.getMeasuredWidth(), getMeasuredHeight());
        }

        // Menu wird am rechten Rand angebracht
        int left = r - mFloatingActionMenu.getMeasuredWidth() - getBottomBarHeight() / 2;
        // The menu sits so that a third of its height reaches below the bar's bottom edge, less
        // half the height of its first child; getChildAt(0) assumes the menu has at least one
        // child.
        int top = getMeasuredHeight() - mFloatingActionMenu.getChildAt(0).getMeasuredHeight() / 2 - (int) (0.66666666f * mFloatingActionMenu.getMeasuredHeight());

        mFloatingActionMenu.layout(left, top, left + mFloatingActionMenu.getMeasuredWidth(), top + mFloatingActionMenu.getMeasuredHeight());

    }

    @Override
    protected void onFabActionBarMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Da das Element komplett unten angezeigt wird, ist die Deckung des Elements
        // auf der ganzen Bildschirmbreite
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // AT_MOST lets the menu take less than the offered size but never more.
        int widthSpecAtMost = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
        int heightSpecAtMost = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);

        //Menu wird wie gewohnt ausgemessen
        mFloatingActionMenu.measure(widthSpecAtMost, heightSpecAtMost);

        if (mSideBarWidth > -1) {
            // The height spec here is built from an already packed spec, not from a plain size.
            mViewBottomText.measure(MeasureSpec.makeMeasureSpec(mSideBarWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightSpecAtMost, MeasureSpec.EXACTLY));
        } else {
            // Without a side width the text spans the full width and gets exactly the bar height,
            // which is then centred vertically in layout.
            mViewBottomText.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getBottomBarHeight(), MeasureSpec.EXACTLY));
        }
        // The bar always claims the full offered size whatever its children measured.
        setMeasuredDimension(width, height);
    }

    /**
     * Setzt die Breite des Elements auf der Seite, in der die Elemente ausgerichtet werden sollen.
     * Wenn -1 übergeben wird, wird der Text mittig angeordnet.
     * 
     * @param mSideBarWidth Neue zu setzende Breite der Aktionsleiste
     */
    public void setSideBarWidth(int mSideBarWidth) {
        this.mSideBarWidth = mSideBarWidth;
    }

    /**
     * Liefert die Breite der Aktionsleiste an der Seite, in der die Elemente gesetzt werden sollen.
     * 
     * @return Breite der Elemente an der entsprechenden Seite der Aktionsleiste
     */
    public int getSideBarWidth() {
        // Only -1 falls back to the measured width; other negative values are returned unchanged.
        if (mSideBarWidth != -1) {
            return mSideBarWidth;
        } else {
            return getMeasuredWidth(); // Wenn die Breite nicht vorgegeben ist, wird die
                                       // maximale Breite benutzt
        }
    }

    /**
     * Liefert die Höhe der Aktionsleiste, ermittelt aus der Anzahl der Textzeilen.
     * 
     * @return Höhe der Aktionsleiste
     */
    @Override
    public int getBottomBarHeight() {
        // Each text line counts 40; the first value is never below 64 and the second never below
        // 48, e.g. 2 lines give 80 for both.
        return UIProperties.dipToPix(Math.max(mNrOfTextLines * 40, 64)
                        , Math.max(mNrOfTextLines * 40, 48));
    }
}
