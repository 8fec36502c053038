/*
 * Searches for the largest text size at which multi-line text fits a box with optional minimum and
 * maximum width and height, within an optional font size range. fitText normalises the
 * TextFitParams values. It then repeatedly sets a size on one TextPaint, measures the stacked
 * lines and bisects the font range: the upper bound drops on an overrun, and the lower bound rises
 * while the text fits or is below a minimum. The result is a TextFit with the paint and text,
 * lines ellipsized at the minimum size when the width cannot be met, or null when the limits
 * cannot be met.
 */
package de.brilaro.android.views;

import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

public class UtilTextMeasure {

    /**
     * Determines the ideal (i.e. maximum) text size such that the text completely fits into a rectangle
     * limited by the given width and height.
     *
     * @param text           The expected text to display
     * @param textFitParams  {@link TextFitParams} containing the parameters for measurement
     * @return The fitted text and paint properties. Note that the given textFitParams may be
     * insufficient for a decent representation. In that case null is returned.
     */
    static public TextFit fitText(@NotNull String text, @NotNull TextFitParams textFitParams) {
        // Each line is measured on its own, placed one font spacing below the line before it, and
        // the union of the per-line bounds is used, so the width is that of the widest line and
        // the height spans from the top of the first line to the bottom of the last.
        String[] lines = text.split("\n");
        // Without a paint a fresh TextPaint is used; otherwise the caller's paint is the object
        // resized in the loop and returned in the result, so this call changes its text size.
        TextPaint temTextPaint = textFitParams.paint;
        if (temTextPaint == null) {
            temTextPaint = new TextPaint();
        }
        final TextPaint textPaint = temTextPaint;
        final float fitMinFontSize, fitMaxFontSize, fitMinWidth, fitMaxWidth, fitMinHeight, fitMaxHeight;
        // Values at or below zero mean unspecified: the font range defaults to 1 to 999, missing
        // maxima become Float.MAX_VALUE and negative minima become 0.
        fitMinFontSize = textFitParams.minFontSize <= 0 ? 1 : textFitParams.minFontSize;
        fitMaxFontSize = textFitParams.maxFontSize <= 0 ? 999 : textFitParams.maxFontSize;
        fitMinWidth = textFitParams.minWidth < 0 ? 0 : textFitParams.minWidth;
        fitMaxWidth = textFitParams.maxWidth <= 0 ? Float.MAX_VALUE : textFitParams.maxWidth;
        fitMinHeight = textFitParams.minHeight < 0 ? 0 : textFitParams.minHeight;
        fitMaxHeight = textFitParams.maxHeight <= 0 ? Float.MAX_VALUE : textFitParams.maxHeight;
        // Empty text returns at once, before any size is set on the paint.
        if (text.length() == 0) {
            return new TextFit(textPaint, text);
        }
        float fontSize;
        float minFontSize = fitMinFontSize;
        float maxFontSize = fitMaxFontSize;
        Rect bounds = new Rect(), lineBounds = new Rect();
        float diffWidth = 0;
        float diffHeight = 0;
        // Without a default size the search starts mid-range, e.g. 500 for the defaults 1 and 999.
        fontSize = textFitParams.defFontSize;
        if (fontSize <= 0)
            fontSize = (maxFontSize + minFontSize) / 2; // start value
        // lastFontSize keeps the previous attempt so growth can stop once steps get small;
        // startValueTested marks that the final try at a range bound has been made.
        float lastFontSize = -Float.MAX_VALUE;
        boolean startValueTested = false;
        while (true) {
            textPaint.setTextSize(fontSize);
            // The bounds start inverted so that the first line's bounds always replace them; the
            // height is the union over all stacked lines.
            bounds.set(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
            int lineOffset = 0;
            for (String sub : lines) {
                textPaint.getTextBounds(sub, 0, sub.length(), lineBounds);
                lineBounds.offset(0, lineOffset);
                lineOffset += Math.round(textPaint.getFontSpacing());
                if (lineBounds.left < bounds.left)
                    bounds.left = lineBounds.left;
                if (lineBounds.top < bounds.top)
                    bounds.top = lineBounds.top;
                if (lineBounds.right > bounds.right)
                    bounds.right = lineBounds.right;
                if (lineBounds.bottom > bounds.bottom)
                    bounds.bottom = lineBounds.bottom;
            }
            // Width is compared using the right edge of the union, measured from the drawing
            // origin, so a glyph's left offset also counts toward it.
            boolean smallerThanMinWidth = bounds.right < fitMinWidth;
            boolean widthOverrun = (diffWidth = fitMaxWidth - bounds.right) < 0;
            boolean smallerThanMinHeight = bounds.height() < fitMinHeight;
            boolean heightOverrun = (diffHeight = fitMaxHeight - bounds.height()) < 0;

            // These two can only hold while the size is still the default start size and that size
            // lies outside the normalised range.
            boolean largerThanMaxFont = fontSize > fitMaxFontSize;
            boolean smallerThanMinFont = fontSize < fitMinFontSize;

            // +1: font may grow, -1: font has to shrink
            int diff = -1;
            boolean truncateToFit;
            if (smallerThanMinFont) {
                if (heightOverrun) {
                    return null;
                }
                truncateToFit = widthOverrun;
                diff = +1;
            } else if (largerThanMaxFont) {
                if (smallerThanMinHeight || smallerThanMinWidth) {
                    return null;
                }
                truncateToFit = false;
            } else if (smallerThanMinWidth) {
                if (heightOverrun) {
                    return null;
                }
                truncateToFit = false;
                diff = +1;
            } else if (smallerThanMinHeight) {
                truncateToFit = widthOverrun;
                diff = +1;
            } else if (!widthOverrun && !heightOverrun) {
                // the text fits; keep growing only while there is room and the size still changes noticeably
                boolean mayGrow = diffWidth > 0 && diffHeight >= 0
                        && Math.abs(lastFontSize - fontSize) > 2
                        && Math.abs(fontSize - fitMaxFontSize) > 1
                        && Math.abs(fontSize - fitMinFontSize) > 1
                        && !startValueTested;
                // Growth stops when either side has no room, the last step changed the size by 2
                // or less, the size is within 1 of a range end, or a bound was already tried; the
                // text is then returned at the current size.
                if (!mayGrow) {
                    if (diffWidth < 0 || diffHeight < 0) {
                        if (lastFontSize < fontSize) {
                            textPaint.setTextSize(lastFontSize);
                        } else {
                            textPaint.setTextSize(fontSize - 1);
                        }
                    }
                    // Lines are rejoined with newlines, but a newline is added only once the
                    // result is non-empty, so leading empty lines are dropped, e.g. lines "" and
                    // "a" give "a".
                    String result = "";
                    for (int i = 0; i < lines.length; ++i) {
                        if (!result.isEmpty()) {
                            result += "\n";
                        }
                        result += lines[i];
                    }
                    return new TextFit(textPaint, result);
                }
                truncateToFit = false;
                diff = +1;
            } else {
                // Remaining case: the text overruns width or height at a size inside the range, so
                // diff stays -1 and the font shrinks.
                truncateToFit = false;
            }
            // Once the last bound has been tried, any width overrun ends the search in truncation
            // rather than another size.
            if (startValueTested && widthOverrun) {
                truncateToFit = true;
            }

            // Truncation uses the minimum font size and ellipsizes each line separately to the
            // maximum width; with truncateAt null nothing is cut and null is returned.
            if (truncateToFit) {
                if (textFitParams.truncateAt == null) {
                    return null;
                }
                textPaint.setTextSize(fitMinFontSize);
                String result = "";
                for (int i = 0; i < lines.length; ++i) {
                    if (!result.isEmpty()) {
                        result += "\n";
                    }
                    result += TextUtils.ellipsize(lines[i], textPaint, fitMaxWidth,
                            textFitParams.truncateAt).toString();
                }
                return new TextFit(textPaint, result);
            }

            // bisection step
            if (diff > 0) {
                // A fitting or too small size becomes the lower bound and an overrunning size the
                // upper bound, e.g. an overrun at 500 with range 1 to 999 sets the upper bound to
                // 500 and the next try to 250.5.
                minFontSize = fontSize;
            } else if (diff < 0) {
                maxFontSize = fontSize;
            }

            float midFont = (maxFontSize + minFontSize) / 2;
            // A midpoint within 0.1 of the current size means the range has converged; one last
            // try goes to the upper bound when growing or the lower bound when shrinking, and a
            // second convergence returns null.
            if (Math.abs(fontSize - midFont) < 0.1f) {
                if (diff == 0 || startValueTested) {
                    return null;
                }
                if (diff > 0) {
                    midFont = maxFontSize;
                    startValueTested = true;
                }

                // continue skips the midpoint assignment below so the lower bound itself is
                // measured next.
                if (diff < 0) {
                    lastFontSize = fontSize;
                    fontSize = minFontSize;
                    startValueTested = true;
                    continue;
                }
            }
            lastFontSize = fontSize;
            fontSize = midFont;
        }
    }

    /**
     * Holder of fitText inputs; each setter stores its values and returns this for chaining, and
     * the -1 defaults count as unspecified.
     */
    static public class TextFitParams {
        /**
         * Marker annotation without members that tags setter parameters whose values at or below
         * zero fitText treats as unspecified.
         */
        @interface LEZeroMeansUnspec {
        }
        public float minFontSize = -1, maxFontSize = -1, defFontSize = -1;
        public float minWidth = -1, maxWidth = -1;
        public float minHeight = -1, maxHeight = -1;
        public TextPaint paint = null;
        /**
         * Defaults to ellipsizing in the middle; null makes fitText return null instead of
         * truncating.
         */
        public TextUtils.TruncateAt truncateAt = TextUtils.TruncateAt.MIDDLE;

        public TextFitParams setDefaultFontSize(@LEZeroMeansUnspec float defFontSize) {
            this.defFontSize = defFontSize;
            return this;
        }

        public TextFitParams setFontSize(@LEZeroMeansUnspec float minFontSize,
                                         @LEZeroMeansUnspec float maxFontSize) {
            this.minFontSize = minFontSize;
            this.maxFontSize = maxFontSize;
            return this;
        }

        public TextFitParams setWidth(@LEZeroMeansUnspec float minWidth, @LEZeroMeansUnspec float maxWidth) {
            this.minWidth = minWidth;
            this.maxWidth = maxWidth;
            return this;
        }

        public TextFitParams setHeight(@LEZeroMeansUnspec float minHeight, @LEZeroMeansUnspec float maxHeight) {
            this.minHeight = minHeight;
            this.maxHeight = maxHeight;
            return this;
        }

        public TextFitParams setPaint(@Nullable TextPaint paint) {
            this.paint = paint;
            return this;
        }

        public TextFitParams setTruncateAt(@Nullable TextUtils.TruncateAt truncateAt) {
            this.truncateAt = truncateAt;
            return this;
        }

        @Override
        public int hashCode() {
            // Mixes the fields by shifting the running value left 7 bits and XOR-ing in each
            // float's bits; the paint contributes only whether it is null, and truncateAt its
            // ordinal.
            int result = Float.floatToIntBits(minWidth) ^ 0x77ff7680 ^ 0xbeeffeed;
            result ^= (result << 7) ^ Float.floatToIntBits(maxWidth);
            result ^= (result << 7) ^ Float.floatToIntBits(minHeight);
            result ^= (result << 7) ^ Float.floatToIntBits(maxHeight);
            result ^= (result << 7) ^ Float.floatToIntBits(minFontSize);
            result ^= (result << 7) ^ Float.floatToIntBits(maxFontSize);
            result ^= (result << 7) ^ (paint != null ? 191 : 919);
            result ^= (result << 7) ^ (truncateAt != null ? truncateAt.ordinal() : 9191);
            return result;
        }
    }

    /**
     * Result of fitText: the paint carrying the chosen text size and the text to draw, possibly
     * with ellipsized lines.
     */
    static public class TextFit {
        public CharSequence text;
        public TextPaint textPaint;

        public TextFit(TextPaint textPaint, CharSequence text) {
            this.text = text;
            this.textPaint = textPaint;
        }
    }
}
