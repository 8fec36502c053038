/*
 * Exposes java.util.zip.CRC32 through the MessageDigest API and returns the checksum as four
 * bytes. The nested provider maps the name "CRC32" to this class, so MessageDigest.getInstance can
 * find it once the provider is registered.
 */
package std.hash;

import java.security.MessageDigest;
import java.security.Provider;

/**
 * CRC-32 message digest
 */
public class CRC32 extends MessageDigest {
    java.util.zip.CRC32 crc;

    public CRC32() {
        super("CRC32");
        crc = new java.util.zip.CRC32();
    }

    public static class CRC32Provider extends Provider {
        public CRC32Provider() {
            super("CRC32Provider", 1.0, "stdlib");
            this.put("CRC32", CRC32.class.getName());
        }
    }

    @Override
    protected void engineReset() {
        crc.reset();
    }

    @Override
    protected void engineUpdate(byte input) {
        crc.update(input);
    }

    @Override
    protected void engineUpdate(byte[] bytes, int offset, int length) {
        crc.update(bytes, offset, length);
    }

    @Override
    protected byte[] engineDigest() {
        long crcVal = crc.getValue();
        crc.reset();
        // Each byte is masked out of the low 32 bits, most significant first: 0x12345678 gives
        // 0x12, 0x34, 0x56, 0x78.
        return new byte[] {
                (byte) ((crcVal & 0xFF000000) >> 24),
                (byte) ((crcVal & 0x00FF0000) >> 16),
                (byte) ((crcVal & 0x0000FF00) >> 8),
                (byte) ((crcVal & 0x000000FF) >> 0)
        };
    }
}
