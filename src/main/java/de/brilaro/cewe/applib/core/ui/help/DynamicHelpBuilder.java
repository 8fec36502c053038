package de.brilaro.cewe.applib.core.ui.help;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;

import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IPaint;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.wdg.android.AndroidCanvas;
import de.brilaro.wdg.android.AndroidPaint;

import java.util.ArrayList;
import java.util.List;

/**
 * The DynamicHelpBuilder is used to fill the content of the help overlay in a
 * way that is useful in dynamic context where the dimension and/or position of
 * the content cannot be known in advance. This builder allows to specify the
 * position of the highlight content later on using other Builder methods.
 * <p>
 * The DynamicHelpBuilder is instantiated with a valid context (typically of an
 * activity). It allows adding pages to the help overlay in different ways, but
 * the page does not become visible until the Builder object is used to it's
 * build directive.
 * <p>
 * Pages can be large, small, overlapping or otherwise ordinary/extraordinary
 * compared to the size of the window they are currently presented in. It is
 * never guaranteed that a highlight position is fully visible.
 *
 * @see DynamicHelpView
 */
public class DynamicHelpBuilder {

    /**
     * Gravity of drawable in DynamicHelpPageDefinition
     */
    public enum HelpDrawableGravity {
        CENTER, RIGHT
    }

    private Context mContext;

    private ArrayList<DynamicHelpPageDefinition> mPages;
    private boolean mDrawArrow = true;
    boolean mShowInfoView = true;
    /**
     * Default group size of one page per step.
     */
    int mShownPagesCount = 1;
    List<View> mExtraViews = new ArrayList<View>();

    @SuppressWarnings("unused")
    private DynamicHelpBuilder() {
    }

    /**
     * @param context A valid context to perform the resource lookups. Must not
     *                be null.
     */
    public DynamicHelpBuilder(Context context) {
        mContext = context;
        mPages = new ArrayList<DynamicHelpPageDefinition>();
    }

    /**
     * Adds a page to the help view. The highlight boundary is defined by a
     * rectangle, which will be filled with a transparent rectangle in order to
     * display underlying views and a shadow object. One use case is to draw
     * attention to some view that is specified using it's boundaries in
     * relation to the views parent.
     *
     * @param titleResId        A resource id that points to a valid string resource. This
     *                          string resource will be printed in the information view on the
     *                          respective page.
     * @param highlightPosition A RectF object instance that specifies the highlight
     *                          position and boundaries. Note that the helpview will
     *                          substract any spacings or paddings and use the view
     *                          dimensions only.
     * @return The builder object itself to allow build directive nesting.
     */
    public DynamicHelpBuilder addPageAsRect(int titleResId,
                                            final RectF highlightPosition) {
        // The shadow drawable is loaded once, when the page is created, not on every draw.
        mPages.add(new DynamicHelpPageDefinition(titleResId) {

            NinePatchDrawable bg = (NinePatchDrawable) mContext
                    .getResources().getDrawable(
                            R.drawable.uis_editor_help_highlight_shadow);

            @Override
            public RectF getHighlightBoundaries() {
                // Sorts the edges in place, so the caller's RectF is changed and later reads see
                // the normalised values.
                if (highlightPosition.top > highlightPosition.bottom) {
                    float tmp = highlightPosition.bottom;
                    highlightPosition.bottom = highlightPosition.top;
                    highlightPosition.top = tmp;
                }
                if (highlightPosition.left > highlightPosition.right) {
                    float tmp = highlightPosition.right;
                    highlightPosition.right = highlightPosition.left;
                    highlightPosition.left = tmp;
                }

                return highlightPosition;
            }

            @Override
            public void drawHighlight(Canvas c, Paint p) {

                if (bg != null) {
                    // The shadow is drawn 10 dip larger than the highlight on each side so it
                    // shows around the cut-out.
                    bg.setBounds(
                            (int) getHighlightBoundaries().left
                                    - UIProperties.dipToPix(10),
                            (int) getHighlightBoundaries().top
                                    - UIProperties.dipToPix(10),
                            (int) getHighlightBoundaries().right
                                    + UIProperties.dipToPix(10),
                            (int) getHighlightBoundaries().bottom
                                    + UIProperties.dipToPix(10));
                    bg.draw(c);
                }

                // The paint is left with a CLEAR transfer mode after this call; callers that reuse
                // it inherit that mode.
                c.drawRect(getHighlightBoundaries(), p);
                p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

                // Clears an inset 2 dip smaller on each side, leaving a 2 dip frame from the first
                // rectangle.
                RectF newBoundaries = new RectF(getHighlightBoundaries());
                newBoundaries.left += UIProperties.dipToPix(2);
                newBoundaries.right -= UIProperties.dipToPix(2);
                newBoundaries.top += UIProperties.dipToPix(2);
                newBoundaries.bottom -= UIProperties.dipToPix(2);
                c.drawRect(newBoundaries, p);

            }

        });
        return this;
    }

    /**
     * Adds a page to the help view. The highlight boundary is defined by a
     * rectangle, The drawable specified by the id will be centered on the
     * center of the highlight boundaries. The width and height of the
     * highlight area must not be lower than the specified width and height
     * of the drawable
     *
     * @param titleResId        A resource id that points to a valid string resource. This
     *                          string resource will be printed in the information view on the
     *                          respective page.
     * @param drawableResId     Reference to the resource id of the drawable.
     * @param width             Width of the drawable.
     * @param height            Height of the drawable
     * @param highlightPosition A RectF object instance that specifies the highlight
     *                          position and boundaries. Note that the helpview will
     *                          substract any spacings or paddings and use the view
     *                          dimensions only.
     * @return The builder object itself to allow build directive nesting.
     */
    public DynamicHelpBuilder addPageAsBitmapInRect(int titleResId,
                                                    int drawableResId, final RectF highlightPosition, int width, int height) {
        return addPageAsBitmapInRect(titleResId, drawableResId, highlightPosition, width, height, true, HelpDrawableGravity.CENTER);
    }

    /**
     * Adds a page to the help view. The highlight boundary is defined by a
     * rectangle, The drawable specified by the id will be centered on the
     * center of the highlight boundaries. The width and height of the
     * highlight area must not be lower than the specified width and height
     * of the drawable
     *
     * @param titleResId                 A resource id that points to a valid string resource. This
     *                                   string resource will be printed in the information view on the
     *                                   respective page.
     * @param drawableResId              Reference to the resource id of the drawable.
     * @param width                      Width of the drawable.
     * @param height                     Height of the drawable
     * @param highlightPosition          A RectF object instance that specifies the highlight
     *                                   position and boundaries. Note that the helpview will
     *                                   substract any spacings or paddings and use the view
     *                                   dimensions only.
     * @param shrinkTextIfNotFitting     Shrinks the font size of the text until it fits into
     *                                   the boundaries.
     * @param dynamicHelpDrawableGravity The HelpDrawableGravity defines the
     *                                   position of the drawable
     * @return The builder object itself to allow build directive nesting.
     */
    public DynamicHelpBuilder addPageAsBitmapInRect(int titleResId,
                                                    int drawableResId, final RectF highlightPosition, int width, int height, final boolean shrinkTextIfNotFitting, final HelpDrawableGravity dynamicHelpDrawableGravity) {
        mPages.add(new DynamicHelpPageDefinition(titleResId) {

            // Drawable and title text are resolved once, at page creation.
            Drawable drawable = mContext.getResources().getDrawable(
                    drawableResId);
            String mText = mContext.getResources().getString(titleResId);

            @Override
            public RectF getHighlightBoundaries() {
                if (highlightPosition.top > highlightPosition.bottom) {

                    float tmp = highlightPosition.bottom;
                    highlightPosition.bottom = highlightPosition.top;
                    highlightPosition.top = tmp;
                }
                if (highlightPosition.left > highlightPosition.right) {
                    float tmp = highlightPosition.right;
                    highlightPosition.right = highlightPosition.left;
                    highlightPosition.left = tmp;
                }
                return highlightPosition;
            }

            @Override
            public void drawHighlight(Canvas c, Paint p) {

                if (drawable != null) {


                    if (dynamicHelpDrawableGravity == HelpDrawableGravity.CENTER) {
                        // Centers a width x height box on the highlight center; integer halving
                        // drops an odd pixel, e.g. width 9 spans 4 to each side, 8 in total.
                        drawable.setBounds(
                                (int) (getHighlightBoundaries().left + getHighlightBoundaries().width() / 2.0F - width / 2),
                                (int) (getHighlightBoundaries().top + getHighlightBoundaries().height() / 2.0F - height / 2),
                                (int) (getHighlightBoundaries().left + getHighlightBoundaries().width() / 2.0F + width / 2),
                                (int) (getHighlightBoundaries().top + getHighlightBoundaries().height() / 2.0F + height / 2));
                    } else if (dynamicHelpDrawableGravity == HelpDrawableGravity.RIGHT) {
                        // Right aligned to the highlight's right edge, vertically centered.
                        drawable.setBounds(
                                (int) (getHighlightBoundaries().left + getHighlightBoundaries().width() - width),
                                (int) (getHighlightBoundaries().top + getHighlightBoundaries().height() / 2.0F - height / 2),
                                (int) (getHighlightBoundaries().left + getHighlightBoundaries().width()),
                                (int) (getHighlightBoundaries().top + getHighlightBoundaries().height() / 2.0F + height / 2));
                    } else {
                        // Any gravity other than CENTER or RIGHT, including null, fails at draw
                        // time, not when the page is added.
                        throw new NotYetImplementedException("Gravity not supported");
                    }
                    drawable.setAlpha(p.getAlpha());
                    drawable.draw(c);
                }

                if (mText != null) {

                    int textBoundaryLeft = (int) getHighlightBoundaries().left;
                    int textBoundaryRight = (int) getHighlightBoundaries().right;
                    // Text sits between the drawable's bottom and the highlight's bottom; a null
                    // drawable fails here since this line is not guarded.
                    int textBoundaryTop = drawable.getBounds().bottom;
                    int textBoundaryBottom = (int) getHighlightBoundaries().bottom;

                    int textBoundaryWidth = textBoundaryRight - textBoundaryLeft;
                    int textBoundaryHeight = textBoundaryBottom - textBoundaryTop;


                    AndroidPaint textpaint = new AndroidPaint();
                    textpaint.setAntiAlias(true);
                    textpaint.setDither(true);
                    textpaint.setFilterBitmap(true);
                    String[] permutedWords = mText.split(" ");

                    // Three words per line, so 7 words give ceil(7 / 3.0) = 3 lines.
                    String[] lines = new String[(int) Math.ceil(permutedWords.length / 3.)];

                    textpaint.setColor(Color.WHITE);
                    textpaint.setAlpha(p.getAlpha());

                    // Algorithmus für das Wrapping:
                    // immer 3 Wörter hintereinander schreiben, wenn 4. dann nächste zeile
                    int count = 0;
                    // A fourth word starts the next line; line never exceeds the array because the
                    // size is rounded up.
                    int line = 0;
                    for (String word : permutedWords) {
                        if (count >= 3) {
                            line++;
                            count = 0;
                        }

                        if (lines[line] == null) {
                            lines[line] = word;
                        } else {
                            lines[line] = lines[line] + " " + word;
                        }
                        count++;
                    }


                    float textSize = UIProperties.dipToPix(14);
                    ICanvas iCanvas = new AndroidCanvas(c);


                    drawTextIntoBoundaries(iCanvas, textBoundaryLeft, textBoundaryTop, textBoundaryWidth, textBoundaryHeight, textpaint, lines, textSize, shrinkTextIfNotFitting);


                }

            }

        });
        return this;
    }

    /**
     * Convenience overload that always shrinks text which is too wide.
     */
    public static void drawTextIntoBoundaries(ICanvas canvas, int cur_x, int cur_y, int textboundaryW, int textboundaryH, IPaint textpaint, String[] text, float textSize) {
        drawTextIntoBoundaries(canvas, cur_x, cur_y, textboundaryW, textboundaryH, textpaint, text, textSize, true);
    }

    /**
     * Text is centered horizontally in the box; a single line is centered vertically by its text
     * size, with an empty array nothing is drawn.
     */
    public static void drawTextIntoBoundaries(ICanvas canvas, int cur_x, int cur_y, int textboundaryW, int textboundaryH, IPaint textpaint, String[] text, float textSize, boolean shrinkTextIfNotFitting) {

        setTextSize(text, textboundaryW, textpaint, textSize, shrinkTextIfNotFitting);

        if (text.length == 1) {
            int x = (int) (cur_x + textboundaryW / 2 - textpaint.measureText(text[0]) / 2.0F);
            int y = (int) (cur_y + textboundaryH / 2 + textpaint.getTextSize() / 2.0F);

            canvas.drawText(text[0], x, y, textpaint);
        } else if (text.length > 1) {

            // Lines are spaced offset * 2 apart, starting so the block is roughly centered around
            // the box middle.
            int offset = getOffset(textboundaryH, text, textpaint);

            int y = (int) (cur_y + textboundaryH / 2 - (text.length - 1) * offset + textpaint.getTextSize() / 2.0F);
            for (String aText : text) {
                canvas.drawText(aText, (int) (textboundaryW / 2 + cur_x - textpaint.measureText(aText) / 2.0F), y, textpaint);
                y += offset * 2;
            }
        }
    }

    /**
     * Only width is checked, not height. Each line that is still too wide lowers the size by 1
     * dip, so the final size fits the widest line.
     */
    private static void setTextSize(String[] text, int textboundaryW, IPaint textpaint, float textSize, boolean shrinkTextIfNotFitting) {
        // set textSize
        textpaint.setTextSize(textSize);

        // wenn die größe des textes die der textboundary überschreitet, so wird
        // die textgröße verkleinert bis der text passt
        if (shrinkTextIfNotFitting) {
            for (String aText : text) {
                // If a line does not fit even at very small or negative sizes, this loop does not
                // end; callers must supply a reasonable width.
                while ((textboundaryW - textpaint.measureText(aText)) < 0) {
                    textSize = textSize - UIProperties.dipToPix(1);
                    textpaint.setTextSize(textSize);
                }
            }
        }
    }

    /**
     * Berechnet den Offset zwischen den Linien
     */
    private static int getOffset(int textboundaryH, String[] text, IPaint textpaint) {
        // Starts at 11 dip and drops by 1 dip per pass, so the first tried offset is 10 dip.
        int offset = UIProperties.dipToPix(11);
        int y;
        do {
            offset -= UIProperties.dipToPix(1);
            // Computes the y after the last line as drawn in drawTextIntoBoundaries, relative to
            // the box top, and repeats while it is below the box bottom.
            y = (int) (textboundaryH / 2
                    - (text.length - 1) * offset + textpaint.getTextSize() / 2.0F);

            for (String ignored : text) {
                y += offset * 2;
            }

        } while (y > textboundaryH);
        return offset;
    }

    /**
     * Adds a page to the help view. The highlight boundaries are specified
     * using another view. This is useful if you want to draw attention to a
     * view that is contained in a parent view (e.g. a h/v based layout). The
     * boundaries will be recalculated at the point in time when this page is
     * getting active. You don't have to care about view/list/pager scrolling
     * or stuff.
     *
     * @param titleResId     A resource id that points to a valid string resource. This
     *                       string resource will be printed in the information view on the
     *                       respective page.
     * @param viewToBeShowed A reference to the view that is to be highlighted. If
     *                       null, an empty rectangle is used.
     * @return The builder object itself to allow build directive nesting.
     */
    public DynamicHelpBuilder addPageWithViewBoundariesAsRect(int titleResId,
                                                              final View viewToBeShowed) {

        // A null view falls back to an empty rectangle page so the page count stays consistent.
        if (viewToBeShowed != null) {
            mPages.add(new DynamicHelpPageDefinition(titleResId) {

                @Override
                public RectF getHighlightBoundaries() {
                    // Boundaries are taken in screen coordinates, recalculated on every call so
                    // scrolling or layout changes are followed.
                    int[] leftTopOffset = new int[2];
                    viewToBeShowed.getLocationOnScreen(leftTopOffset);
                    int left = leftTopOffset[0];
                    int top = leftTopOffset[1];
                    int right = left + viewToBeShowed.getWidth();
                    int bottom = top + viewToBeShowed.getHeight();
                    return new RectF(left, top, right, bottom);
                }

                @Override
                public void drawHighlight(Canvas c, Paint p) {
                    RectF highlightBoundaries = getHighlightBoundaries();
                    c.drawRect(highlightBoundaries, p);
                    // Same frame technique as addPageAsRect: a 2 dip border remains after clearing
                    // the inset, and the paint keeps CLEAR mode afterwards.
                    p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

                    RectF newBoundaries = new RectF(highlightBoundaries);
                    newBoundaries.left += UIProperties.dipToPix(2);
                    newBoundaries.right -= UIProperties.dipToPix(2);
                    newBoundaries.top += UIProperties.dipToPix(2);
                    newBoundaries.bottom -= UIProperties.dipToPix(2);
                    c.drawRect(newBoundaries, p);
                }
            });
            return this;
        } else {
            // if no view given, we use empty rect
            return addPageAsRect(titleResId, new RectF());
        }

    }

    /**
     * Sets whether to draw the arrow that is pointing to the view.
     *
     * @param drawArrow true, if you want to have the arrow pointing to the view.
     * @return this instance to allow build directive nesting
     */
    public DynamicHelpBuilder setDrawArrow(boolean drawArrow) {
        mDrawArrow = drawArrow;
        return this;
    }

    /**
     * Sets whether to draw the information view in the help view or not.
     *
     * @param showInfoView Whether the help view will display the information view or
     *                     not.
     * @return this instance to allow build directive nesting
     */
    public DynamicHelpBuilder setShowInfoView(boolean showInfoView) {
        mShowInfoView = showInfoView;
        return this;
    }

    /**
     * Sets the number of pages to be viewed/processed at a time.
     *
     * @param pagesCount How many pages are shown at a time.
     * @return this instance to allow build directive nesting
     */
    public DynamicHelpBuilder setShownPagesCount(int pagesCount) {
        // Not validated; zero or negative values break paging in DynamicHelp.
        mShownPagesCount = pagesCount;
        return this;
    }

    /**
     * Adds an extra view that will be passed to the DynamicHelpView.
     *
     * @param v Reference to an existing view, not null.
     * @return this instance to allow build directive nesting
     */
    public DynamicHelpBuilder addExtraView(View v) {
        mExtraViews.add(v);
        return this;
    }

    /**
     * Builds the DynamicHelpView from the requested parameters. The returned
     * IDynamicHelp interface is not a view, but you can retrieve the actual
     * view using getView().
     *
     * @return A IDynamicHelp reference to the freshly created DynamicHelpView.
     */
    public IDynamicHelp build() {
        // DynamicHelp reads the first page immediately, so an empty list is rejected here.
        if (mPages.size() == 0) {
            throw new IllegalStateException("There is no content to build!");
        }

        // The builder's page and extra view lists are handed over without copying; further add
        // calls on this builder affect the built help.
        return new DynamicHelp(
                mContext,
                mPages,
                mDrawArrow,
                mShowInfoView,
                mExtraViews,
                mShownPagesCount
        );
    }

    /**
     * Returns true, if there is some content currently.
     *
     * @return True if there is content.
     */
    public boolean hasContent() {
        return mPages.size() > 0;
    }

}
