package de.brilaro.httpclient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import std.Panic;
import std.Result;

public class URL implements CharSequence {
    private Map<String,String> mFragmentCache;
    private Map<String,String> mParamCache;
    private final java.net.URL mURL;

    private URL(java.net.URL url){
        mURL = url;
    }

    /**
     * Any parse failure, not only a malformed URL, is returned as an InvalidUri error instead of
     * being thrown.
     */
    public static Result<URL,HTTPErr> parse(String url){
        try {
            return Result.ok(new URL(new java.net.URL(url)));
        } catch (Exception e) {
            return Result.err(new HTTPErr(HTTPErr.HTTPErrType.InvalidUri,e));
        }
    }

    /**
     * Returns an immutable view of the parameters.
     */
    public Map<String,String> getQueryParameters(){
        // The map is built lazily on first access. Two threads calling this at once may each build
        // it; both results are equal.
        if(mParamCache==null){
            mParamCache = Collections.unmodifiableMap(getQueryParameters(mURL));
        }

        return mParamCache;
    }

    /**
     * Returns an immutable view of the parameters.
     */
    public Map<String,String> getFragmentParameters(){
        if(mFragmentCache==null){
            mFragmentCache = Collections.unmodifiableMap(getFragmentParameters(mURL));
        }

        return mFragmentCache;
    }

    /**
     * A missing key yields null, and Integer.parseInt throws NumberFormatException for null, so
     * the default is returned.
     */
    public int getQueryValue(String key, int def) {
        try {
            return Integer.parseInt(getQueryParameters().get(key));
        } catch (NumberFormatException exc) {
            return def;
        }
    }

    /**
     * As with the int variant, a missing key becomes a NumberFormatException and returns def.
     */
    public long getQueryValue(String key, long def) {
        try {
            return Long.parseLong(getQueryParameters().get(key));
        } catch (NumberFormatException exc) {
            return def;
        }
    }

    /**
     * Double.parseDouble throws NullPointerException for a missing key, hence the second catch.
     */
    public double getQueryValue(String key, double def) {
        try {
            return Double.parseDouble(getQueryParameters().get(key));
        } catch (NumberFormatException | NullPointerException exc) {
            return def;
        }
    }

    /**
     * parseBoolean never throws; any value other than a case-insensitive "true", including a
     * missing key, gives false rather than def.
     */
    public boolean getQueryValue(String key, boolean def) {
        try {
            return Boolean.parseBoolean(getQueryParameters().get(key));
        } catch (Exception exc) {
            return def;
        }
    }

    public String getQuery(){
        return mURL.getQuery();
    }


    public String getPath(){
        return mURL.getPath();
    }

    /**
     * -1 when the URL names no explicit port.
     */
    public int getPort(){
        return mURL.getPort();
    }

    public String getDomain(){
        return mURL.getHost();
    }

    public String getFragment(){
        return mURL.getRef();
    }

    public String getScheme(){
        return mURL.getProtocol();
    }



    /**
     * Duplicate keys keep their position of first insertion but take the last value: "a=1&a=2"
     * maps a to "2". Keys and values are decoded as form data, so "+" becomes a space; a pair that
     * can't be decoded is left out.
     */
    private static Map<String, String> getQueryParameters(java.net.URL url) {
        try {
            Map<String, String> query = new LinkedHashMap<>();
            String queryString = url.getQuery();
            if (queryString != null) {
                String[] pairs = queryString.split("&");
                for (String pair : pairs) {
                    // Splitting at the first '=' only, "k=a=b" maps k to "a=b"; a pair without '='
                    // maps to "".
                    int idx = pair.indexOf("=");
                    try {
                        //handle query parameter without value in a sane way
                        if (idx == -1) {
                            query.put(URLDecoder.decode(pair, "UTF-8"), "");
                            continue;
                        }
                        query.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
                    } catch (IllegalArgumentException e) {
                        // a '%' not followed by two hex digits can't be decoded: the pair is left out
                    }
                }
            }

            return query;
        } catch (UnsupportedEncodingException e) {
            throw new Panic(e);
        }
    }

    /**
     * The fragment is parsed with the same rules as the query string.
     */
    private static Map<String, String> getFragmentParameters(java.net.URL url) {
        try {
            Map<String, String> query = new LinkedHashMap<>();
            String queryString = url.getRef();
            if (queryString != null) {
                String[] pairs = queryString.split("&");
                for (String pair : pairs) {
                    int idx = pair.indexOf("=");
                    try {
                        //handle query parameter without value in a sane way
                        if (idx == -1) {
                            query.put(URLDecoder.decode(pair, "UTF-8"), "");
                            continue;
                        }
                        query.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
                    } catch (IllegalArgumentException e) {
                        // a '%' not followed by two hex digits can't be decoded: the pair is left out
                    }
                }
            }

            return query;
        } catch (UnsupportedEncodingException e) {
            throw new Panic(e);
        }
    }

    //CharSequence implementation

    @Override
    public int length() {
        return mURL.toString().length();
    }

    @Override
    public char charAt(int index) {
        return mURL.toString().charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        // immutable
        return mURL.toString().subSequence(start, end);
    }



    // arbitrary forwarding

    @Override
    public String toString() {
        return mURL.toString();
    }

    public java.net.URL toURL(){
        return mURL;
    }

}
