/*
 * Asks the service for photos that match given attribute values, using one authenticated GET
 * request. The query names the attribute type, the comma-joined values and a fixed list of fields
 * to return. The Attribute enum supplies these wire names and can map a string back to a constant.
 * Setup errors return early as error Results, and the reply is parsed into CMPPhoto objects.
 */
package de.brilaro.cewe.cmp2.photos.sync;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.cewe.cmp2.photos.CMPPhoto;
import de.brilaro.core.text.UtilText;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.Method;
import de.brilaro.httpclient.URLBuilder;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import std.Err;
import std.Result;

public class SyncEndpoint extends APIEndpoint {

    public SyncEndpoint(@Nonnull API api, @Nullable APIEndpoint parent, @Nonnull String... pathSegments) {
        super(api, parent, pathSegments);
    }

    /**
     * For Md5Hash and values [a, b], the query carries type=md5hash and photoAttributes=a,b.
     */
    public Result<List<CMPPhoto>, Err> get(@Nonnull Attribute attribute, List<String> values){
        Result<URLBuilder, Err> builder = api.getServiceURL();
        if(builder.hasErr())
        {
            return Result.err(builder.getErr());
        }
        builder.get().addPath(getFullPath());
        builder.get().addQuery("type", attribute.getValue());
        builder.get().addQuery("photoAttributes", UtilText.join(values, ","));
        // The fields query is always md5hash,filesize, whatever attribute is asked for.
        builder.get().addQuery("fields", Attribute.Md5Hash.getValue() + "," + Attribute.Filesize.getValue());

        Result<HTTPRequestBuilder, Err> req = api.getAuthenticatedServiceRequest();
        if(req.hasErr())
        {
            return Result.err(req.getErr());
        }
        HTTPRequestBuilder requestBuilder = req.get();
        requestBuilder.setMethod(Method.GET);

        requestBuilder.setURL(builder.get());

        return api.getResponseObject(requestBuilder.prepare(), CMPPhoto.listFactory());
    }

    /**
     * Each constant carries the lowercase name the service uses in query parameters.
     */
    public enum Attribute{
        Md5Hash("md5hash"),
        Filesize("filesize"),
        Filename("filename");

        @Nonnull
        private String value;

        private Attribute(@Nonnull String name){
            this.value = name;
        }

        @Nonnull
        public String getValue(){
            return value;
        }

        /**
         * Matches after trimming and lowercasing, so " FileName " gives Filename. Null input or an
         * unknown name gives null.
         */
        public static Attribute fromString(String attribute){
            if(attribute == null)
            {
                return null;
            }

            for (Attribute attribute1 : values()) {
                if(attribute1.value.equals(attribute.trim().toLowerCase())){
                    return attribute1;
                }
            }

            return null;
        }
    }
}
