/*
 * Side menu drawn over a target view and moved in and out by an ASlide, whose movement range is
 * reset to the measured width on every measure pass. Its content is a vertical LinearLayout
 * holding a title bar, hidden until setTitleBarHeight is called, and below it a scroll list backed
 * by an AdapterArray. A tap on a list item only stores the position and closes the menu; the
 * ViewSideMenuListener is called from the slide's onClosed callback, so it runs after closing
 * starts instead of at the tap. Opening resets the stored position to -1, so a close without a tap
 * does not notify.
 */
package de.brilaro.android.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.Tileable;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.animation.ASlidable;
import de.brilaro.android.core.ui.animation.ASlide;
import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.android.core.ui.model.AbsListAdapter;
import de.brilaro.android.core.ui.model.AdapterArray;
import de.brilaro.android.core.ui.mvw.modstate.MCSHClicked;
import de.brilaro.android.core.ui.mvw.widgets.MVW_ScrollListVert;

import java.util.List;

/**
 * ViewSideMenu ist eine Seitenleiste über einer im
 * Konstruktor angegebenen View. Über sie wird ein
 * Menü realisiert, dessen Einträge über setItems() vorgegeben
 * werden. Wird auf einen Eintrag getippt, wird nach dem Einfahren der Seitenleiste
 * der über setListener gesetzte Listener benachrichtigt.
 */

public class ViewSideMenu<Type> extends LayoutFrame implements ASlidable {

    /**
     * Receives the tapped item and its adapter position; it is called from onClosed, not from the
     * click itself.
     */
    public interface ViewSideMenuListener<Type> {
        public void onClickItem(Type item, int pos);
    }

    private ViewSideMenuListener<Type> mListener;

    private ASlide      mSlide;

    private Bitmap      mBmpBg;
    private Bitmap      mBmpEdgeL;
    private Bitmap      mBmpShadowTop;

    private View        mTargetView;

    private int         mBotBarHeight;

    /**
     * Starts at 0 and is set to -1 by onOpen and onOpened. A tap overwrites it, and onClosed reads
     * it, so it is the only link between the click and the listener call.
     */
    private int         mLastClickedPosition; // hier werden die Klicks
                                              // zwischengespeichert

    private TextView    mTitleBar;
    private ImageView   mIVIcon;
    private Bitmap      mTitleBarBg;
    private LinearLayout mTitleBarContainer;

    /**
     * Resource ids for the tiled background and the left edge bitmap; pass a changed instance to
     * the three-argument constructor to use other drawables.
     */
    public static class ViewSideMenuConfig {
        public int resid_bg     = R.drawable.wdy_sidemenu_bg;
        public int resid_edge_l = R.drawable.wdy_sidemenu_edge_l;
    }

    public ViewSideMenu(View targetView, boolean chageVisibility) {
        this(targetView, chageVisibility, new ViewSideMenuConfig());
    }

    /**
     * The constructor decodes all three bitmaps up front, so draw can use them without null
     * checks.
     */
    public ViewSideMenu(View targetView, boolean chageVisibility, ViewSideMenuConfig config) {
        super(targetView.getContext());

        mTargetView = targetView;

        // A ViewGroup normally skips its own drawing; clearing the flag makes the overridden draw
        // run so the background, shadow and edge get painted.
        setWillNotDraw(false);

        Context context = targetView.getContext();

        // The view is not measured yet, so getMeasuredWidth returns 0 here and the range starts as
        // 0..0; onMeasure sets the real range.
        mSlide = new ASlide(this, 0, getMeasuredWidth(), chageVisibility);
        mSlide.setDuration(300);

        Resources res = context.getResources();
        mBmpBg = BitmapFactory.decodeResource(res, config.resid_bg);
        mBmpEdgeL = BitmapFactory.decodeResource(res, config.resid_edge_l);
        mBmpShadowTop = BitmapFactory.decodeResource(res, R.drawable.icons_shadow_top);

        View content = createContent(context);
        addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private View createContent(Context context) {
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        // Anonymous subclass that tiles mTitleBarBg before the children are drawn; while
        // mTitleBarBg is null only the normal drawing happens.
        mTitleBarContainer = new LinearLayout(context) {
            @Override
            public void draw(Canvas cv) {
                if (mTitleBarBg != null) {
                    Tileable.tileHorSloppyStretchVer(mTitleBarBg, cv, 0, 0, getWidth(), getHeight(),
                            null);
                }
                super.draw(cv);
            }
        };
        mTitleBarContainer.setWillNotDraw(false);
        mTitleBarContainer.setOrientation(LinearLayout.HORIZONTAL);
        mTitleBarContainer.setGravity(Gravity.CENTER_VERTICAL);
        int padding = UIProperties.dipToPix(4f);
        mTitleBarContainer.setPadding(padding, 0, padding, 0);
        content.addView(mTitleBarContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Default repeating background for the title bar. It is replaced in setTitleBarBackground,
        // because super.draw would paint it over the tiled bitmap.
        BitmapDrawable bd = new BitmapDrawable(context.getResources(), BitmapFactory.decodeResource(context.getResources(), R.drawable.icons_sidemenu_top));
        bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        mTitleBarContainer.setBackgroundDrawable(bd);
        // Stays hidden until setTitleBarHeight; draw shows the top shadow only when this container
        // is VISIBLE.
        mTitleBarContainer.setVisibility(View.GONE);

        int iconSize = UIProperties.dipToPix(36f);
        mIVIcon = new ImageView(context);
        mIVIcon.setAdjustViewBounds(true);
        mIVIcon.setVisibility(View.GONE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(iconSize, iconSize);
        lp.leftMargin = UIProperties.dipToPix(4f);
        mTitleBarContainer.addView(mIVIcon, lp);

        mTitleBar = new TextView(context);
        mTitleBar.setTextSize(16);
        mTitleBar.setTextColor(Color.WHITE);
        mTitleBar.setTypeface(Typeface.DEFAULT_BOLD);
        mTitleBar.setShadowLayer(1, 2, 2, Color.BLACK);
        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = UIProperties.dipToPix(8f);
        mTitleBarContainer.addView(mTitleBar, lp);

        mViewlist = new MVW_ScrollListVert<AdapterArray<Type>>(context);
        AdapterArray<Type> adapter = new AdapterArray<Type>(context) {
            @Override
            protected void prepareView(View view, Type item, int position) {
                // Only MenuItemIconText items change the enabled state of their row; other item
                // types keep the state the row view already has.
                if (item instanceof ViewMenuItemIconText.MenuItemIconText) {
                    ViewMenuItemIconText.MenuItemIconText mi = (ViewMenuItemIconText.MenuItemIconText)item;
                    view.setEnabled(mi.enabled);
                }
            }
        };
        adapter.setTextColor(Color.WHITE);
        adapter.setTypeface(Typeface.DEFAULT_BOLD);
        mViewlist.setAdapter(adapter);
        mViewlist.setChildrenClickable(true);
        mViewlist.setGravity(Gravity.FILL);
        mViewlist.getClickedHandler().registerListner(new MCSHClicked.MCSHClickedListener() {
            @Override
            public void onClicked(View cview, int pos) {
                //warte bis anim beendet is!
                mLastClickedPosition = pos;
                // A tap while the menu is closing only updates the position, and the ongoing close
                // then reports it. A tap while closed stores the position but starts no close.
                if (isOpenOrOpening()) {
                    close();
                }
            }

        });

        setSlideListener(new ASlide.SlideListener() {
            public void onOpen() {
                mLastClickedPosition = -1;
            }

            public void onOpened() {
                mLastClickedPosition = -1;
            }

            public void onClose() {

            }

            @Override
            public void onClosed() {
                // Example: a tap on row 2 stores 2 and starts close(); onClosed then calls
                // onClickItem(getItem(2), 2). If the menu reopens first, onOpen sets -1 and the
                // tap is dropped.
                if ((mLastClickedPosition >= 0) && (mListener != null)) {
                    mListener.onClickItem(mViewlist.getAdapter().getItem(mLastClickedPosition), mLastClickedPosition);
                }
            }
        });

        content.addView(mViewlist, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return content;
    }

    private MVW_ScrollListVert<AdapterArray<Type>> mViewlist;

    /**
     * Height in pixels of the bottom bar; draw stops the left edge bitmap above it.
     */
    public void setBotBarHeight(int h) {
        mBotBarHeight = h;
    }

    /**
     * Standard PaintFunktion:<li>zeichnet den Hintergrundbitmap an der Stelle 0,0 des Menus
     * <li>Zeichnet anschließend die Elemente des View</li> <li>Zum Schluss wird zum Layout des
     * Hintergrundes der Randbitmap vor die view angefügt.</li>
     */
    @Override
    public void draw(Canvas cv) {
        int w = getWidth();
        int h = getHeight();

        // getRight is in parent coordinates, not local ones. It sets the right limit of the
        // background and edge tiles, while the shadow uses the local width w.
        int x = getRight();

        //raster zeichnen
        Tileable.tileHorVerSloppy(mBmpBg, cv, 0, 0, x, h, null);

        super.draw(cv);

        // Example: h = 800 and mBotBarHeight = 100 give ty = 700, so the edge covers y from 0 to
        // 700.
        int ty = h - mBotBarHeight;

        int ty2 = mTitleBarContainer.getBottom();
        // The shadow starts one pixel below the title bar's bottom and is as tall as the shadow
        // bitmap.
        int step = ty2 + 1;

        if (mTitleBarContainer.getVisibility() == View.VISIBLE) {
            Tileable.stretchHorStretchVer(mBmpShadowTop, cv, 0, step, w, step + mBmpShadowTop.getHeight(), null);
        }

        // Puts the edge bitmap right next to the left side of the current slide offset. Example:
        // offset 240 and an edge 12 px wide give left = 228.
        int left = getSlidePosition() - mBmpEdgeL.getWidth();
        Tileable.tileHorVerExactly(mBmpEdgeL, cv, left, 0, x, ty, null);
    }

    @Override
    protected void onMeasure(int widthMode, int heightMode) {
        super.onMeasure(widthMode, heightMode);

        int w = getMeasuredWidth();

        // Sets the slide range to 0..w after each measure, so the slide distance follows the
        // current width.
        mSlide.setTranslocation(0, w);
    }

    @Override
    public boolean open() {
        // Both the target view and the list are asked for a new layout before the slide starts, so
        // they match the new state.
        mTargetView.requestLayout();
        mViewlist.getModview().getViewGroup().requestLayout();
        return mSlide.open();
    }

    @Override
    public boolean close() {
        // Unlike open, close asks only the target view for a new layout, not the list.
        mTargetView.requestLayout();

        return mSlide.close();
    }

    @Override
    public void openClose() {
        mSlide.openClose();
        mViewlist.getModview().getViewGroup().requestLayout();
        mTargetView.requestLayout();
    }

    @Override
    public boolean slidingHadEnded() {
        return mSlide.animHasEnded();
    }

    @Override
    public int getSlidePosition() {
        // Asks for a redraw whenever the offset is read, so the edge drawn in draw follows the
        // moving offset.
        invalidate();
        return mSlide.getPositionOffset();
    }

    @Override
    public boolean isOpenOrOpening() {
        return mSlide.isOpenOrOpening();
    }

    @Override
    public boolean isCloseOrClosing() {
        return mSlide.isCloseOrClosing();
    }

    @Override
    public void setSlideListener(ASlide.SlideListener listener) {
        mSlide.setSlideListener(listener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While disabled, touches are not handled and never reach the list.
        if (!this.isEnabled()) {
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Hands the list to the existing adapter. If you change items inside that list later, call
     * notifyItemsChanged.
     */
    public void setItems(List<Type> items) {

        AdapterArray<Type> adapter = mViewlist.getAdapter();
        adapter.setArray(items);
    }

    public List<Type> getItems() {
        AdapterArray<Type> adapter = mViewlist.getAdapter();
        return adapter.getArray();
    }

    public void setListener(ViewSideMenuListener<Type> listener) {
        mListener = listener;
    }

    /**
     * Setting a height is what makes the title bar visible, and with it the top shadow in draw.
     */
    public void setTitleBarHeight(int h) {
        mTitleBarContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h));
        mTitleBarContainer.setVisibility(View.VISIBLE);
        mTitleBarContainer.requestLayout();
    }

    public void setTitleBarText(int resID) {
        mTitleBar.setText(resID);
    }

    /**
     * The decoded bitmap is drawn by the container's draw override. The old drawable is removed
     * because super.draw would otherwise paint it on top.
     */
    public void setTitleBarBackground(int resId) {
        mTitleBarBg = BitmapFactory.decodeResource(getContext().getResources(), resId);
        mTitleBarContainer.setBackgroundDrawable(null);
        mTitleBarContainer.invalidate();
    }

    /**
     * The icon stays GONE, taking no space, until an image is set here.
     */
    public void setTitleBarIcon(int resId) {
        mIVIcon.setImageResource(resId);
        mIVIcon.setVisibility(View.VISIBLE);
    }

    public void setTitleBarTextSize(float size) {
        mTitleBar.setTextSize(size);
    }

    /**
     * Über diese Funktion wird gesetzt, ob die Sichtbarkeit des Widgets verändert werden soll,
     * wenn es ein- oder ausgefahren wird.
     * 
     * @param enable true, wenn die Sichtbarkeit verändert werden soll
     */
    @Override
    public void setIsChangeVisibility(boolean enable) {
        mSlide.setChangeVisibility(enable);
    }

    @Override
    public boolean isClosing() {
        return mSlide.isClosing();
    }

    @Override
    public boolean isOpening() {
        return mSlide.isOpening();
    }

    public void notifyItemsChanged() {
        // notifyDataSetChanged is called through AbsListAdapter; the cast assumes the list's
        // AdapterArray is such an adapter.
        AbsListAdapter<Type> adapter = (AbsListAdapter<Type>)mViewlist.getAdapter();
        adapter.notifyDataSetChanged();
    }
}
