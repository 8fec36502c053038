/*
 * Builds a product tile as a custom ViewGroup from a Tile model: an image, a bold title, a price
 * badge at the top right and a grey subtitle, with text sizes picked once for phone, tablet or big
 * tablet. onMeasure sizes the price first, then the subtitle and title, then the image from the
 * space left below the texts. onLayout places them the same way, sizes the masks and rebuilds the
 * cached gradient bitmap. onDraw paints that gradient behind the children, and dispatchDraw paints
 * a mask over them that follows the enabled, selected and pressed state set by the touch handling.
 */
package de.brilaro.cewe.applib.core.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.brilaro.android.core.api.API;
import de.brilaro.android.core.api.API11;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.model.Tile;
import de.brilaro.cewe.applib.core.utils.CustomTagHandler;
import de.brilaro.cewe.applib.core.utils.WDYHtml;

public class ViewBasicTile extends ViewGroup {

    /**
     * Clears the custom pressed flag; onTouchEvent posts it so the reset happens on a later pass
     * of the message loop, after the current touch event has been handled.
     */
    private Runnable mRunDisablePressed = new Runnable() {
        @Override
        public void run() {
            setPressedCustom(false);
        }
    };
    /**
     * Pressed flag kept apart from the framework's pressed state; it is set on ACTION_DOWN and
     * read through isPressedCustom when the mask is chosen.
     */
    protected boolean mIsPressed = false;
    /**
     * Image insets taken from the Tile and used only when the image is not the background. Left
     * and right shrink the image width, top and bottom shrink its height, and top also shifts it
     * down.
     */
    private int mImagePaddingLeft;
    private int mImagePaddingTop;
    private int mImagePaddingRight;
    private int mImagePaddingBottom;

    /**
     * Stored by setXYWH and returned by the getmX to getmH getters; nothing else in this class
     * reads them.
     */
    private double mX, mY, mW, mH;

    /**
     * When true the image fills the whole tile behind the texts; when false it is centered below
     * the title and subtitle.
     */
    protected boolean mUseBackground;
    protected final boolean mIsSmartphone;
    protected final boolean mIsBigTablet;
    protected final int mPadding;
    protected ImageView mImage;
    protected TextView mTvTitle;
    protected TextView mTvPrice;
    protected TextView mTvSubtitle;
    protected Bitmap mBitmapImage;
    /**
     * Gradient bitmap cached by rebuildBackground and reused while the tile size stays the same.
     */
    protected Bitmap mBackground;
    protected Drawable mMask;
    protected Drawable mMaskSelected;

    protected boolean mHasOnClickListener;

    /**
     * Title text sizes in scaled pixels, since TextView.setTextSize with a plain number takes sp;
     * the constructor picks one by device class.
     */
    public static final int TEXT_SIZE_SMARTPHONE = 11;
    public static final int TEXT_SIZE_BIG_TABLET = 22;
    public static final int TEXT_SIZE_TABLET = 16;

    public ViewBasicTile(Context context, Tile tile) {
        super(context);

        mImagePaddingLeft = tile.getImagePaddingLeft();
        mImagePaddingTop = tile.getImagePaddingTop();
        mImagePaddingRight = tile.getImagePaddingRight();
        mImagePaddingBottom = tile.getImagePaddingBottom();

        String title = tile.getTitle();
        String subtitle = tile.getSubtitle();
        Bitmap image = tile.getImage();
        boolean imageAsBackground = tile.isImageAsBackground();
        String price = tile.getPrice();

        mPadding = UIProperties.GetPadding();

        // A ViewGroup skips onDraw by default; clearing this flag lets onDraw paint the gradient
        // background.
        setWillNotDraw(false);

        mUseBackground = imageAsBackground;

        // The device class is fixed here because the flags are final; the text sizes set now and
        // those set later in setTitleTextSize follow from it.
        if (UIProperties.IsScreenTabletBig()) {

            mIsBigTablet = true;
            mIsSmartphone = false;

        } else {

            if (UIProperties.IsScreenTablet()) {

                mIsBigTablet = false;
                mIsSmartphone = false;

            } else {

                mIsBigTablet = false;
                mIsSmartphone = true;
            }
        }

        //default = no padding
        setPadding(0, 0, 0, 0);

        mImage = new ImageView(context);

        if (image != null) {
            BitmapDrawable bd = new BitmapDrawable(image);
            bd.setAntiAlias(true);
            bd.setFilterBitmap(true);
            mImage.setImageDrawable(bd);
        }

        mImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mImage.setAdjustViewBounds(false);

        addView(mImage);
        mTvTitle = new TextView(context);
        if (title != null) {

            mTvTitle.setText(title);
        }
        mTvTitle.setTextSize(mIsSmartphone ? TEXT_SIZE_SMARTPHONE : (mIsBigTablet ? TEXT_SIZE_BIG_TABLET : TEXT_SIZE_TABLET));
        mTvTitle.setMaxLines(2);
        mTvTitle.setTypeface(Typeface.DEFAULT_BOLD);
        mTvTitle.setTextColor(tile.getTitleColor());
        addView(mTvTitle);

        mTvPrice = new TextView(context);
        // A missing price hides the badge, and a given price always gets a trailing asterisk here,
        // unlike setPrice, where the asterisk depends on isNumber.
        if (price == null)
            mTvPrice.setVisibility(View.INVISIBLE);
        else
            mTvPrice.setText(price + "*");
        mTvPrice.setTextColor(0xFF666666);
        mTvPrice.setBackgroundResource(R.drawable.tile_bg_price);

        mTvPrice.setTextSize(mIsSmartphone ? 10 : (mIsBigTablet ? 18 : 13));
        addView(mTvPrice);

        mTvSubtitle = new TextView(context);



        if (subtitle != null) {
            // Only subtitles containing a <ul> or <br/> tag are parsed as HTML with the custom tag
            // handler; any other text, including other markup, is shown literally.
            if (subtitle.contains("<ul>") || subtitle.contains("<br/>")) {
                Spanned spannedTagText = WDYHtml.fromHtml(subtitle,
                        android.text.Html.FROM_HTML_MODE_COMPACT, null, new CustomTagHandler());
                mTvSubtitle.setText(spannedTagText);
            } else {
                mTvSubtitle.setText(subtitle);
            }
        }
        mTvSubtitle.setTextColor(0xFF666666);
        mTvSubtitle.setTextSize(mIsSmartphone ? 10 : (mIsBigTablet ? 16 : 13));
        addView(mTvSubtitle);

        // Masks are loaded only when useMask() is true, and every later use of mMask and
        // mMaskSelected is guarded by the same call.
        if (useMask()) {
            mMask = getResources().getDrawable(R.drawable.uis_assistent_tile_mask);
            mMaskSelected = getResources().getDrawable(R.drawable.uis_assistent_tile_mask_selected_thicker);
        }

        // Goes through the overridden setEnabled, so a disabled tile starts out faded.
        setEnabled(tile.isEnabled());
    }


    public void setImagePadding(int paddingLeft, int paddingTop, int paddingRight,
            int paddingBottom) {

        mImagePaddingLeft = paddingLeft;
        mImagePaddingTop = paddingTop;
        mImagePaddingRight = paddingRight;
        mImagePaddingBottom = paddingBottom;
    }

    public int getImagePaddingLeft() {
        return mImagePaddingLeft;
    }

    public int getImagePaddingTop() {
        return mImagePaddingTop;
    }

    public int getImagePaddingRight() {
        return mImagePaddingRight;
    }

    public int getImagePaddingBottom() {
        return mImagePaddingBottom;
    }

    /**
     * Chooses among the three sizes with the device-class flags fixed in the constructor.
     */
    public void setTitleTextSize(final int textSizeSmartphone,
            final int textSizeBigTablet, final int textSizeTablet) {

        mTvTitle.setTextSize(mIsSmartphone ? textSizeSmartphone
                : (mIsBigTablet ? textSizeBigTablet : textSizeTablet));
    }

    public void setTitle(String title) {
        mTvTitle.setText(title);
    }

    public void setSubTitle(String subTitle) {
        mTvSubtitle.setText(subTitle);
    }

    /**
     * Only this overload records the bitmap in mBitmapImage. The mode flag is read in
     * onMeasureImage and onLayoutImage, so a new mode takes effect at the next measure and layout.
     */
    public void setImage(Bitmap bitmap, boolean useBgMode) {

        final BitmapDrawable bd = new BitmapDrawable(bitmap);
        bd.setAntiAlias(true);
        bd.setFilterBitmap(true);

        mImage.setImageDrawable(bd);
        mUseBackground = useBgMode;
        mBitmapImage = bitmap;
    }

    /**
     * Returns null until setImage(Bitmap, boolean) has been called, because neither the
     * constructor nor the other setImage overloads store a bitmap here.
     */
    public Bitmap getBitmapImage() {
        return mBitmapImage;
    }

    public void setImage(Drawable drawable, boolean useBgMode) {

        mImage.setImageDrawable(drawable);
        mUseBackground = useBgMode;
    }

    public void setImage(int resourceId, boolean useBgMode) {
        mImage.setImageResource(resourceId);
        mUseBackground = useBgMode;
    }

    /**
     * The asterisk is added only for numeric prices; for example "9.99" with isNumber true shows
     * "9.99*", and with false shows "9.99".
     */
    public void setPrice(String price, boolean isNumber) {

        if (price == null) {

            mTvPrice.setVisibility(View.INVISIBLE);
        } else {

            mTvPrice.setText(price + (isNumber ? "*" : ""));
            mTvPrice.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only a release clears the custom flag, since onTouchEvent already records a press;
     * invalidating redraws the mask for the new state.
     */
    public void setPressed(boolean pressed) {
        if (!pressed) {
            setPressedCustom(false);
        }
        invalidate();
        super.setPressed(pressed);
    }

    /**
     * True while either the flag set by onTouchEvent or the framework pressed state is set, so the
     * pressed mask shows from ACTION_DOWN until the posted reset runs.
     */
    public boolean isPressedCustom() {
        return mIsPressed || isPressed();
    }

    public void setPressedCustom(boolean pressed) {
        mIsPressed = pressed;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Disabled or non-clickable tiles return false and do not consume the touch, so neither a
        // pressed look nor a click follows.
        if (!isEnabled()) {
            return false;
        }

        if (!isClickable()) {
            return false;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            setPressedCustom(true);
        } else if ((event.getAction() == MotionEvent.ACTION_UP)
                || (event.getAction() == MotionEvent.ACTION_CANCEL)) {

            // The reset is posted rather than run directly, so the pressed look lasts until this
            // event has gone through super.onTouchEvent.
            post(mRunDisablePressed);
        }

        return super.onTouchEvent(event);
    }

    public void setXYWH(double x, double y, double w, double h) {

        mX = x;
        mY = y;
        mW = w;
        mH = h;
    }

    /**
     * Keeps the cached bitmap when its size matches the view. Otherwise it draws a six-stop
     * vertical gradient over the full height into a new bitmap of the view size;
     * Bitmap.createBitmap rejects a zero width or height.
     */
    protected void rebuildBackground() {

        if ((mBackground != null) && (mBackground.getWidth() == getWidth()) && (mBackground
                .getHeight() == getHeight())) {

            return;
        }

        Paint p = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

        int colors[] = new int[]{
                0xFFF5F5F5,
                0xFFF3F3F3,
                0xFFF0F0F0,
                0xFFECECEC,
                0xFFE9E9E9,
                0xFFE7E7E7};

        float[] positions = new float[]{
                0, 0.2f, 0.4f, 0.6f, 0.8f, 1.0f
        };

        LinearGradient lg = new LinearGradient(0, 0, 0, getHeight(), colors, positions,
                Shader.TileMode.REPEAT);
        p.setShader(lg);

        mBackground = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(mBackground);
        c.drawPaint(p);
    }

    @Override
    public void setEnabled(boolean enabled) {

        super.setEnabled(enabled);

        // A disabled tile is faded to 0.25 on API 11 and above; re-enabling restores it to 1.0.
        if (!enabled) {

            if (API.SDK_CURRENT >= 11) {

                API11.View_setAlpha(this, 0.25f);
            }
        } else {

            if (API.SDK_CURRENT >= 11) {

                API11.View_setAlpha(this, 1.0f);
            }
        }
    }

    public double getmX() {
        return mX;
    }

    public double getmY() {
        return mY;
    }

    public double getmW() {
        return mW;
    }

    public double getmH() {
        return mH;
    }

    public String getTitle() {
        return mTvTitle.getText().toString();
    }

    public String getSubtitle() {
        return mTvSubtitle.getText().toString();
    }

    public String getPrice() {
        return mTvPrice.getText().toString();
    }

    public ImageView getImage() {
        return mImage;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {

        super.dispatchDraw(canvas);

        // View alpha does not exist below API 11, so there a disabled tile is greyed with a
        // translucent white overlay drawn over its children.
        if (API.SDK_CURRENT < 11) {

            if (!isEnabled()) {

                canvas.drawColor(0x99FFFFFF);
            }
        }

        // The plain mask is drawn for disabled tiles and for tiles that are neither selected nor
        // pressed. Otherwise the selected mask is drawn, with a light dark tint beneath it while
        // pressed.
        if (useMask()) {

            if (!isEnabled() || (!isSelected() && !isPressedCustom())) {

                mMask.draw(canvas);
            } else {

                if (isPressedCustom()) {

                    canvas.drawColor(0x20000000);
                }
                mMaskSelected.draw(canvas);
            }
        }
    }

    /**
     * Hook for subclasses: returning false leaves the gradient out of onDraw, although onLayout
     * still builds it.
     */
    protected boolean drawBackground() {
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // A view draws its own content in onDraw before dispatchDraw draws the children, so the
        // gradient ends up behind the child views.
        super.onDraw(canvas);

        if (drawBackground()) {

            if (mBackground != null) {

                canvas.drawBitmap(mBackground, 0, 0, null);
            }
        }
    }

    /**
     * In background mode the image covers the whole tile. Otherwise it is centered horizontally
     * and starts below the title, the margin and any non-empty subtitle, plus the top image
     * padding. This top offset repeats the one in onMeasureImage, so both must change together.
     */
    protected void onLayoutImage() {

        if (mUseBackground) {

            mImage.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
        } else {

            int top = mPadding + mTvTitle.getMeasuredHeight() + UIProperties.GetMargin();

            if (mTvSubtitle.getText().length() > 0) {

                top += mTvSubtitle.getMeasuredHeight();
            }

            int x = (getMeasuredWidth() / 2) - (mImage.getMeasuredWidth() / 2);
            int y = top + mImagePaddingTop;

            mImage
                    .layout(x, y, x + mImage.getMeasuredWidth(),
                            y + mImage.getMeasuredHeight()); // centered
        }
    }

    /**
     * Horizontal shift added to the price badge's left and right edges in onLayout; it is zero
     * unless a subclass sets it.
     */
    protected int mTvPriceMargin;

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        onLayoutImage();

        // The local x holds the top offset of the texts and y holds their left offset.
        int x = mPadding + getPaddingTop();
        int y = mPadding + getPaddingLeft();

        mTvTitle.layout(y, x, y + mTvTitle.getMeasuredWidth(),
                x + mTvTitle.getMeasuredHeight());

        // The badge is right-aligned two paddings in from the right edge. It is shifted down by
        // half the line-height difference so it centers on the title's first line; for example, a
        // title line of 24 and a price line of 16 shift it down by 4.
        mTvPrice.layout(
                getMeasuredWidth() - mTvPrice.getMeasuredWidth()
                        - mPadding - mPadding
                        + mTvPriceMargin,
                x + ((mTvTitle.getLineHeight() - mTvPrice.getLineHeight()) / 2), // centered
                getMeasuredWidth() - mPadding - mPadding + mTvPriceMargin,
                x + ((mTvTitle.getLineHeight() - mTvPrice.getLineHeight()) / 2)
                        + mTvPrice.getMeasuredHeight()); // centered

        // The subtitle starts below whichever of the title and the price is taller.
        int subTitleTop = mPadding + Math.max(mTvTitle.getMeasuredHeight(),
                mTvPrice.getMeasuredHeight());

        mTvSubtitle.layout(y, subTitleTop, y + mTvSubtitle.getMeasuredWidth(),
                subTitleTop + mTvSubtitle.getMeasuredHeight());


        if (useMask()) {

            mMask.setBounds(0, 0, getWidth(), getHeight());
            mMaskSelected.setBounds(0, 0, getWidth(), getHeight());
        }

        // getWidth and getHeight already hold the new frame at this point, so the cached gradient
        // is resized to match.
        rebuildBackground();
    }

    /**
     * Fills the tile exactly in background mode. Otherwise the image gets EXACTLY the width minus
     * the left and right image paddings, and the height below the texts minus the top and bottom
     * image paddings. For example, height 200, padding 10, title 30, margin 5 and subtitle 20 give
     * top 65, and image paddings of 5 and 5 leave 125.
     */
    protected void onMeasureImage(int widthMeasureSpec, int heightMeasureSpec) {

        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        int widthToMeasure;
        int heightToMeasure;

        if (mUseBackground) {

            widthToMeasure = MeasureSpec
                    .makeMeasureSpec(width, MeasureSpec.EXACTLY);
            heightToMeasure = MeasureSpec
                    .makeMeasureSpec(height, MeasureSpec.EXACTLY);
        } else {

            int top = mPadding + mTvTitle.getMeasuredHeight() + UIProperties.GetMargin();

            if (mTvSubtitle.getText().length() > 0) {

                top += mTvSubtitle.getMeasuredHeight();
            }

            widthToMeasure = MeasureSpec
                    .makeMeasureSpec(width - mImagePaddingLeft - mImagePaddingRight,
                            MeasureSpec.EXACTLY);
            heightToMeasure = MeasureSpec
                    .makeMeasureSpec(height - top - mImagePaddingTop - mImagePaddingBottom,
                            MeasureSpec.EXACTLY);
        }

        mImage.measure(widthToMeasure, heightToMeasure);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        int widthToMeasure = MeasureSpec
                .makeMeasureSpec(width, MeasureSpec.AT_MOST);
        int heightToMeasure = MeasureSpec
                .makeMeasureSpec(height, MeasureSpec.AT_MOST);

        // The price is measured first because the title width depends on it.
        mTvPrice.measure(widthToMeasure, heightToMeasure);

        // The subtitle may use the width minus four paddings and the view's own horizontal
        // padding.
        widthToMeasure = MeasureSpec
                .makeMeasureSpec(width - (mPadding * 4) - getPaddingLeft()
                        - getPaddingRight(), MeasureSpec.AT_MOST);

        mTvSubtitle.measure(widthToMeasure, heightToMeasure);

        // The title gets what is left beside the price; for example, width 300, padding 10, price
        // 60 and no view padding give at most 300 - 60 - 50 = 190.
        widthToMeasure = MeasureSpec
                .makeMeasureSpec(
                        width - mTvPrice.getMeasuredWidth() - (mPadding * 5) - getPaddingLeft()
                                - getPaddingRight(),
                        MeasureSpec.AT_MOST);

        mTvTitle.measure(widthToMeasure, heightToMeasure);

        // The image comes after the texts because onMeasureImage reads their measured heights.
        onMeasureImage(widthMeasureSpec, heightMeasureSpec);

        // The tile takes the full spec sizes whatever the measure mode, so its size is always the
        // size the parent offers.
        setMeasuredDimension(width, height);
    }

    /**
     * Subclasses return false to skip loading and drawing the masks.
     */
    protected boolean useMask() {
        return true;
    }
}
