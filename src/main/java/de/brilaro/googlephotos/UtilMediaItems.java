package de.brilaro.googlephotos;

import de.brilaro.googlephotos.rest.v1.MediaItem;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

public class UtilMediaItems {
    /**
     * Matches a fractional-seconds part such as ".123" so the fixed pattern below can parse the
     * timestamp.
     */
    protected static Pattern sSecondFracPattern = Pattern.compile("\\.[0-9]+");
    /**
     * Shared SimpleDateFormat, which is not thread-safe; it ignores any zone suffix after the
     * seconds and reads the time as UTC.
     */
    protected static DateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    static {
        sDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }


    public static String getDownloadUrl(String baseUrl, int width, int height) {
        // For example width 640 and height 480 give "baseUrl=w640-h480-c".
        return String.format("%s=w%d-h%d-c", baseUrl, width, height);
    }

    /**
     * Builds the url of a preview of the media item. For the original resolution use
     * {@link #getOriginalDownloadUrl(MediaItem)}.
     *
     * @param mediaItem the media item
     * @param width     the wanted width, or zero to use the width of the media item
     * @param height    the wanted height, or zero to use the height of the media item
     * @return the url to download a fresh preview
     */
    public static String getDownloadUrl(MediaItem mediaItem, @Nullable int width, @Nullable int height) {
        if (width == 0) {
            width = (int) mediaItem.mediaMetadata.width;
        }

        if (height == 0) {
            height = (int) mediaItem.mediaMetadata.height;
        }

        return getDownloadUrl(mediaItem.baseUrl, width, height);
    }

    public static String getOriginalDownloadUrl(MediaItem mediaItem) {
        return String.format("%s=d", mediaItem.baseUrl);
    }

    public static Date getDate(String creationTime) throws ParseException {
        // Only the first fraction is removed, e.g. "2019-05-01T10:20:30.5Z" becomes
        // "2019-05-01T10:20:30Z".
        creationTime = sSecondFracPattern.matcher(creationTime).replaceFirst("");
        return sDateFormat.parse(creationTime);

    }

}
