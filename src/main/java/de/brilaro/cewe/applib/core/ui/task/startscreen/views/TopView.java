/*
 * Builds the start-screen header as a RelativeLayout assembled in code. The constructor adds an
 * optional main category image, a go-down button when a bottom view exists, and hidden title,
 * subtitle and description texts chained top to bottom. Customization flags change the placement
 * of the main image, the button colors and the text colors. Later setters add a square key visual
 * at the top right, seal images to its left and a right category image. The image setters only
 * store IDs; the actual bitmaps are requested from the ICeweScreen 300 ms after the view is
 * attached to a window. The key visual height, one third of the real display height, also sizes
 * the seals.
 */
package de.brilaro.cewe.applib.core.ui.task.startscreen.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.brilaro.android.core.api.API;
import de.brilaro.android.core.modules.activity.ModActScreen;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.datasourceviewgetter.Utils;
import de.brilaro.android.views.ViewImage;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.utils.CustomTagHandler;
import de.brilaro.cewe.applib.core.utils.WDYHtml;

public class TopView extends RelativeLayout {

    /**
     * Corner radius, in dip, that RoundedViewImage clips the key visual to.
     */
    public static final int ROUND_CORNER_DIP = 10;
    /**
     * Fixed view IDs that serve as RelativeLayout anchors. The seals are placed LEFT_OF
     * ID_KEY_VISUAL, and the bottom seal BELOW ID_SEAL_TOP, so they line up only after
     * setKeyVisual and setSealTop have added those views.
     */
    static final int ID_KEY_VISUAL = 34232;
    static final int ID_SEAL_TOP = 3112;
    final ICeweScreen mCeweScreen;
    protected Context mContext;
    private Button mBtnGoDown;
    private ViewImage mMainImage;
    private String mMainCatImageID;
    private TextView mTxtTitle;
    private TextView mTxtSubTitle;
    private TextView mTxtDesc;
    private int mHeightKeyVisual;
    /**
     * The three image IDs are loaded lazily in onAttachedToWindow and are cleared on detach.
     */
    private String mKeyVisualImageID;
    private String mRightCatImageID;
    /**
     * White unless the Kruidvat customization switches it to black; the enableShadow methods read
     * it at call time.
     */
    private int shadowColor;
    private RoundedViewImage mKeyVisualImage;
    private ViewImage mRightImage;
    /**
     * Top margin in pixels: 25 dip on tablets and 10 dip otherwise. It is reused by the key
     * visual, the top seal and the description padding.
     */
    private int mMarginTop;
    protected boolean mHasBotView;

    public TopView(final ICeweScreen ceweScreen, boolean hasBotView) {
        this(ceweScreen, hasBotView, null);
    }

    public TopView(final ICeweScreen ceweScreen, boolean hasBotView, String mainCatImageID) {
        super(ceweScreen.getContext());
        mContext = ceweScreen.getContext();
        mHasBotView = hasBotView;
        mMainCatImageID = mainCatImageID;
        mCeweScreen = ceweScreen;
        shadowColor = Color.WHITE;
        int margin_m = ceweScreen.getMarginBig();

        // These two flags select the main image placement, the arrow tint, the button styling and
        // the text colors further down.
        boolean isCustPixum = mCeweScreen.getUIController().getCEWE().getModule(CWMCustomization.class).isCustPixum();
        boolean isCustKruidvat = mCeweScreen.getUIController().getCEWE().getModule(CWMCustomization.class).isCustKruidvat();

        // Without an ID, mMainImage stays null; onAttachedToWindow tests mMainCatImageID first, so
        // the null image is never touched.
        if (mainCatImageID != null) {
            mMainImage = new ViewImage(mContext) {
                @Override
                protected void onSetBitmap(ViewImage imageView, Bitmap bitmap) {
                    AlphaAnimation animation1 = new AlphaAnimation(0.f, 1.0f);
                    UIProperties.SetDefaultSettingsAnimation(animation1);
                    imageView.startAnimation(animation1);
                }
            };
            RelativeLayout.LayoutParams lp;
            // Pixum pins the image to the bottom-right corner with no height cap. Otherwise the
            // image is centered at the bottom and capped at a fraction from UIProperties.pt of the
            // real display height; for example 0.5 of 1920 px gives 960 px.
            if (isCustPixum) {
                lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            } else {
                float percent = UIProperties.pt(0.6f, 0.55f, 0.5f);
                DisplayMetrics dm = ModActScreen.getRealDisplayMetrics(mCeweScreen.getActivity(), true, true);
                int maxHeight = (int) (dm.heightPixels * percent);
                mMainImage.setMaxHeight(maxHeight);

                lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }

            addView(mMainImage, lp);
        }

        if (hasBotView) {
            mBtnGoDown = new Button(mContext);

            mBtnGoDown.setText(R.string.startscreen_btn_formats);

            Bitmap mArrowDown;
            if (!isCustPixum) {
                // The down arrow is tinted with the main brand color, or with the pager indicator
                // color for Pixum, and then scaled to a square icon on the button's left.
                mArrowDown = Utils.colorBitmap(mContext, R.drawable.uis_start_ico_arrow_down, mContext.getResources().getColor(R.color.cd_main));
            } else {
                mArrowDown = Utils.colorBitmap(mContext, R.drawable.uis_start_ico_arrow_down, mContext.getResources().getColor(R.color.pager_indicator_color));
            }
            Bitmap bitmap = mArrowDown;
            mBtnGoDown.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, UIProperties.dipToPix(30, 20), UIProperties.dipToPix(30, 20), true)), null, null, null);

            mBtnGoDown.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    ceweScreen.goDown();
                }
            });
            ceweScreen.initStyleButton(mBtnGoDown);

            // This background and padding are applied after initStyleButton, so they replace
            // whatever it set.
            if (isCustPixum) {
                mBtnGoDown.setBackgroundResource(R.drawable.btn_icon_and_text);
                int pad = UIProperties.GetMargin();
                mBtnGoDown.setPadding(pad, 0, pad, 0);
            }

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            lp.setMargins(margin_m, 0, 0, margin_m);
            addView(mBtnGoDown, lp);
        }

        // The three text views start GONE with placeholder text until the setters fill them. The
        // title and subtitle get explicit IDs so that the BELOW rules can anchor to them; the
        // description needs none because nothing is placed below it.
        mTxtTitle = new TextView(mContext);
        int idTitle = 12345;
        mTxtTitle.setId(idTitle);
        mTxtTitle.setText("blubb");
        mTxtTitle.setVisibility(GONE);

        int marginTop = (UIProperties.IsScreenTablet() ? 25 : 10);
        mMarginTop = UIProperties.dipToPix(marginTop);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        lp.setMargins(margin_m, mMarginTop, margin_m, 0);
        addView(mTxtTitle, lp);

        mTxtSubTitle = new TextView(mContext);
        mTxtSubTitle.setId(232323);
        mTxtSubTitle.setText("blubb");
        mTxtSubTitle.setVisibility(GONE);
        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        int stMarginTop = (UIProperties.IsScreenTablet() ? 10 : 6);
        int stMarginTopPx = UIProperties.dipToPix(stMarginTop);
        lp.setMargins(margin_m, stMarginTopPx, 0, 0);
        lp.addRule(RelativeLayout.BELOW, mTxtTitle.getId());
        addView(mTxtSubTitle, lp);

        mTxtDesc = new TextView(mContext);
        mTxtDesc.setPadding(UIProperties.dipToPix(4), 0, 0, 0);
        mTxtDesc.setVisibility(GONE);
        mTxtDesc.setText("hmmmmmm");
        mTxtDesc.setLineSpacing(0, 1.2f);
        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        int marginDesc = UIProperties.dipToPix(7);
        lp.setMargins(margin_m, marginDesc, margin_m, 0);
        lp.addRule(RelativeLayout.BELOW, mTxtSubTitle.getId());
        addView(mTxtDesc, lp);

        mTxtTitle.setTextSize(ceweScreen.getTextSizeType(), ceweScreen.getTextSizeBig());
        mTxtSubTitle.setTextSize(ceweScreen.getTextSizeType(), ceweScreen.getTextSizeSmall());
        mTxtDesc.setTextSize(ceweScreen.getTextSizeType(), ceweScreen.getTextSizeSmall());
        // shadowColor is set to black before the enableShadow calls because they read it when they
        // run.
        if (isCustKruidvat) {
            mTxtTitle.setTextColor(Color.WHITE);
            mTxtSubTitle.setTextColor(Color.WHITE);
            mTxtDesc.setTextColor(Color.WHITE);
            shadowColor = Color.BLACK;
            enableShadowTitle();
            enableShadowSubtitle();
            enableShadowDesc();
        }

        DisplayMetrics metrics = ModActScreen.getRealDisplayMetrics(mCeweScreen.getActivity(), true, true);
        // For example, a 1920 px tall display gives a 640 px key visual.
        mHeightKeyVisual = (int) (metrics.heightPixels / 3f);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The runnable runs 300 ms later and loads only those images whose ID is still set, whose
        // view exists, and which have no bitmap or pending future yet. A detach within the delay
        // clears the IDs, so the load is skipped.
        postDelayed(new Runnable() {

            @Override
            public void run() {
                if (mMainCatImageID != null && !mMainImage.hasBitmapOrFuture())
                    mMainImage.setBitmap(mCeweScreen.getStartScreenBitmapAsync(mMainCatImageID));
                if (mKeyVisualImageID != null && mKeyVisualImage != null && !mKeyVisualImage.hasBitmapOrFuture())
                    mKeyVisualImage.setBitmap(mCeweScreen.getStartScreenBitmapAsync(mKeyVisualImageID));
                if (mRightCatImageID != null && mRightImage != null && !mRightImage.hasBitmapOrFuture())
                    mRightImage.setBitmap(mCeweScreen.getStartScreenBitmapAsync(mRightCatImageID));

            }
        }, 300);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Clearing the IDs also means a later re-attach does not request these images again.
        mMainCatImageID = null;
        mKeyVisualImageID = null;
        mRightCatImageID = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The id is passed straight to setBitmapMaxHeightPx. With a 640 px key visual, the seal is
     * capped at 268 px and sits 34 px below mMarginTop, to the left of the key visual, with a
     * medium right margin.
     */
    public void setSealTop(int id) {

        ViewImage mSealImageView = new ViewImage(mContext);
        int maxHeight = (int) (mHeightKeyVisual * 0.42f);
        mSealImageView.setBitmapMaxHeightPx(id, maxHeight);

        mSealImageView.setId(ID_SEAL_TOP);
        RelativeLayout.LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int marginTop = (int) (mHeightKeyVisual * 0.054f);
        lp.setMargins(0, mMarginTop + marginTop, mCeweScreen.getMarginMed(), 0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.LEFT_OF, ID_KEY_VISUAL);
        addView(mSealImageView, lp);
    }

    /**
     * Uses the same 0.42 height cap as the top seal, with a 0.054 gap below the view with
     * ID_SEAL_TOP. It gets no ID of its own.
     */
    public void setSealBot(int id) {
        ViewImage mSealImageView = new ViewImage(mContext);
        int maxHeight = (int) (mHeightKeyVisual * 0.42f);
        mSealImageView.setBitmapMaxHeightPx(id, maxHeight);

        RelativeLayout.LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int marginTop = (int) (mHeightKeyVisual * 0.054f);
        lp.setMargins(0, marginTop, mCeweScreen.getMarginMed(), 0);
        lp.addRule(RelativeLayout.BELOW, ID_SEAL_TOP);
        lp.addRule(RelativeLayout.LEFT_OF, ID_KEY_VISUAL);
        addView(mSealImageView, lp);
    }

    /**
     * Adds a square key visual of mHeightKeyVisual pixels at the top right and stores resName for
     * the delayed load. The title's existing params are changed so the title wraps to the key
     * visual's left; the subtitle and description get no such rule.
     */
    public void setKeyVisual(String resName) {
        mKeyVisualImageID = resName;
        mKeyVisualImage = new RoundedViewImage(mContext);
        mKeyVisualImage.setMaxSize(mHeightKeyVisual, mHeightKeyVisual);
        mKeyVisualImage.setId(ID_KEY_VISUAL);
        RelativeLayout.LayoutParams lp = new LayoutParams(mHeightKeyVisual, mHeightKeyVisual);
        lp.setMargins(mMarginTop, mMarginTop, mCeweScreen.getMarginBig(), 0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addView(mKeyVisualImage, lp);

        RelativeLayout.LayoutParams lpTxt = (LayoutParams) mTxtTitle.getLayoutParams();
        lpTxt.addRule(RelativeLayout.LEFT_OF, mKeyVisualImage.getId());
    }

    /**
     * Stores resName for the delayed load and adds a fade-in image at the bottom right. Unlike the
     * main image, its height cap is computed from the resources' display metrics rather than the
     * real display metrics.
     */
    public void setCatImgRight(String resName) {
        mRightCatImageID = resName;
        mRightImage = new ViewImage(mContext) {

            @Override
            protected void onSetBitmap(ViewImage imageView, Bitmap bitmap) {
                AlphaAnimation animation1 = new AlphaAnimation(0.f, 1.0f);
                UIProperties.SetDefaultSettingsAnimation(animation1);
                imageView.startAnimation(animation1);
            }
        };
        float percent = UIProperties.pt(0.6f, 0.55f, 0.5f);
        int maxHeight = (int) (mContext.getResources().getDisplayMetrics().heightPixels * percent);
        mRightImage.setMaxHeight(maxHeight);

        RelativeLayout.LayoutParams lp;
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        addView(mRightImage, lp);
    }

    public void setTitle(String title) {
        setTitle(title, false);
    }

    /**
     * The text is always set, but the title is only made visible on tablets or when forced.
     * Otherwise it keeps its current visibility, which is GONE at first, and this method never
     * hides it.
     */
    public void setTitle(String title, boolean forceShow) {
        mTxtTitle.setText(title);
        if (UIProperties.IsScreenTablet() || forceShow)
            mTxtTitle.setVisibility(VISIBLE);
    }

    public void setTitle(int resId) {
        setTitle(resId, false);
    }

    public void setTitle(int resId, boolean forceShow) {
        mTxtTitle.setText(getContext().getText(resId));
        if (UIProperties.IsScreenTablet() || forceShow)
            mTxtTitle.setVisibility(VISIBLE);
    }

    public void setSubTitle(int stResId) {
        setSubTitle(stResId, false);
    }

    /**
     * On phones without forceShow, the subtitle stays hidden and the description gets mMarginTop
     * of top padding in its place. When the subtitle is shown, the padding is cleared, which also
     * removes the 4 dip left padding set in the constructor.
     */
    public void setSubTitle(int stResId, boolean forceShow) {
        mTxtSubTitle.setText(getContext().getText(stResId));
        if (!UIProperties.IsScreenTablet() && !forceShow) {
            mTxtDesc.setPadding(0, mMarginTop, 0, 0);
        } else {
            mTxtSubTitle.setVisibility(VISIBLE);
            mTxtDesc.setPadding(0, 0, 0, 0);
        }
    }

    public void setDescription(Spanned desc) {
        mTxtDesc.setText(desc);
        mTxtDesc.setVisibility(VISIBLE);
    }

    /**
     * String forms are parsed as HTML through WDYHtml with a CustomTagHandler; the Spanned form is
     * used as is. Every form makes the description visible.
     */
    public void setDescription(int descResId) {
        mTxtDesc.setText(WDYHtml.fromHtml(getContext().getString(descResId), 63, null, new CustomTagHandler()));
        mTxtDesc.setVisibility(VISIBLE);
    }

    public void setDescription(String desc) {
        mTxtDesc.setText(WDYHtml.fromHtml(desc, 63, null, new CustomTagHandler()));
        mTxtDesc.setVisibility(VISIBLE);
    }

    /**
     * All three shadows use a radius of 3 with no offset, in the current shadowColor.
     */
    public void enableShadowDesc() {
        mTxtDesc.setShadowLayer(3, 0, 0, shadowColor);
    }

    public void enableShadowSubtitle() {
        mTxtSubTitle.setShadowLayer(3, 0, 0, shadowColor);
    }

    public void enableShadowTitle() {
        mTxtTitle.setShadowLayer(3, 0, 0, shadowColor);
    }

    /**
     * Below SDK 19 the view draws into a software layer, where Canvas.clipPath works regardless of
     * hardware acceleration.
     */
    class RoundedViewImage extends ViewImage {
        public RoundedViewImage(Context context) {
            super(context);
            if (API.getSdkVersion() < 19) {
                setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Each draw clips the canvas to a rounded rectangle over the full view bounds before
            // the image is drawn, so the bitmap shows rounded corners.
            float cornerRadius = UIProperties.dipToPix(ROUND_CORNER_DIP);
            Path localPath = new Path();
            localPath.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), cornerRadius, cornerRadius, Path.Direction.CW);
            canvas.clipPath(localPath);
            super.onDraw(canvas);
        }
    }

    /**
     * Both go-down methods do nothing when the view was built without a bottom view, because the
     * button then does not exist.
     */
    public void setGoDownText(String text) {
        if (mBtnGoDown != null)
            mBtnGoDown.setText(text);
    }

    public void setEnableGoDown(boolean enabled) {
        if (mBtnGoDown != null)
            mBtnGoDown.setEnabled(enabled);
    }
}
