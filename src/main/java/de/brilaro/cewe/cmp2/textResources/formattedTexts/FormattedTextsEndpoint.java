/*
 * Fetches one text of a given Type in a given locale, using the plain, unauthenticated service
 * request. get puts this endpoint's path on the service URL, adds the type and locale queries and
 * sends a GET. It parses the reply with a CMPFormattedText factory bound to the same type, so the
 * key that was requested is the key that is read back.
 */
package de.brilaro.cewe.cmp2.textResources.formattedTexts;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.Method;
import de.brilaro.httpclient.URLBuilder;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import std.Err;
import std.Result;

public class FormattedTextsEndpoint extends APIEndpoint {
    public enum Type {
        TermsAndConditions("termsAndConditions"),
        PrivacyPolicy("privacyPolicy"),
        PrivacyPolicyMobile("privacyPolicyMobile"),
        Imprint("imprint");

        @Nonnull
        private String value;

        Type(@Nonnull String value) {
            this.value = value;
        }

        @Nonnull
        public String getValue() {
            return this.value;
        }

        /**
         * Looks up a constant from its wire value by scanning values() in turn. A null input or an
         * unknown value returns null rather than throwing; the comparison is case-sensitive, so
         * "Imprint" returns null while "imprint" returns Imprint.
         */
        public static Type fromValue(String v) {
            if (v == null) {
                return null;
            }

            for (Type t : Type.values()) {
                if (t.getValue().equals(v)) {
                    return t;
                }
            }
            return null;
        }
    }

    public FormattedTextsEndpoint(@Nonnull API api, @Nullable APIEndpoint parent,
                               @Nonnull String... pathSegments) {
        super(api, parent, pathSegments);
    }

    /**
     * The only early return is a failure to get the service URL. language goes into the locale
     * query exactly as given.
     */
    public Result<CMPFormattedText, Err> get(@Nonnull Type type, String language) {
        Result<URLBuilder, Err> url = api.getServiceURL();
        if (url.hasErr()) {
            return Result.err(url.getErr());
        }

        URLBuilder uRLBuilder = url.get();
        uRLBuilder.addPath(getFullPath());
        uRLBuilder.addQuery("type", type.getValue());
        uRLBuilder.addQuery("locale", language);

        HTTPRequestBuilder request = api.getServiceRequest();
        request.setMethod(Method.GET);
        request.setURL(uRLBuilder);

        return api.getResponseObject(request.prepare(), CMPFormattedText.factory(type));
    }

}
