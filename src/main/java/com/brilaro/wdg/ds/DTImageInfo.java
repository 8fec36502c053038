/*
 * Wraps an ImageInfo as an immutable entry field. When the class initializes, it registers a
 * serializer that maps the field to and from JSON under the name imageInfo. Calling init forces
 * that initialization, so the serializer is registered before any JSON is read.
 */
package com.brilaro.wdg.ds;

import com.brilaro.wdg.ImageInfo;

import de.brilaro.core.json.JSONObject;

import std.Function;
import std.Optional;
import std.datasource.DTOFactory;
import std.datasource.abstractions.dao.ImmutableDataTransfer;

/**
 * The image info (size, orientation, exif) of an entry, stored as "imageInfo".
 */
public class DTImageInfo extends ImmutableDataTransfer<ImageInfo> {

    static {
        // Runs once per class load, so the serializer is registered once.
        DTOFactory.getFactory().registerSerializer(new Serializer());
    }

    public DTImageInfo(ImageInfo value) {
        super(value);
    }

    @Override
    public DTImageInfo setValue(ImageInfo value) {
        return new DTImageInfo(value);
    }

    /**
     * Registers the JSON serializer (once, when the class initializes).
     */
    public static void init() {
        // the static initializer did the work
    }

    static final class Serializer implements DTOFactory.DTOJSONSerializer<DTImageInfo> {
        @Override
        public Class<DTImageInfo> getType() {
            return DTImageInfo.class;
        }

        @Override
        public Function<DTImageInfo, ImageInfo> getFactory() {
            return new Function<DTImageInfo, ImageInfo>() {
                @Override
                public DTImageInfo apply(ImageInfo p1) {
                    return new DTImageInfo(p1);
                }
            };
        }

        @Override
        public DTImageInfo read(JSONObject json) {
            // ImageInfo.fromJson reads from the whole object passed in, not from a nested
            // imageInfo member. When it yields nothing, read returns null.
            Optional<ImageInfo> ii = ImageInfo.fromJson(json);
            if (ii.isPresent()) {
                return new DTImageInfo(ii.get());
            }
            return null;
        }

        @Override
        public void write(DTImageInfo obj, JSONObject json) {
            // toJson writes into the given object directly.
            obj.getValue().toJson(json);
        }

        @Override
        public String getFieldName() {
            return "imageInfo";
        }
    }
}
