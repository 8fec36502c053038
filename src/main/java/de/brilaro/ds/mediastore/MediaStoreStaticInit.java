/*
 * Registers the DTLocation serializer with the shared DTO factory.
 */
package de.brilaro.ds.mediastore;

import std.datasource.DTOFactory;

public class MediaStoreStaticInit {
    public static void init(){
        DTOFactory.getFactory().registerSerializer(new DTLocation.DTOJSLocation());
    }
}
