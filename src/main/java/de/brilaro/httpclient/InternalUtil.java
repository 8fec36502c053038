/*
 * Static helpers for the client: copying one stream into another, reading a stream as UTF-8 text,
 * and reading values from a header map that holds a list of values for each field name.
 */
package de.brilaro.httpclient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Helper for common operations.
 */
class InternalUtil {

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    private static final int DEFAULT_BUFFER_SIZE = 32 * 1024;

    static long transfer(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        return transfer(in, out, buffer);
    }

    static long transfer(InputStream in, OutputStream out, byte[] buffer) throws IOException {
        return transfer(in, out, buffer, 0);
    }

    static long transfer(InputStream in, OutputStream out, byte[] buffer, final long start) throws IOException {
        int len;
        long cnt = 0;
        // Copies until end of stream and returns the total byte count; neither stream is flushed
        // or closed here.
        while((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
            cnt += len;
        }
        return cnt;
    }

    static String readUTF(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line;
        while((line = reader.readLine()) != null) {
            // Every line, including a last one without a line break, gets the platform separator,
            // so "a\r\nb" returns "a", separator, "b", separator.
            sb.append(line).append(LINE_SEPARATOR);
        }
        return sb.toString();
    }

    static boolean containsValue(Map<String, List<String>> headers, final String field, String value) {
        // The field name must match the map key exactly; only the values are compared ignoring
        // case.
        List<String> lst = headers.get(field);
        String temp = value.toLowerCase(Locale.US);
        if (lst != null) {
            for (String str : lst) {
                if (str.toLowerCase(Locale.US).equals(temp)) {
                    return true;
                }
            }
        }
        return false;
    }

    static Long getFirstValueAsLong(Map<String, List<String>> headers, final String field) {
        List<String> lst = headers.get(field);
        // Only the first value is parsed: "12" gives 12, while "abc" gives null, the same as an
        // absent field.
        if (lst != null && lst.size() > 0) {
            String s = lst.get(0);
            try {
                return Long.parseLong(s);
            } catch (NumberFormatException err) {
                return null;
            }
        }
        return null;
    }
}
