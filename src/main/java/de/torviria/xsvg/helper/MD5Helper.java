/*
 * Computes the MD5 digest of a byte stream's contents and writes it as lowercase hex. md5Hex
 * copies the bytes out of the stream, hashes them and passes the 16-byte digest to encodeHex,
 * which gives 32 characters. If no MD5 provider is available, it returns null.
 */
package de.torviria.xsvg.helper;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class MD5Helper {
    
    private MD5Helper() {
    }
    
    /** Used to build output as Hex */
    private static final char[] DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', //
            '9', 'a', 'b', 'c', 'd', 'e', 'f' };
    
    public static char[] encodeHex(byte[] data) {
        int l = data.length;
        char[] out = new char[l << 1];
        // two characters form the hex value.
        for (int i = 0, j = 0; i < l; i++) {
            // Each byte becomes two characters, high nibble first, so 0x3C gives '3' then 'c'.
            // Masking before the shift keeps the sign extension of negative bytes out of the
            // index.
            out[j++] = DIGITS[(0xF0 & data[i]) >>> 4];
            out[j++] = DIGITS[0x0F & data[i]];
        }
        return out;
    }
    
    public static String md5Hex(ByteArrayOutputStream out) {
        
        try {
            MessageDigest md = MessageDigest.getInstance("md5");
            md.update(out.toByteArray());
            byte[] b = md.digest();
            
            return String.valueOf(encodeHex(b));
            
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        
    }
}
