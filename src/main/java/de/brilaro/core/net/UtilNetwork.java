/*
 * Static helpers for URLs and local network interfaces: a URL check, query-string decoding into a
 * map that keeps insertion order, and a listing of the host's interface addresses. Both
 * getQueryParameters overloads pass still-encoded query text to one shared parser, so each name
 * and value is decoded exactly once.
 */
package de.brilaro.core.net;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Network helpers.
 */
public final class UtilNetwork {

    private UtilNetwork() {
    }

    /**
     * True if the text is an absolute URL with a known protocol.
     */
    public static boolean isURL(String text) {
        if (text == null) {
            return false;
        }
        try {
            // The constructor throws MalformedURLException for text without a scheme or with an
            // unknown protocol; the object itself is discarded and only the outcome counts.
            new URL(text);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static Map<String, String> getQueryParameters(URL url) {
        return parseQuery(url.getQuery());
    }

    public static Map<String, String> getQueryParameters(URI uri) {
        // The raw query is used so that an encoded '&' or '=' inside a value does not split pairs
        // before decoding.
        return parseQuery(uri.getRawQuery());
    }

    /**
     * The decoded name/value pairs of a query string; a name without '=' has an empty value, the first of
     * repeated names wins.
     */
    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        // Empty pairs, as produced by "a=1&&b" or a leading '&', are skipped.
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            // Only the first '=' separates name from value: "k=a=b" gives the value "a=b".
            int eq = pair.indexOf('=');
            // URLDecoder also turns '+' into a space, and it throws IllegalArgumentException on
            // malformed escapes such as "%zz".
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            // Example: "a=1&a=2" yields a=1.
            if (!params.containsKey(name)) {
                params.put(name, value);
            }
        }
        return params;
    }

    /**
     * The addresses of the network interfaces which are up (IPv6 ones contain ':').
     *
     * @param excludeLoopback leave out loopback addresses
     */
    public static List<String> getIPAddresses(boolean excludeLoopback) {
        List<String> addresses = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp()) {
                    continue;
                }
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (excludeLoopback && a.isLoopbackAddress()) {
                        continue;
                    }
                    String s = a.getHostAddress();
                    // The IPv6 zone suffix is removed: "fe80::1%eth0" becomes "fe80::1".
                    int zone = s.indexOf('%');
                    addresses.add(zone < 0 ? s : s.substring(0, zone));
                }
            }
        } catch (SocketException e) {
            // no interfaces readable: no addresses
        }
        return addresses;
    }
}
