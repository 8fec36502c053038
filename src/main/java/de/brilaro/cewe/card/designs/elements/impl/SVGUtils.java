/*
 * Parses SVG attribute strings into the values the element classes use: rotation-only transform
 * lists, colours as packed ARGB ints, preserveAspectRatio settings, and dimensions in pixels or
 * points. Each parser throws a Design.ParseException subtype named after what failed, so callers
 * can catch the common base. translatePreserveAspectRatio then maps a parsed PreserveAspectRatio
 * onto the graphics library's scale operation and gravity flags. The transform, aspect-ratio and
 * dimension parsers accept empty input and return defaults. parseColor has no empty case and
 * throws.
 */
package de.brilaro.cewe.card.designs.elements.impl;

import com.brilaro.wdg.Color;
import com.brilaro.wdg.Gravity;
import com.brilaro.wdg.Scale;

import de.brilaro.cewe.card.designs.Design;
import de.brilaro.core.lang.Pair;
import de.brilaro.html.Unit;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SVGUtils {
    
    /**
     * A fresh instance has no alignment, meet and no defer, which is the same result an empty
     * attribute yields.
     */
    public static class PreserveAspectRatio {
        public enum MeetOrSlice {
            MEET,
            SLICE
        }
    
        public enum Alignment {
            MIN,
            MID,
            MAX
        }
    
        public boolean defer = false;
        public Alignment align_x = null;
        public Alignment align_y = null;
        
        public MeetOrSlice meet_or_slice = MeetOrSlice.MEET; // default value
    
        /**
         * The parser sets both alignments together, and only "none" leaves them null, so false
         * here means stretching.
         */
        public boolean doUniformScaling() {
            return align_x != null && align_y != null;
        }
    }

    public static class MalformedTransformException extends Design.ParseException {
        public MalformedTransformException() {
            super();
        }

        public MalformedTransformException(String detailMessage) {
            super(detailMessage);
        }

        public MalformedTransformException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public MalformedTransformException(Throwable throwable) {
            super(throwable);
        }

        public MalformedTransformException(String detailMessage, Throwable throwable, boolean enableSuppression, boolean writableStackTrace) {
            super(detailMessage, throwable, enableSuppression, writableStackTrace);
        }
    }

    public static class MalformedColorException extends Design.ParseException {
        public MalformedColorException() {
            super();
        }

        public MalformedColorException(String detailMessage) {
            super(detailMessage);
        }

        public MalformedColorException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public MalformedColorException(Throwable throwable) {
            super(throwable);
        }

        public MalformedColorException(String detailMessage, Throwable throwable, boolean enableSuppression, boolean writableStackTrace) {
            super(detailMessage, throwable, enableSuppression, writableStackTrace);
        }
    }

    public static class MalformedPreserveAspectRatioException extends Design.ParseException {
        public MalformedPreserveAspectRatioException() {
            super();
        }

        public MalformedPreserveAspectRatioException(String detailMessage) {
            super(detailMessage);
        }

        public MalformedPreserveAspectRatioException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public MalformedPreserveAspectRatioException(Throwable throwable) {
            super(throwable);
        }

        public MalformedPreserveAspectRatioException(String detailMessage, Throwable throwable, boolean enableSuppression, boolean writableStackTrace) {
            super(detailMessage, throwable, enableSuppression, writableStackTrace);
        }
    }

    public static class MalformedDimensionException extends Design.ParseException {
        public MalformedDimensionException() {
            super();
        }

        public MalformedDimensionException(String detailMessage) {
            super(detailMessage);
        }

        public MalformedDimensionException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public MalformedDimensionException(Throwable throwable) {
            super(throwable);
        }

        public MalformedDimensionException(String detailMessage, Throwable throwable, boolean enableSuppression, boolean writableStackTrace) {
            super(detailMessage, throwable, enableSuppression, writableStackTrace);
        }
    }


    /**
     * Matches one whole command such as " rotate(30,5,5) " and captures the argument text without
     * the parentheses.
     */
    private static java.util.regex.Pattern sRotationPattern
        = java.util.regex.Pattern.compile("\\p{Space}*rotate\\(([^()]+)\\)\\p{Space}*");

    private static java.util.regex.Pattern sRGBPattern
            = java.util.regex.Pattern.compile("\\p{Space}*rgb\\(([^()]+)\\)\\p{Space}*");
    private static java.util.regex.Pattern sRGBAPattern
            = java.util.regex.Pattern.compile("\\p{Space}*rgba\\(([^()]+)\\)\\p{Space}*");
    /**
     * Captures the hex digits after '#'; parseColor checks their count later.
     */
    private static java.util.regex.Pattern sHTMLPattern
            = java.util.regex.Pattern.compile("\\p{Space}*#([0-9A-Fa-f]+)\\p{Space}*");

    /**
     * Group 2 captures "defer", group 3 the alignment keyword and group 5 meet or slice. The whole
     * string must match.
     */
    private static java.util.regex.Pattern sMeetOrSlicePattern
        = java.util.regex.Pattern.compile("\\p{Space}*((defer)\\p{Space}+)?(none|xMinYMin|xMinYMid|xMinYMax|xMidYMin|xMidYMid|xMidYMax|xMaxYMin|xMaxYMid|xMaxYMax)(\\p{Space}+(meet|slice))?\\p{Space}*");


    /**
     * Accepts unsigned decimals such as "12" or "12.5" with an optional pt or px. Signs and
     * exponents do not match.
     */
    private static java.util.regex.Pattern sDimensionPattern
            = java.util.regex.Pattern.compile("\\p{Space}*([0-9]+(\\.[0-9]*)?)\\p{Space}*(pt|px)?\\p{Space}*");


    public static SVGBaseElement.SVGTransforms parseTransform(String transformValue)
            throws Design.ParseException {

        ArrayList<SVGBaseElement.SVGTransform> transforms = new ArrayList<>(16);

        // An empty attribute gives an empty composite, which reports no rotation and an angle of
        // 0.
        if (transformValue.isEmpty()) {
            return new SVGBaseElement.SVGTransforms(transforms);
        }


        try {
            // Commands are separated by semicolons only. A command that is not rotate(...) is
            // skipped without error.
            String[] commands = transformValue.split(";");

            for (String command : commands) {
                Matcher rotation = sRotationPattern.matcher(command);
                if (rotation.matches() && rotation.group(1) != null) {
                    String starstr = rotation.group(1);


                    // Arguments are split on commas only, and Float.parseFloat trims surrounding
                    // whitespace. So "rotate(30, 5, 5)" parses, while "rotate(30 5 5)" becomes one
                    // unparseable argument and ends in MalformedTransformException.
                    String[] args = starstr.split(java.util.regex.Pattern.quote(","));
                    if (args.length != 1 && args.length != 3) {
                        throw new MalformedTransformException("Malformed rotation: " + command);
                    }

                    // Unused slots stay 0, so rotate(45) gets the pivot (0, 0).
                    float[] actualArgs = new float[] { 0f, 0f, 0f };
                    for (int i = 0; i < args.length; ++i) {
                        actualArgs[i] = Float.parseFloat(args[i]);
                    }

                    SVGBaseElement.SVGTransforms.SVGRotation newRotation = new SVGBaseElement.SVGTransforms.SVGRotation();
                    newRotation.angle = actualArgs[0];
                    newRotation.x = actualArgs[1];
                    newRotation.y = actualArgs[2];
                    transforms.add(newRotation);
                }
            }

            return new SVGBaseElement.SVGTransforms(transforms);
        } catch (NumberFormatException e) {
            // A bad number in any command aborts the whole attribute, and no partial list is
            // returned.
            throw new MalformedTransformException("Cannot parse: " + transformValue);
        }
    }

    public static int parseColor(String color) throws MalformedColorException {
        // Color keywords other than lemonchiffon are not supported

        int[] components = new int[] { 0, 0, 0, 255 };

        // components holds r, g, b, a in that order. Alpha stays 255 unless the input supplies it.
        Matcher rgb = sRGBPattern.matcher(color);
        if (rgb.matches() && rgb.group(1) != null) {
            // Exactly three comma-separated parts are required, and each is trimmed before integer
            // parsing.
            String[] values = rgb.group(1).split(",");
            if (values.length != 3) {
                throw new MalformedColorException("Malformed color " + color);
            }

            try {
                for (int i = 0; i < values.length; ++i) {
                    components[i] = Integer.parseInt(values[i].trim());
                }
            } catch (NumberFormatException e) {
                throw new MalformedColorException("Malformed color " + color, e);
            }

            return Color.argb(components[3], components[0], components[1], components[2]);
        }


        Matcher rgba = sRGBAPattern.matcher(color);
        if (rgba.matches() && rgba.group(1) != null) {
            // Same as the rgb form, but the fourth integer value replaces the default alpha.
            String[] values = rgba.group(1).split(",");
            if (values.length != 4) {
                throw new MalformedColorException("Malformed color " + color);
            }

            try {
                for (int i = 0; i < values.length; ++i) {
                    components[i] = Integer.parseInt(values[i].trim());
                }
            } catch (NumberFormatException e) {
                throw new MalformedColorException("Malformed color " + color, e);
            }

            return Color.argb(components[3], components[0], components[1], components[2]);
        }


        Matcher html = sHTMLPattern.matcher(color);
        if (html.matches() && html.group(1) != null) {
            String pattern = html.group(1);

            int step;
            // With 3 or 4 digits each component uses one digit, and with 6 or 8 it uses two. A
            // fourth component fills alpha, so "#1a2" and "#11aa22" stay opaque. Any other length
            // throws.
            switch (pattern.length()) {
                case 3:
                case 4:
                    step = 1;
                    break;
                case 6:
                case 8:
                    step = 2;
                    break;
                default:
                    throw new MalformedColorException(color);
            }

            for (int i = 0; i < pattern.length(); i += step) {
                String substring = pattern.substring(i, i + step);
                int colorComponentValue = Integer.parseInt(substring, 16);

                if (step == 1) {
                    // A single digit d expands to d + (d << 4), that is d*17. For example "f"
                    // gives 15 + 240 = 255, and "#1a2" gives red 0x11, green 0xaa and blue 0x22.
                    colorComponentValue += colorComponentValue << 4;
                }

                // i/step is the component index: with step 2, i = 0, 2, 4, 6 lands on r, g, b, a.
                components[i/step] = colorComponentValue;
            }

            return Color.argb(components[3], components[0], components[1], components[2]);
        }
        
        // The keyword is checked only after the functional and hex forms have failed to match.
        if (color.trim().equals("lemonchiffon")) {
            return Color.argb(255, 255, 250, 205);
        }

        throw new MalformedColorException("Unknown color format: " + color);
    }

    public static PreserveAspectRatio parsePreserveAspectRatio(String attribute)
        throws MalformedPreserveAspectRatioException
    {
        PreserveAspectRatio ratio = new PreserveAspectRatio();
        // An empty attribute returns the defaults: meet, no defer and no alignment.
        // translatePreserveAspectRatio maps this to stretching.
        if (attribute.isEmpty()) {
            return ratio;
        }


        Matcher meetOrSlice = sMeetOrSlicePattern.matcher(attribute);
        if (!meetOrSlice.matches()) {
            throw new MalformedPreserveAspectRatioException(attribute);
        }

        final String defers = meetOrSlice.group(2);
        final String align = meetOrSlice.group(3);
        final String meet_or_slice = meetOrSlice.group(5);

        // defer is only recorded here; nothing else in these files reads it.
        ratio.defer = defers != null;

        // Without an explicit meet or slice, the default MEET stays.
        if (meet_or_slice != null) {
            ratio.meet_or_slice = meet_or_slice.equals("meet")
                    ? PreserveAspectRatio.MeetOrSlice.MEET
                    : PreserveAspectRatio.MeetOrSlice.SLICE;
        }

        // "none" leaves both alignments unset, which translates to stretching.
        if (align.equals("none")) {
            return ratio;
        }

        // i takes only the values 1 and 5, reading the three letters after 'x' and after 'Y'. For
        // "xMidYMax", substring(1,4) gives "Mid" for x and substring(5,8) gives "Max" for y.
        for (int i = 1; i <= 5; i += 4) {
            final String substring = align.substring(i, i + 3);
            PreserveAspectRatio.Alignment al;
            if (substring.equals("Min"))
                al = PreserveAspectRatio.Alignment.MIN;
            else if (substring.equals("Mid"))
                al = PreserveAspectRatio.Alignment.MID;
            else if (substring.equals("Max"))
                al = PreserveAspectRatio.Alignment.MAX;
            else throw new MalformedPreserveAspectRatioException("cannot parse alignment " + align);

            if (i == 1) ratio.align_x = al;
            else ratio.align_y = al;
        }

        return ratio;
    }

    public static Pair<Scale.ScaleOperation, EnumSet<Gravity>> translatePreserveAspectRatio(PreserveAspectRatio preserveAspectRatio) {
        Scale.ScaleOperation op;
        EnumSet<Gravity> align = EnumSet.noneOf(Gravity.class);

        // Without both alignments (the "none" case or an empty attribute) the result is stretching
        // with an empty gravity set.
        if (!preserveAspectRatio.doUniformScaling()) {
            op = Scale.ScaleOperation.SCALE_STRETCH;
            return new Pair(op, align);
        }

        // Example: "xMaxYMin slice" yields SCALE_FIT_OUTSIDE with {RIGHT, TOP}, and "xMidYMid"
        // yields SCALE_FIT_INSIDE with both centre flags.
        op = preserveAspectRatio.meet_or_slice == PreserveAspectRatio.MeetOrSlice.MEET
                ? Scale.ScaleOperation.SCALE_FIT_INSIDE
                : Scale.ScaleOperation.SCALE_FIT_OUTSIDE;

        // Both alignments are non-null past the check above, and each switch covers all three
        // values. So this path always returns exactly one horizontal and one vertical flag.
        switch (preserveAspectRatio.align_x) {
        case MIN: align.add(Gravity.LEFT); break;
        case MID: align.add(Gravity.CENTER_HORIZONTAL); break;
        case MAX: align.add(Gravity.RIGHT); break;
        }
        switch (preserveAspectRatio.align_y) {
        case MIN: align.add(Gravity.TOP); break;
        case MID: align.add(Gravity.CENTER_VERTICAL); break;
        case MAX: align.add(Gravity.BOTTOM); break;
        }

        return new Pair(op, align);
    }

	public static Pair<Float, Unit> parseDimension(String attribute) throws MalformedDimensionException {
		// An empty attribute counts as zero pixels.
		if (attribute.isEmpty()) {
			return new Pair(0f, Unit.PIXEL);
		}

		Matcher matcher = sDimensionPattern.matcher(attribute);
		if (!matcher.matches()) {
			throw new MalformedDimensionException(attribute);
		}

		// Group 1 is the full number including any fraction; group 3 is the unit, or null when
		// absent.
		String value = matcher.group(1);
		String unit = matcher.group(3);

		float f;
		try {
			f = Float.parseFloat(value);
		} catch (NumberFormatException e) {
			throw new MalformedDimensionException(attribute, e);
		}


		Unit actualUnit;

		// A missing unit counts as pixels, so "12.5" and "12.5px" both give (12.5, PIXEL) and
		// "3pt" gives (3.0, POINT). No conversion between units happens here.
		if (unit == null) {
			actualUnit = Unit.PIXEL;
		} else if (unit.equals("pt")) {
			actualUnit = Unit.POINT;
		} else if (unit.equals("px")) {
			actualUnit = Unit.PIXEL;
		} else throw new MalformedDimensionException(attribute);

		return new Pair(f, actualUnit);
	}
}
