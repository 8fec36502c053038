package com.brilaro.wdg;

import com.brilaro.wdg.skia.Typeface;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

public abstract class FontManager {

    private ArrayList<FontFamily> mFamilies = new ArrayList<>();
    /**
     * Starts as an empty view and is replaced on each new family, so readers without the lock see
     * a complete list.
     */
    private List<FontFamily> mUnmodifableFamilies = Collections.unmodifiableList(new ArrayList<FontFamily>(0));

    /**
     * Returns a list of all imported {@link FontFamily} instances. The order is undefined.
     *
     * @return List of font families. May be empty but never null.
     */
    public List<FontFamily> getFontFamilies() {
        return mUnmodifableFamilies;
    }

    public synchronized FontFamily getFontFamily(String name) {
        // Matching ignores case using Locale.US, so the result does not depend on the device
        // locale.
        name = name.toLowerCase(Locale.US);
        ArrayList<FontFamily> f = mFamilies;

        int s = f.size();
        for (int i = 0; i < s; i++) {
            if (f.get(i).getLowerCaseFamilyName().equals(name)) {
                return f.get(i);
            }
        }
        // Returns null when no family has this name.
        return null;
    }

    /**
     * Add a new typeface imported by the rasterize specific way.
     *
     * @param contextualTypeface An arbitrary object given by the rasterizer
     * @param skiaTypeface       The canonical {@link Typeface}.
     * @return The wrapped typeface. Never <code>null</code>.
     */
    protected synchronized ITypeface addTypeface(Object contextualTypeface, Typeface skiaTypeface) {
        // Families are keyed by the family name of the Skia typeface, not by the name given at
        // import.
        FontFamily family = getFontFamily(skiaTypeface.getFamilyName());
        if (family == null) {
            family = new FontFamily(skiaTypeface.getFamilyName());
            // Copy-on-write so that lists already returned by getFontFamilies stay unchanged.
            ArrayList<FontFamily> f = new ArrayList<>(mFamilies);
            f.add(family);
            mFamilies = f;
            mUnmodifableFamilies = Collections.unmodifiableList(f); //new view over the new list
        }
        // Runs while this manager's lock is held, and the family then takes its own lock, so the
        // locks are always taken in that order.
        return family.addTypeface(contextualTypeface, skiaTypeface);
    }

    /**
     * Import the stream and add it to the current list of fonts.
     * If a font family has been set, it is always attached as part of each implementation.
     * <p>
     * Note that the stream is shared and read (at least) two times. One time in native code
     * and one time via streaming to retrieve the style information of the font.
     *
     * @param stream The stream for an underlying .ttf or .otf font. Cannot be null.
     * @return The imported font with the default style and weight.
     */
    public ITypeface importTypeface(InputStream stream) {
        return importTypeface(stream, null);
    }

    /**
     * Import the stream, override its default font family name and add it to the current list of fonts.
     * If a font family has been set, it is always attached as part of each implementation.
     * <p>
     * Note that the stream is shared and read (at least) two times. One time in native code
     * and one time via streaming to retrieve the style information of the font.
     *
     * @param stream     The stream for an underlying .ttf or .otf font. Cannot be null.
     * @param familyName The default font family name. Cannot be <code>null</code>.
     * @return The imported font with the default style and weight.
     */
    public ITypeface importTypeface(InputStream stream, String familyName) {
        return importTypeface(stream, familyName, null);
    }

    /**
     * Import the given file and add it to the current list of fonts.
     * If a font family has been set, it is always attached as part of each implementation.
     * <p>
     * Note that the stream is shared and read (at least) two times. One time in native code
     * and one time via streaming to retrieve the style information of the font.
     *
     * @param file The file for an underlying .ttf or .otf font. Cannot be null.
     * @return The imported font with the default style and weight.
     */
    public ITypeface importTypeface(File file) {
        return importTypeface(file, null);
    }

    /**
     * Import the given file, override its default font family name and add it to the current list of fonts.
     * If a font family has been set, it is always attached as part of each implementation.
     * <p>
     * Note that the stream is shared and read (at least) two times. One time in native code
     * and one time via streaming to retrieve the style information of the font.
     *
     * @param file       The file for an underlying .ttf or .otf font. Cannot be null.
     * @param familyName The default font family name. Cannot be <code>null</code>.
     * @return The imported font with the default style and weight.
     */
    public ITypeface importTypeface(File file, String familyName) {
        return importTypeface(file, familyName, null);
    }


    /**
     * Import the given file, override its default font family name and style to set the font
     * fallback if necessary, and add it to the current list of fonts.
     * If a font family has been set, it is always attached as part of each implementation.
     * I/O failures, also on closing the file, are reported as {@link DecodingException}.
     *
     * @param file         The file for an underlying .ttf or .otf font. Cannot be null.
     * @param fallbackName The default font family name.
     * @param fallbackSlant The default font style. May be <code>null</code>.
     * @return The imported font with the default style and weight.
     */
    public ITypeface importTypeface(File file, @Nullable String fallbackName, @Nullable FontStyle fallbackSlant) throws DecodingException {
        try {
            // If opening the file fails, nothing needs closing and the IOException becomes a
            // DecodingException.
            FileInputStream stream = new FileInputStream(file);
            try {
                return importTypeface(stream, fallbackName, fallbackSlant);
            } finally {
                // The stream is closed even when the import throws. An IOException from close also
                // becomes a DecodingException.
                stream.close();
            }
        } catch (IOException e) {
            throw new DecodingException(e);
        }
    }

    /**
     * Import the stream, override its default font family name and style to set the font
     * fallback if necessary, and add it to the current list of fonts.
     * If a font family has been set, it is always attached as part of each implementation.
     *
     * @param stream       The stream for an underlying .ttf or .otf font. Cannot be null.
     * @param fallbackName The default font family name.
     * @param fallbackSlant The default font style. May be <code>null</code>.
     * @return The imported font with the default style and weight.
     */
    public abstract ITypeface importTypeface(InputStream stream, String fallbackName, @Nullable FontStyle fallbackSlant) throws DecodingException;

    public static class HiddenAPITypeface extends Typeface {

        protected HiddenAPITypeface(long pointer, String familyName, FontStyle style) {
            super(pointer, familyName, style);
        }

        /**
         * A public static bridge that exposes Typeface.createFromStream to code outside its
         * package.
         */
        public static Typeface createFromStream(InputStream stream, String fallbackName, FontStyle fallbackSlant, boolean isStatic) {
            return Typeface.createFromStream(stream, fallbackName, fallbackSlant, isStatic);
        }
    }


}
