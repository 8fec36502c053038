/*
 * Draws a fixed-size font preview tile: a sample line of text in the chosen typeface with the font
 * name beneath it. The background is a left cap, a centre and a right cap bitmap. onDraw passes
 * drawContent as a callback to UtilDrawable.drawMultWithMask along with a rounded cutout drawable,
 * then draws a contour drawable on top. setFontSettings prepares paints, sample text and
 * positions; until it gets a non-null value, drawContent draws nothing. The view implements the
 * drag-and-drop interface but reports itself as not draggable.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;

import de.brilaro.android.core.ui.Tileable;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dnd.DnDAbleView;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.model.FontSettings;
import de.brilaro.cewe.applib.core.utils.UtilDrawable;

public class ViewTextbox extends View implements DnDAbleView
{
    private String mText;
    private String mColorName;
    private int   mPosX;
    private int   mPosY;
    private int   mTitleX;
    private int   mTitleY;
    private Paint mPaintFont;
    private Paint mPaintTitle;
    private Paint mLowerBox;
    private FontSettings mFontSettings;
    private Bitmap       mTextboxBgCenter;
    private Bitmap       mTextboxBgLeft;
    private Bitmap       mTextboxBgRight;
    private Bitmap       mTextboxBgCenterDark;
    private Bitmap       mTextboxBgLeftDark;
    private Bitmap       mTextboxBgRightDark;
    /**
     * Selects which bitmap set drawContent uses; that set must already have been loaded by
     * setTheme.
     */
    private boolean mIsThemeDark = false;
    /**
     * Fixed pixel size from the constructor; onMeasure ignores the parent's specs, and all text
     * fitting is relative to this size.
     */
    private final int VIEW_SIZE_WIDTH;
    private final int VIEW_SIZE_HEIGHT;

    public ViewTextbox(Context context, int viewSizeWidth, int viewSizeHeight)
    {
        super(context);
        setWillNotDraw(false);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        VIEW_SIZE_WIDTH = viewSizeWidth;
        VIEW_SIZE_HEIGHT = viewSizeHeight;
        // Initial baseline, replaced by 45 percent of the height once font settings are set.
        mPosY = UIProperties.dipToPix(35);
        mPaintFont = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        mPaintTitle = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        mPaintTitle.setTextSize(UIProperties.dipToPix(14));
        mLowerBox = new Paint();
        mLowerBox.setColor(0x5FB0ADAD);
    }

    /**
     * Decodes each theme's three bitmaps only on first use and keeps them, so switching themes
     * back and forth decodes nothing again.
     */
    public void setTheme(boolean isDarkTheme)
    {
        Resources res = getContext().getResources();
        mIsThemeDark = isDarkTheme;
        if(isDarkTheme)
        {
            if(mTextboxBgLeftDark == null)
            {
                mTextboxBgLeftDark = BitmapFactory.decodeResource(res, R.drawable.uis_editor_textbox_left_dark);
                mTextboxBgCenterDark = BitmapFactory.decodeResource(res, R.drawable.uis_editor_textbox_center_dark);
                mTextboxBgRightDark = BitmapFactory.decodeResource(res, R.drawable.uis_editor_textbox_right_dark);
            }
        }
        else
        {
            if(mTextboxBgLeft == null)
            {
                mTextboxBgLeft = BitmapFactory.decodeResource(res, R.drawable.uis_editor_textbox_left);
                mTextboxBgCenter = BitmapFactory.decodeResource(res, R.drawable.uis_editor_textbox_center);
                mTextboxBgRight = BitmapFactory.decodeResource(res, R.drawable.uis_editor_textbox_right);
                mPaintTitle.setColor(Color.WHITE);
            }
        }
    }

    public void setFontSettings(FontSettings fontSettings)
    {
        // The same instance changes nothing; null clears the settings and only invalidates, so
        // drawContent then draws nothing.
        if(mFontSettings == fontSettings)
        {
            return;
        }
        mFontSettings = fontSettings;
        invalidate();
        if(mFontSettings == null)
        {
            return;
        }
        // Always switches to the light theme, so setTheme(true) has to be called after this method
        // for a dark tile.
        setTheme(false);
        int textSize = 12;
        // Shrinks the title one dip at a time, from 12 down to 1, until the font name fits into 90
        // percent of the width. A name that already fits keeps the current size, and that size
        // carries over to later calls.
        while(textSize > 0)
        {
            if(mPaintTitle.measureText(mFontSettings.name) <= VIEW_SIZE_WIDTH * 0.9f)
            {
                break;
            }
            mPaintTitle.setTextSize(UIProperties.dipToPix(textSize--));
        }
        mColorName = mFontSettings.name;
        mPaintFont.setTypeface(mFontSettings.getAndroidTypeface());
        mPaintFont.setColor(Color.BLACK);
        mPaintFont.setTextSize(UIProperties.dipToSubPix(24));
        // Builds the sample text after the new typeface and 24 sp size are set, so its measured
        // width matches what is drawn.
        measureSampleText();
        mPosY = (int) (VIEW_SIZE_HEIGHT * 0.45f);
        // Centres the sample text horizontally; mTitleX below does the same for the name.
        mPosX = (int) ((VIEW_SIZE_WIDTH - mPaintFont.measureText(mText)) / 2f);

        mTitleX = VIEW_SIZE_WIDTH / 2 - (int) (mPaintTitle.measureText(mColorName) / 2);
        mTitleY = (int) (VIEW_SIZE_HEIGHT * 0.85f);
    }

    /**
     * Stops at the first letter that brings the width to 70 percent of the view width or beyond,
     * so the text may overshoot it slightly. Letters run A, a, B, b, C, c and so on.
     */
    private void measureSampleText() {
        StringBuilder stringBuilder = new StringBuilder();
        int prefWidth = (int)(VIEW_SIZE_WIDTH * 0.7f);
        int newW = 0;
        boolean isLoBreak = true;

        int loC = 97; //a
        int upC = 65; //A

        // alternates upper and lower case letters until the sample text fills the preferred width
        while(newW < prefWidth)
        {
           if(isLoBreak){
               stringBuilder.append((char)upC++);
               newW = (int)mPaintFont.measureText(stringBuilder.toString());
               isLoBreak = false;
           }
           else{
               stringBuilder.append((char)loC++);
               newW = (int)mPaintFont.measureText(stringBuilder.toString());
               isLoBreak = true;

           }
        }

        mText = stringBuilder.toString();
    }

    /**
     * Keeps the prefix up to the first character whose addition reaches 70 percent of the width,
     * measured with the current font paint; an empty string yields empty text. setFontSettings
     * replaces the text with the sample, so this must be called after it to take effect.
     */
    public void setText(String string)
    {
        StringBuilder stringBuilder = new StringBuilder();
        int prefWidth = (int)(VIEW_SIZE_WIDTH * 0.7f);
        int newW = 0;

        int charNum = string.length();
        int pos = 0;

        while(newW < prefWidth && pos < charNum)
        {
            stringBuilder.append(string.charAt(pos++));
            newW = (int)mPaintFont.measureText(stringBuilder.toString());
        }

        mText = stringBuilder.toString();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        setMeasuredDimension(VIEW_SIZE_WIDTH, VIEW_SIZE_HEIGHT);
    }

    @Override
    protected void onDraw(final Canvas canvas)
    {
        Drawable maskableBackground = getContext().getResources().getDrawable(R.drawable.view_background_cutout_round_edges);
        maskableBackground.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
        Drawable contourBackground = getContext().getResources().getDrawable(R.drawable.view_background_contour_round_edges);
        contourBackground.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());

        // The cutout drawable goes in as the mask argument and drawContent as the callback; the
        // contour is drawn afterwards, outside that call.
        UtilDrawable.drawMultWithMask(getMeasuredWidth(), getMeasuredHeight(), maskableBackground, canvas, () -> drawContent(canvas));
        contourBackground.draw(canvas);
    }

    protected void drawContent(Canvas canvas)
    {

        if(mFontSettings == null)
        {
            return;
        }

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if(mIsThemeDark)
        {
            // Draws the left cap from 0 to its bitmap width, the centre from there to where the
            // right cap begins, and the right cap to the full width; each spans the full height.
            int b = mTextboxBgLeftDark.getWidth();
            Tileable.tileHorSloppyStretchVer(mTextboxBgLeftDark, canvas, 0, 0, b, height, null);
            int c = width - mTextboxBgRightDark.getWidth();
            Tileable.tileHorExactlyStretchVer(mTextboxBgCenterDark, canvas, b, 0, c, height, null);
            Tileable.tileHorSloppyStretchVer(mTextboxBgRightDark, canvas, c, 0, width, height, null);
        }
        else
        {
            int b = mTextboxBgLeft.getWidth();
            Tileable.tileHorSloppyStretchVer(mTextboxBgLeft, canvas, 0, 0, b, height, null);
            int c = width - mTextboxBgRight.getWidth();
            Tileable.tileHorExactlyStretchVer(mTextboxBgCenter, canvas, b, 0, c, height, null);
            Tileable.tileHorSloppyStretchVer(mTextboxBgRight, canvas, c, 0, width, height, null);
        }
        // The sample text sits on a baseline at 45 percent of the height and the name at 85
        // percent.
        canvas.drawText(mText, mPosX, mPosY, mPaintFont);
        canvas.drawText(mColorName, mTitleX, mTitleY, mPaintTitle);
    }

    @Override
    public void drawDnD(Canvas canvas)
    {
        // Drag previews render the whole view, including mask and contour.
        draw(canvas);
    }

    @Override
    public int getDnDWidth()
    {
        return VIEW_SIZE_WIDTH;
    }

    @Override
    public int getDnDHeight()
    {
        return VIEW_SIZE_HEIGHT;
    }

    @Override
    public boolean isDragable()
    {
        // The tile is never draggable, and setDraggingVisible does nothing.
        return false;
    }

    @Override
    public void setDraggingVisible(boolean visible)
    {
    }
}
