package com.brilaro.wdg;

import com.brilaro.wdg.skia.Typeface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

public class FontFamily {

    private final String mFamilyName;
    private final String mLowerCaseName;
    private ArrayList<WrappedTypeface> mTypefaces;
    private List<WrappedTypeface> mUnmodifableList;

    public FontFamily(String familyName) {
        mFamilyName = familyName;
        mLowerCaseName = familyName.toLowerCase(Locale.US);
        mTypefaces = new ArrayList<>();
        mUnmodifableList = Collections.unmodifiableList(mTypefaces);
    }

    /**
     * Copy-on-write: the list is replaced, never changed in place, so a list handed out by
     * getTypefaces keeps its contents.
     */
    synchronized WrappedTypeface addTypeface(Object contextualTypeface, Typeface skiaTypeface) {
        ArrayList<WrappedTypeface> typefaces = new ArrayList<>(mTypefaces);
        WrappedTypeface w = new WrappedTypeface(contextualTypeface, skiaTypeface);
        // replace an existing typeface with an equal font style
        for (WrappedTypeface t : typefaces) {
            // At most one typeface per FontStyle is kept; the newer one replaces the older and
            // goes to the end of the list.
            if (t.getFontStyle().equals(w.getFontStyle())) {
                typefaces.remove(t);
                break;
            }
        }
        typefaces.add(w);
        mTypefaces = typefaces;
        // A new unmodifiable view is needed because the old view still wraps the replaced list.
        mUnmodifableList = Collections.unmodifiableList(mTypefaces);//new view over the new list
        return w;
    }

    synchronized String getLowerCaseFamilyName() {
        return mLowerCaseName;
    }

    /**
     * Returns all supported typefaces for this family name.
     *
     * @return The typefaces. Cannot be null.
     */
    public synchronized List<? extends ITypeface> getTypefaces() {
        return mUnmodifableList;
    }

    /**
     * Returns the family name as given by the underlying fonts.
     *
     * @return The family name. Cannot be null.
     */
    public synchronized String getName() {
        return mFamilyName;
    }

    /**
     * Returns the fitting typeface. If there is any
     *
     * @param style The desired style. Cannot be null.
     * @return <code>null</code> or a fitting typeface.
     */
    @Nullable
    public synchronized ITypeface getTypeface(FontStyle style) {
        // Compares slant, weight and width one by one, which is the same test FontStyle.equals
        // makes.
        List<WrappedTypeface> l = mTypefaces;

        int s = l.size();
        for (int i = 0; i < s; i++) {
            FontStyle fontStyle = l.get(i).getTypeface().getFontStyle();
            if (fontStyle.getSlant() == style.getSlant()
                    && fontStyle.getWeight() == style.getWeight()
                    && fontStyle.getWidth() == style.getWidth()) {
                return l.get(i);
            }
        }
        return null;
    }

    /**
     * Returns that typeface which matches best to the given arguments.
     *
     * @param weight The desired weight. Cannot be null.
     * @param slant  The desired slanting. Cannot be null.
     * @return <code>null</code> or a fitting typeface with minimal distance to the given arguments.
     */
    @Nullable
    public synchronized ITypeface getTypeface(FontStyle.Weight weight, FontStyle.Slant slant) {
        WrappedTypeface typeface = null;
        int distance = Integer.MAX_VALUE;
        List<WrappedTypeface> faces = mTypefaces;
        // Slant is scaled by 500 so that upright against italic counts as 500, a gap of five
        // weight steps.
        int slant1 = slant.getValue() * 500;
        int s = faces.size();
        for (int i = 0; i < s; i++) {
            FontStyle style1 = faces.get(i).getTypeface().getFontStyle();
            int slant2 = style1.getSlant().getValue() * 500;
            // The distance is the sum of the weight gap and the slant gap. For example, weight
            // 400 upright against a face at 700 italic gives 300 + 500 = 800.
            int dd = Math.abs(weight.getValue() - style1.getWeight().getValue()) + Math.abs(slant1 - slant2);
            // Strict less-than keeps the earliest face among those with equal distance; an empty
            // family returns null.
            if (dd < distance) {
                typeface = faces.get(i);
                distance = dd;
            }
        }
        return typeface;
    }

    /**
     * A contextual typeface which always has a canonical skia typeface for rasterization.
     */
    public static class WrappedTypeface implements ITypeface {

        private final Object mContextualTypeface;
        private final Typeface mSkiaTypeface;

        private WrappedTypeface(Object contextualTypeface, Typeface skiaTypeface) {
            super();
            mContextualTypeface = contextualTypeface;
            mSkiaTypeface = skiaTypeface;
        }

        /**
         * Returns the contextual (e.g. original) Typeface as provided by the rasterizer.
         *
         * @return The custom Typeface. May be null.
         */
        public Object getPlatformTypeface() {
            return mContextualTypeface;
        }

        /**
         * Returns the canonical typeface representation used by the common API.
         *
         * @return The Skia Typeface. Cannot be null.
         */
        public Typeface getTypeface() {
            return mSkiaTypeface;
        }

        @Override
        public Map<Locale, String> getFamilyNames() {
            return mSkiaTypeface.getFamilyNames();
        }

        @Override
        public String getFamilyName() {
            return mSkiaTypeface.getFamilyName();
        }

        @Override
        public FontStyle getFontStyle() {
            return mSkiaTypeface.getFontStyle();
        }
    }

}
