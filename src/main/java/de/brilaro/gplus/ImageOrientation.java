/*
 * Gives the EXIF orientation of an image file by reading it with com.brilaro.wdg.ImageOrientation
 * and mapping the result by constant name, so both enums must keep the same constant names.
 */
package de.brilaro.gplus;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The EXIF orientation of an image file (EXIF values 1 to 8 in declaration order).
 */
public enum ImageOrientation {
    TopLeftSide,
    TopRightSide,
    BottomRightSide,
    BottomLeftSide,
    LeftSideTop,
    RightSideTop,
    RightSideBottom,
    LeftSideBottom;

    /**
     * The orientation stored in the image's EXIF data; files without one (or other formats than
     * JPEG) give TopLeftSide.
     */
    public static ImageOrientation decodeFromImage(String path) throws IOException {
        try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
            // valueOf throws IllegalArgumentException if the other enum returns a name that is
            // missing here.
            return valueOf(com.brilaro.wdg.ImageOrientation.decodeFromStream(in).name());
        }
    }
}
