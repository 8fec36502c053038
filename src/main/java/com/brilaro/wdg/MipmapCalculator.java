/*
 * Builds a halving chain of mip sizes from a base size, then uses it either to produce scaled
 * bitmaps, each scaled from the previous one, or to pick the smallest level that still covers an
 * available space. createMipLevels is the single source of levels for createMipmap and
 * getNearestLevel, and mMinRes bounds how small the last level may get.
 */
package com.brilaro.wdg;

import java.util.ArrayList;
import java.util.List;

/** Creates mipmap pixel dimensions automatically. */
public class MipmapCalculator {

    /**
     * Lower bound for both halved sides; the chain stops as soon as either side would fall below
     * it.
     */
    private int mMinRes = 1;

    public List<MipLevel> createMipLevels(Dimension maxSize) {
        List<MipLevel> res = new ArrayList<>();

        // Level 0 is always the unscaled base size, so the list is never empty, even for a 1x1 or
        // 0x0 input.
        res.add(new MipLevel(0, maxSize));

        int x = maxSize.getWidth() / 2;
        int y = maxSize.getHeight() / 2;
        int idx = 1;
        // Integer halving truncates: for 8x3 the loop adds 4x1, then 2x0 fails the check, so only
        // two levels result.
        while (x >= mMinRes && y >= mMinRes) {
            res.add(new MipLevel(idx, new Dimension(x, y)));
            x /= 2;
            y /= 2;
            idx++;
        }
        return res;
    }

    /**
     * Creates a scaled bitmap for each mip level, each one scaled from the previous level.
     *
     * @param bitmap    the source bitmap to be scaled.
     * @param bilinear  whether bilinear filtering is used for scaling.
     */
    public List<BitmapMipLevel> createMipmap(IBitmap bitmap, boolean bilinear) {
        List<MipLevel> mipLevels = createMipLevels(new Dimension(bitmap.getWidth(), bitmap.getHeight()));

        IBitmap last = bitmap;
        List<BitmapMipLevel> res = new ArrayList<>();

        // Scaling each level from the previous level's bitmap, not from the source, keeps every
        // step a halving of the last one.
        for (MipLevel level : mipLevels) {
            IBitmap bmp2 = UtilBitmap.createBitmap(last, level.getDimension().getWidth(), level.getDimension().getHeight(),
                    bilinear);

            // When the scaler returns its input instance, a UtilBitmap.copy of the original bitmap
            // is stored in its place.
            if (bmp2 == last) {
                bmp2 = UtilBitmap.copy(bitmap);
            }

            last = bmp2;

            res.add(new BitmapMipLevel(level.getLevel(), last));
        }

        return res;
    }

    public MipLevel getNearestLevel(Dimension maxSize, Dimension spaceAvailable) {
        List<MipLevel> mipLevels = createMipLevels(maxSize);
        // Starting from level 0 means a space larger than the base size still returns the full
        // size. Example: base 100x100 and space 30x30 accept 50x50, then stop at 25x25 because 25
        // < 30, so level 1 is returned.
        MipLevel last = mipLevels.get(0);

        for (int i = 1; i < mipLevels.size(); i++) {
            MipLevel mipLevel = mipLevels.get(i);
            // use the smallest level which still covers the available space
            if (mipLevel.getDimension().getWidth() < spaceAvailable.getWidth() ||
                    mipLevel.getDimension().getHeight() < spaceAvailable.getHeight()) {
                break;
            }
            last = mipLevel;
        }
        return last;
    }

    public static class MipLevel {
        private final int level;
        private final Dimension dimension;

        public MipLevel(int level, Dimension dimension) {
            this.level = level;
            this.dimension = dimension;
        }

        public int getLevel() {
            return level;
        }

        public Dimension getDimension() {
            return dimension;
        }

        @Override
        public String toString() {
            return "MipLevel [level=" + level + ", dimension=" + dimension + "]";
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Combines the same two fields that equals compares, treating a null dimension as 0.
            result = prime * result + ((dimension == null) ? 0 : dimension.hashCode());
            result = prime * result + level;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            MipLevel other = (MipLevel) obj;
            if (dimension == null) {
                if (other.dimension != null)
                    return false;
            } else if (!dimension.equals(other.dimension))
                return false;
            if (level != other.level)
                return false;
            return true;
        }
    }


    public static class BitmapMipLevel {
        private final int level;
        private final IBitmap bitmap;

        public BitmapMipLevel(int level, IBitmap bitmap) {
            this.level = level;
            this.bitmap = bitmap;
        }

        public int getLevel() {
            return level;
        }

        public IBitmap getBitmap() {
            return bitmap;
        }


    }
}
