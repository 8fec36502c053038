/*
 * Lists the media kinds a query can select. Each kind carries a selection clause on the media_type
 * column, and images also need a positive width and height.
 */
package de.brilaro.ds.mediastore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum MediaType {

    Image("(media_type=1 AND width>0 AND height>0)"), Video("media_type=3"), Audio("media_type=2");
    private String query;

    MediaType(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }

    /**
     * Arrays.asList returns a fixed-size list, unlike the two helpers below, which return new
     * mutable lists.
     */
    public static List<MediaType> valuesAsList() {
        return Arrays.asList(values());
    }

    public static List<MediaType> imagesAndVideos() {
        List<MediaType> list = new ArrayList<>();
        list.add(MediaType.Image);
        list.add(MediaType.Video);
        return list;
    }

    public static List<MediaType> audio() {
        List<MediaType> list = new ArrayList<>();
        list.add(MediaType.Audio);
        return list;
    }
}
