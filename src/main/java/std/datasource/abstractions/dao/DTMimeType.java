package std.datasource.abstractions.dao;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

import std.Collections;
import std.Predicate;

/**
 * The DTMimeType stores data about the Multipurpose Internet Mail Extension file format.
 */
public class DTMimeType extends ImmutableDataTransfer<DTMimeType.MimeType> implements FieldEnum<DTMimeType.MimeType> {

    public DTMimeType(MimeType f) {
        super(f);
    }

    @Override
    public DTMimeType setValue(MimeType value) {
        return new DTMimeType(value);
    }


    /** List of known formats **/
    public enum MimeType {
        /**
         * EXT_IMG is declared below the enum but is a static final field of the outer class, which
         * is initialized before MimeType is first used.
         */
        Image("image/*", EXT_IMG),
        Text("text/*", ".txt", ".xml", ".htm", ".html", ".rtf"),
        Video("video/*", EXT_VID),
        Audio("audio/*", ".wav", ".m4a", ".mp3"),
        /**
         * The extension ".*" only matches names that literally end with ".*", so this entry is
         * mostly reached as the fallback.
         */
        ApplicationOctectStream("application/octet-stream", ".*"),

        /** Custom formats */
        VImage("application/vimage", EXT_VIMG),
        ImageJpeg("image/jpeg", ".jpg", ".jpeg", ".jpe")

        ;
        /**
         * Cached because values() returns a new array on every call.
         */
        private static final MimeType[] VALUES = MimeType.values();
        private final String mMime;
        private final String[] mExt;

        MimeType(String mime, String... ext) {
            mMime = mime;
            mExt = ext;
        }

        /**
         * Merges mt0 and mt1 of matching MimeType
         * * calculates equal mime types
         * * bundles Video and Image to VImage
         *
         * @return the mime type with maximum match, or null if both mime types are not matching
         */
        @Nullable
        public static MimeType merge(@Nullable MimeType mt0, @Nullable MimeType mt1) {
            if (mt0 == null)
                return mt1;
            if (mt1 == null)
                return mt0;
            // Equal non-null types merge to themselves; among differing types, only a
            // video-capable type paired with an image-capable type gives VImage.
            if (mt0 == mt1)
                return mt0;
            boolean isVideo0 = mt0 == Video || mt0 == VImage;
            boolean isImage0 = mt0 == Image || mt0 == VImage || mt0 == ImageJpeg;
            boolean isVideo1 = mt1 == Video || mt1 == VImage;
            boolean isImage1 = mt1 == Image || mt1 == VImage || mt1 == ImageJpeg;
            boolean supports = (isVideo0 && isImage1) || (isImage0 && isVideo1);
            // For example merge(Video, ImageJpeg) gives VImage, while merge(Text, Audio) gives
            // null.
            return supports ? VImage : null;
        }

        /** Guesses the MimeType from the file extension at the end of the given name
         *
         * @param mime name or file extension
         * @return the first MimeType with a matching extension, or application octet stream if none matches
         */
        public static MimeType guess(String mime) {
            if (mime == null)
                return ApplicationOctectStream;
            // Locale.US keeps lower-casing stable under locales with special case rules.
            String e = mime.toLowerCase(Locale.US);
            // Declaration order decides ties: "a.jpg" matches Image before ImageJpeg, and "a.ts"
            // matches Video before VImage.
            for (MimeType mt : VALUES)
                for (String ext : mt.mExt)
                    if (e.endsWith(ext))
                        return mt;
            return ApplicationOctectStream;
        }

        /**
         * tests whether mt0 supports mt1. Will return true if both arguments point to the identical
         * MimeType
         *
         * @return true if mt1 is possible subtype of mt0
         */
        @Deprecated
        public static boolean supports(@Nullable MimeType mt0, @Nullable MimeType mt1) {
            if (mt0 == null || mt1 == null)
                return false;
            // Two types count as matching when they share at least one extension, so Image and
            // ImageJpeg match through ".jpg".
            for (String ext0 : mt0.mExt)
                for (String ext1 : mt1.mExt)
                    if (ext0.equals(ext1))
                        return true;
            return false;
        }

        public static abstract class Filter implements Predicate<MimeType> {

            public List<MimeType> getFulfillingMimeTypes(){

                List<MimeType> list = new ArrayList<>();
                for(MimeType m : MimeType.values()){
                    if(this.apply(m)){
                        list.add(m);
                    }
                }
                return list;
            }

            /** Using the current filter settings a mime type will be returned */
            public MimeType getMimeType(){
                List<MimeType> types = getFulfillingMimeTypes();
                // Throws IndexOutOfBoundsException when no type fulfills the filter.
                MimeType type = types.get(0);
                for(int i =1; i < types.size();i++){
                    // Once a merge yields null, the merges after it carry on from the other
                    // argument, because null merges to the other type.
                    type = MimeType.merge(type,types.get(i));
                }
                return type;
            }

            public static Filter is(final MimeType mt) {
                return new Filter(){
                    @NotNull
                    @Override
                    public boolean apply(@NotNull MimeType type) {
                        // for special mapping like Vimage to Image or Video take into account
                        if(type == VImage || mt == VImage){
                            return supports(mt,type);
                        }
                        MimeType required = mt;
                        // A null mt accepts every type.
                        return required == null || required.equals(type);
                    }
                };
            }


            public Filter and(final Filter f) {
                Filter self = this;
                return new Filter(){
                    @NotNull
                    @Override
                    public boolean apply(@NotNull MimeType mt) {
                        return self.apply(mt) && f.apply(mt);
                    }
                };
            }

            public Filter or(final Filter f) {
                Filter self = this;
                return new Filter(){
                    @NotNull
                    @Override
                    public boolean apply(@NotNull MimeType mt) {
                        return self.apply(mt) || f.apply(mt);
                    }
                };
            }
        }
    }



    private static final String[] EXT_VID = new String[]
            {".3gp", ".asf", ".wma", ".wmv", ".mp4", ".m4v", ".mpeg", ".mpg", ".m2p", ".ps", ".ts", ".m2ts", ".mkv", ".mk3d", ".mka", ".mks", ".mov", ".qt", ".ogg", ".webm"};
    private static final String[] EXT_IMG = new String[]
            {".jpg", ".jpeg", ".png", ".bmp", ".gif", ".webp", ".ico", ".wbmp", ".pkm"};
    private static final String[] EXT_VIMG = Collections.concate(EXT_IMG, EXT_VID);
}
