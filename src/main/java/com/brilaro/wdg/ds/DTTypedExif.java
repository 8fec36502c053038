/*
 * Wraps typed exif values as an immutable entry field and registers a JSON serializer for it at
 * class initialization; init only triggers that initialization. Unlike the image info field, the
 * values live in a nested exif object, which write creates and read looks up.
 */
package com.brilaro.wdg.ds;

import com.brilaro.wdg.MetaTags;

import de.brilaro.core.json.JSONObject;

import std.Function;
import std.Optional;
import std.datasource.DTOFactory;
import std.datasource.abstractions.dao.ImmutableDataTransfer;

/**
 * The exif values of an entry, stored as "exif".
 */
public class DTTypedExif extends ImmutableDataTransfer<MetaTags.TypedExif> {

    static {
        DTOFactory.getFactory().registerSerializer(new Serializer());
    }

    public DTTypedExif(MetaTags.TypedExif value) {
        super(value);
    }

    @Override
    public DTTypedExif setValue(MetaTags.TypedExif value) {
        return new DTTypedExif(value);
    }

    /**
     * Registers the JSON serializer (once, when the class initializes).
     */
    public static void init() {
        // the static initializer did the work
    }

    static final class Serializer implements DTOFactory.DTOJSONSerializer<DTTypedExif> {

        @Override
        public Function<DTTypedExif, MetaTags.TypedExif> getFactory() {
            return new Function<DTTypedExif, MetaTags.TypedExif>() {
                @Override
                public DTTypedExif apply(MetaTags.TypedExif exif) {
                    return new DTTypedExif(exif);
                }
            };
        }
    
        @Override
        public Class<DTTypedExif> getType() {
            return DTTypedExif.class;
        }

        @Override
        public DTTypedExif read(JSONObject json) {
            // A missing exif object makes read return null.
            JSONObject j = json.optJSONObject("exif");
            if (j == null) {
                return null;
            }
            // fromJson yields a plain Exif, which is wrapped in a new TypedExif before it is
            // stored. An unreadable object also gives null.
            Optional<MetaTags.Exif> exif = MetaTags.TypedExif.fromJson(j);
            if (exif.isPresent()) {
                return new DTTypedExif(new MetaTags.TypedExif(exif.get()));
            }

            return null;
        }

        @Override
        public void write(DTTypedExif obj, JSONObject json) {
            // A fresh object collects the values so they nest under exif instead of mixing with
            // the entry's other fields.
            JSONObject e = new JSONObject();
            obj.getValue().toJson(e);
            json.put("exif", e);
        }

        @Override
        public String getFieldName() {
            return "exif";
        }
    }
}
