/*
 * Checks that fitting three lines into a 90 px height picks a font whose line spacing lets all
 * three lines stack, using native graphics so that the text is measured with real font metrics.
 */
package de.brilaro.android.views;

import static org.junit.Assert.assertTrue;

import android.text.TextPaint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilTextMeasureTest {

    /** Three lines fitted into 90 px get a font small enough to stack them, not one line's fit. */
    @Test
    public void threeLinesFitIntoTheHeightTogether() {
        // Font sizes from 1 to 200, a width of up to 1000 and a height of up to 90.
        UtilTextMeasure.TextFit fit = UtilTextMeasure.fitText("Ag\nAg\nAg",
                new UtilTextMeasure.TextFitParams().setFontSize(1, 200).setWidth(0, 1000).setHeight(0, 90)
                        .setPaint(new TextPaint()));

        float lineHeight = fit.textPaint.getFontSpacing();
        // Two gaps under 90 means spacing under 45; a font fitted to a single line could reach
        // close to 90.
        assertTrue("line height " + lineHeight, 2 * lineHeight < 90);
    }
}
