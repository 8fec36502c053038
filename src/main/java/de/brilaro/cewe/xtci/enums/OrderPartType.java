/*
 * Order part kinds with string ids, plus a way to guess the kind from a file's name.
 */
package de.brilaro.cewe.xtci.enums;

import java.io.File;
import java.util.Locale;

/**
 * The kind of file an order part carries, told by the file name's extension.
 */
public enum OrderPartType {
    Background("background"),
    Image("image"),
    Svg("svg"),
    Pdf("pdf"),
    Video("video"),
    Text("text");

    private final String id;

    OrderPartType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * Only the end of the name is checked, after lower-casing with Locale.ROOT, so clip.MOV maps
     * to Video in any default locale. Anything unmatched, even a name with no extension, is Image,
     * and Background is never returned.
     */
    public static OrderPartType determineType(File file) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        if (name.endsWith(".svg")) {
            return Svg;
        }
        if (name.endsWith(".pdf")) {
            return Pdf;
        }
        if (name.endsWith(".mp4") || name.endsWith(".mov") || name.endsWith(".3gp")) {
            return Video;
        }
        if (name.endsWith(".txt") || name.endsWith(".html")) {
            return Text;
        }
        return Image;
    }
}
