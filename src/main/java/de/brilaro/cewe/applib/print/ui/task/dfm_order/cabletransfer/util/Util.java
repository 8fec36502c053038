/*
 * Static helpers for the transfer code: left zero padding, a local timestamp string, joining
 * strings with no separator, packing and unpacking integers as bytes in either byte order,
 * concatenating byte arrays and a spaced hex dump.
 */
package de.brilaro.cewe.applib.print.ui.task.dfm_order.cabletransfer.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class Util {
    /**
     * Pads on the left only, so a string already at or beyond length comes back unchanged; for
     * example ("7", 3) gives "007".
     */
    public static String zeroFill(String num, int length) {
        StringBuilder string = new StringBuilder(num);
        while(string.length() < length) {
            string.insert(0, "0");
        }
        return string.toString();
    }

    /**
     * Formats the current moment in the default time zone, to the second, and the text carries no
     * zone offset.
     */
    public static String currentIsoDateString() {
        TimeZone tzInfo = TimeZone.getDefault();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        dateFormat.setTimeZone(tzInfo);
        return dateFormat.format(new Date());
    }

    /**
     * Concatenates with no separator, so an empty list yields an empty string.
     */
    public static String join(List<String> strings) {
        StringBuilder allStrings = new StringBuilder();
        for (String s : strings) {
            allStrings.append(s);
        }
        return allStrings.toString();
    }

    /**
     * The & 0xff keeps negative bytes from sign-extending. For example, {0x01, 0x02} gives 0x0201
     * (513) least significant first and 0x0102 (258) otherwise.
     */
    public static int intFromBytes(byte[] bytes, boolean leastSignificantFirst) {
        int result = 0;
        for(int i = 0; i < bytes.length; ++i) {
            if (leastSignificantFirst) {
                result |= (bytes[i] & 0xff) << (8 * i);
            } else {
                result |= (bytes[i] & 0xff) << (8 * (bytes.length - 1 - i));
            }
        }
        return result;
    }

    /**
     * Inverse of intFromBytes: value 258 with len 2 gives {0x02, 0x01} least significant first and
     * {0x01, 0x02} otherwise.
     */
    public static byte[] bytesFromInt(int value, int len, boolean leastSignificantFirst) {
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; ++i) {
            if (leastSignificantFirst) {
                bytes[i] = (byte)((value >> (i * 8)) & 0xffL);
            } else {
                bytes[len - 1 - i] = (byte)((value >> (i * 8)) & 0xffL);
            }
        }
        return bytes;
    }

    /**
     * Sums all lengths first so the result is allocated once, then copies the arguments in order.
     */
    public static byte[] concat(byte[]... args) {
        int length = 0;
        for (byte[] arg : args) {
            length += arg.length;
        }
        byte[] result = new byte[length];
        int pos = 0;
        for (byte[] array : args) {
            System.arraycopy(array, 0, result, pos, array.length);
            pos += array.length;
        }
        return result;
    }

    private final static char[] hexArray = "0123456789abcdef".toCharArray();
    /**
     * Writes three chars per byte, lowercase and each followed by a space, so {0x0A, (byte)0xFF}
     * gives "0a ff " with a trailing space.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 3];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 3] = hexArray[v >>> 4];
            hexChars[j * 3 + 1] = hexArray[v & 0x0F];
            hexChars[j * 3 + 2] = ' ';
        }
        return new String(hexChars);
    }
}
