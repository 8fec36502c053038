/*
 * Holds the single "url" string taken from a JSON response. factory() supplies the parser that
 * RedirectEndpoint passes to getResponseObject, and asURL() turns the stored string into a URL
 * result.
 */
package de.brilaro.cewe.cmp2.system.redirect;

import de.brilaro.cewe.cmp2.CMPResponseFactory;
import de.brilaro.core.json.JSONObject;
import de.brilaro.httpclient.HTTPErr;
import de.brilaro.httpclient.URL;

import javax.annotation.Nonnull;

import std.Result;

public class CMPUrl {

    @Nonnull
    private String url;

    public CMPUrl(JSONObject json) {
        this.url = json.getString("url");
    }

    @Nonnull
    public static CMPResponseFactory<CMPUrl> factory() {
        return json -> new CMPUrl(new JSONObject(json));
    }

    @Nonnull
    public String getUrl() {
        return this.url;
    }

    /**
     * The string is parsed again on every call, so a malformed url shows up only here, as an
     * HTTPErr, and never at construction.
     */
    public Result<URL, HTTPErr> asURL() {
        return URL.parse(url);
    }
}
