/*
 * Builds a product-selection panel with an optional title at the top, a horizontal row of square
 * product tiles, and a price disclaimer at the bottom that opens the price list. Every constructor
 * stores its flags and then calls createView, which relies on the back button BotView may already
 * have added. The scroll row is placed between the title and either the back button or the
 * disclaimer. Tiles come in through addProduct, and one may be marked as the anchor that
 * scrollToAnchor jumps to. A touch cancels any running scroll animation. Tile size is a fraction
 * of the display height chosen by device class and the full-height flag.
 */
package de.brilaro.cewe.applib.core.ui.task.startscreen.views;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer.DisclaimerType;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.resources.ArticleCategory;

import java.util.List;

/**
 * This class is something like a Scrollview with Titel, Scrollcontent and Backbutton.
 * It is intended for Greetingcards or Product-Groups.
 */
public class BotProductView extends BotView {
    public static final boolean ENABLE_SMOOTH_SCROLLING = false;
    private HorizontalScrollView mScrollView;
    private LinearLayout mLlProducts;
    /**
     * Identify the current products
     */
    private TextView mTxtTitle;
    /**
     * Side length in pixels of each tile, set at the end of createView.
     */
    protected int mDefaultSize;
    private TextView mTxtVatNotice;
    /**
     * Set by a touch on the scroll view and checked in the animator's update callback, so a
     * running programmatic scroll does not fight the user's drag.
     */
    private boolean mAnimationCanceled;
    /**
     * Index in mLlProducts of the anchor tile, or -1 when none is marked.
     */
    private int mAnchorPosition;
    private ValueAnimator mSmoothScrollAnimator;
    private int mShadowColor;
    /**
     * Kept so a click on the disclaimer can pass these categories to the price list.
     */
    private List<PriceListCategories> mCategories;
    private DisclaimerType mDisclaimerType = DisclaimerType.NORMAL;
    private boolean mFullHeightView = false;

    public BotProductView(ICeweScreen ceweScreen) {
        super(ceweScreen);
        createView(ceweScreen);
    }

    public BotProductView(ICeweScreen ceweScreen, boolean addGoBack) {
        super(ceweScreen, addGoBack);
        createView(ceweScreen);
    }


    public BotProductView(ICeweScreen ceweScreen, DisclaimerType disclaimerType) {
        this(ceweScreen, disclaimerType, true);
    }

    public BotProductView(ICeweScreen ceweScreen, DisclaimerType disclaimerType, boolean addGoBack) {
        super(ceweScreen, addGoBack);
        // The disclaimer type must be set before createView, because createView builds the notice
        // text from it.
        mDisclaimerType = disclaimerType;
        createView(ceweScreen);
    }

    public BotProductView(ICeweScreen ceweScreen, DisclaimerType disclaimerType, boolean withBackButton, boolean fullHeight) {
        super(ceweScreen, withBackButton);
        mDisclaimerType = disclaimerType;
        // Must be set before createView: it decides whether a title is created and which height
        // fraction sizes the tiles.
        mFullHeightView = fullHeight;
        createView(ceweScreen);
    }

    public BotProductView(ICeweScreen ceweScreen, boolean withBackButton, boolean fullHeight) {
        super(ceweScreen, withBackButton);
        mFullHeightView = fullHeight;
        createView(ceweScreen);
    }

    private void createView(ICeweScreen ceweScreen) {
        mAnchorPosition = -1;

        // The title exists only on non-smartphone screens without full height; otherwise mTxtTitle
        // stays null and the setTitle calls do nothing.
        if (!UIProperties.IsScreenSmarphone() && !mFullHeightView) {
            final CWMCustomization customisation = mCeweScreen.getUIController().getCEWE().getModule(CWMCustomization.class);
            boolean isKvimcontext = customisation.isCustKruidvat();

            mTxtTitle = new TextView(mContext);
            // A fixed id so the scroll view can be placed BELOW it; it must differ from the
            // notice's 231 and the back button's 54321.
            mTxtTitle.setId(12345);
            mTxtTitle.setTextSize(ceweScreen.getTextSizeType(), ceweScreen.getTextSizeBig());
            final RelativeLayout.LayoutParams lpTxtTitle = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lpTxtTitle.setMargins(ceweScreen.getMarginBig(), ceweScreen.getMarginMed(), 0, 0);
            lpTxtTitle.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lpTxtTitle.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            addView(mTxtTitle, lpTxtTitle);

            // That customization variant gets white title text with a black shadow; the shadow
            // color has to be set before enableShadowTitle reads it.
            if (isKvimcontext) {
                mTxtTitle.setTextColor(Color.WHITE);
                mShadowColor = Color.BLACK;
                enableShadowTitle();
            }
        }

        // Link Message (MIND. PRICE)
        mTxtVatNotice = new TextView(mContext);
        mTxtVatNotice.setId(231);
        mTxtVatNotice.setTextSize(TypedValue.COMPLEX_UNIT_PT, UIProperties.pt(8, 5, 4));
        // The text is built once here. Later calls to setPortoPriceDisclaimer do not change what
        // is shown.
        mTxtVatNotice.setText(Html.fromHtml(getPriceDisclaimer()));
        mTxtVatNotice.setTextColor(Color.DKGRAY);
        // Until setArticleCategories replaces this listener, a click opens the price list with no
        // categories and no current category.
        mTxtVatNotice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCeweScreen.openPriceList(null, null);
            }
        });
        final RelativeLayout.LayoutParams lpTxt = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpTxt.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lpTxt.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lpTxt.setMargins(0, 0, 0, ceweScreen.getMarginSmall());

        addView(mTxtVatNotice, lpTxt);

        // Horizontal ScrollView
        mScrollView = new HorizontalScrollView(mContext) {
            @Override
            public boolean onTouchEvent(MotionEvent ev) {
                // Cancelling the animation alone is not enough: the flag also stops any update
                // callback already queued from scrolling after the touch.
                if (mSmoothScrollAnimator != null && mSmoothScrollAnimator.isRunning()) {
                    mAnimationCanceled = true;
                    mSmoothScrollAnimator.cancel();
                }
                return super.onTouchEvent(ev);
            }
        };
        mScrollView.setHorizontalScrollBarEnabled(false);
        final RelativeLayout.LayoutParams lpScroll = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        lpScroll.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // With a title, the row starts directly below it; without one, a medium top margin stands
        // in for it.
        if (mTxtTitle != null) {
            lpScroll.addRule(RelativeLayout.BELOW, mTxtTitle.getId());
            lpScroll.setMargins(0, 0, 0, 0);
        } else {
            lpScroll.setMargins(0, ceweScreen.getMarginMed(), 0, 0);
        }
        // The row ends above the back button when BotView created one, otherwise above the
        // disclaimer.
        if (getBackButtonId() != null) {
            lpScroll.addRule(RelativeLayout.ABOVE, getBackButtonId());
        } else {
            lpScroll.addRule(RelativeLayout.ABOVE, mTxtVatNotice.getId());
        }
        addView(mScrollView, lpScroll);

        // Product View
        mLlProducts = new LinearLayout(mContext);
        mLlProducts.setGravity(Gravity.CENTER);
        final FrameLayout.LayoutParams lpThisVertical = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        // The LinearLayout keeps its default horizontal orientation, so tiles line up in one
        // scrollable row.
        mScrollView.addView(mLlProducts, lpThisVertical);


        // PROPERTIES
        int height = mCeweScreen.getContext().getResources().getDisplayMetrics().heightPixels;
        if (mFullHeightView) {
            if (UIProperties.IsScreenSmarphone()) {
                // Example: on a smartphone whose display is 1920 px high, a full-height view gives
                // 1440 px tiles, and a normal view gives 1152 px tiles below.
                mDefaultSize = (int) (height * 0.75f);
            } else if (UIProperties.IsScreenTabletBig()) {
                mDefaultSize = (int) (height * 0.68f);
            } else {
                mDefaultSize = (int) (height * 0.63f);
            }
        } else {
            if (UIProperties.IsScreenSmarphone()) {
                mDefaultSize = (int) (height * 0.60f);
            } else if (UIProperties.IsScreenTabletBig()) {
                mDefaultSize = (int) (height * 0.58f);
            } else {
                mDefaultSize = (int) (height * 0.53f);
            }
        }
    }

    /**
     * Replaces the disclaimer's click listener, so later clicks open the price list filtered to
     * these categories with currentCategory preselected.
     */
    public void setArticleCategories(List<PriceListCategories> categories, ArticleCategory currentCategory) {
        mCategories = categories;
        mTxtVatNotice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCeweScreen.openPriceList(mCategories, currentCategory);
            }
        });
    }

    public void setTitle(String title) {
        if (mTxtTitle != null) {
            mTxtTitle.setText(title);
        }
    }

    public void setTitle(int title) {
        if (mTxtTitle != null) {
            mTxtTitle.setText(getContext().getString(title));
        }
    }

    public void addProduct(View productView, boolean asAnchor) {
        final int margin = mCeweScreen.getMarginBig();
        // Resets every existing tile to a left margin only, so only the newly added last tile
        // keeps a right margin. Example: three tiles all have margin m on the left, and the last
        // one also has m on the right, giving even gaps and margin m at both ends.
        for (int i = 0; i < mLlProducts.getChildCount(); i++) {
            final View view = mLlProducts.getChildAt(i);
            final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
            lp.setMargins(margin, 0, 0, 0);
            view.setLayoutParams(lp);
        }

        final LinearLayout.LayoutParams lpProduct = new LinearLayout.LayoutParams(getWidthTile(), getHeightTile());
        lpProduct.gravity = Gravity.CENTER;
        lpProduct.setMargins(margin, 0, margin, 0);
        mLlProducts.addView(productView, lpProduct);

        if (asAnchor) {
            // The anchor is the new tile's index; marking another tile later overrides the earlier
            // anchor.
            mAnchorPosition = mLlProducts.getChildCount() - 1;
        }
    }

    public void addProduct(View productView) {
        addProduct(productView, false);
    }

    public void removeAllProducts() {
        // The anchor index keeps its previous value after the tiles are removed.
        mLlProducts.removeAllViews();
        requestLayout();
        invalidate();
    }


    public void scrollToAnchor() {
        if (mAnchorPosition != -1) {
            // Posting defers the jump to a later pass of the UI thread's message loop instead of
            // running it during the caller.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Puts the anchor tile near the left edge. Example: tile 600, big margin 20,
                    // medium margin 10 and anchor 2 give 2*600 + 2*20 - 10 = 1230.
                    int scrollPos = getWidthTile() * mAnchorPosition + mCeweScreen.getMarginBig() * mAnchorPosition - mCeweScreen.getMarginMed();
                    mAnimationCanceled = false;
                    mSmoothScrollAnimator = ValueAnimator.ofInt(mScrollView.getScrollX(), scrollPos);
                    // A zero duration makes the animator jump straight to the target rather than
                    // scroll visibly.
                    mSmoothScrollAnimator.setDuration(0);
                    mSmoothScrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            if (!mAnimationCanceled) {
                                int pos = (int) valueAnimator.getAnimatedValue();
                                mScrollView.scrollTo(pos, 0);
                            }
                        }
                    });
                    mSmoothScrollAnimator.start();
                }
            }, 0);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void enableShadowTitle() {
        // Requires the title to exist; it draws a shadow with radius 3, centered on the text, in
        // mShadowColor.
        mTxtTitle.setShadowLayer(3, 0, 0, mShadowColor);
    }

    /**
     * Width and height both return mDefaultSize, so tiles are square unless a subclass overrides
     * one of them.
     */
    protected int getWidthTile() {
        return mDefaultSize;
    }

    protected int getHeightTile() {
        return mDefaultSize;
    }

    protected String getPriceDisclaimer() {
        // Built from the controller and the disclaimer type current at the time of the call.
        return PriceDisclaimer.getPriceDisclaimer(mCeweScreen.getUIController(), mDisclaimerType, true);
    }

    public void setPortoPriceDisclaimer(DisclaimerType disclaimerType) {
        // Only updates the field that getPriceDisclaimer reads; the notice text set in createView
        // stays as it was.
        mDisclaimerType = disclaimerType;
    }
}
