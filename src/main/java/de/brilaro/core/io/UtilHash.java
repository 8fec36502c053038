package de.brilaro.core.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.CRC32;

public class UtilHash
{
    /**
     * 16 MiB of direct memory is allocated on each getHashSumNIO call.
     */
    public static final int BUFFER_SIZE = 1024 * 1024 * 16;

    public static final String MD5 = "MD5";
    public static final String SHA = "SHA";

    /**
     * Per-thread instances, reused across calls.
     */
    private static final ThreadLocal<MessageDigest> sMD_MD5 = new ThreadLocal<>();
    /**
     * CRC32 and MessageDigest are not thread-safe, so each thread keeps its own instance.
     */
    private static final ThreadLocal<CRC32> sCRC32 = new ThreadLocal<>();

    private static void listDirs(File dir, ArrayList<File> list)
    {
        if (list == null)
        {
            // This fresh list is local and is never seen by the caller, so passing null collects
            // nothing.
            list = new ArrayList<>();
        }
        File[] files = dir.listFiles();
        // listFiles() returns null for a missing or unreadable directory, which throws a
        // NullPointerException here.
        Arrays.sort(files, (a, b) -> a.getName().compareTo(b.getName()));
        for (int i = 0; i < files.length; i++)
        {
            if (files[i].isDirectory())
                listDirs(files[i], list);
            else
                list.add(files[i]);
        }
    }

    /**
     * <summary>Ermittelt die summiert ueber alle Files in einem Verzeichnis
     * und Unterverzeichnissen hinweg SHA-1-Pruefsumme.</summary>
     *
     * @param dirname String
     * @return String Hex-Pruefsumme
     **/
    public static String getSHADirChecksum(String dirname)
    {
        // Files sammeln
        File dir = new File(dirname);
        ArrayList<File> files = new ArrayList<>();
        listDirs(dir, files);

        // The per-file hex sums are concatenated in listing order, which listDirs sorts by name
        // in each directory, so the same content gives the same result on every system.
        String hashsum = new String("");
        for (int i = 0; i < files.size(); i++)
        {
            File currFile = files.get(i);
            String currSum = getSHA1(currFile);
            hashsum += currSum;
            System.out.println(currFile.getPath() + ": " + currSum);
        }
        try
        {
            MessageDigest md = MessageDigest.getInstance(SHA);
            // The concatenated hex text is hashed with the platform default charset; being ASCII
            // hex, it encodes the same way on common charsets.
            md.update(hashsum.getBytes());
            byte[] digest = md.digest();
            // If hashing fails, the concatenated per-file sums are returned instead of a digest.
            hashsum = getHashSumFromDigest(digest);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return hashsum;
    }

    private static String getHashSumFromDigest(byte[] digest)
    {
        StringBuilder hashsum = new StringBuilder();
        for (int i = 0; i < digest.length; i++)
        {
            // Masking with 0xFF stops sign extension, so the byte -1 becomes "ff" and not
            // "ffffffff".
            String currbyte = Integer.toHexString(0xFF & digest[i]);
            // Single-digit values are padded, so each byte always gives two characters, for
            // example 0x0a gives "0a".
            if (currbyte.length() == 1)
            {
                hashsum.append('0');
            }
            hashsum.append(currbyte);
        }
        return hashsum.toString();
    }

    public static String getHashSumNIO(File f, String algorithm)
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            ByteBuffer bb = ByteBuffer.allocateDirect(BUFFER_SIZE);
            FileInputStream fis = new FileInputStream(f);
            FileChannel fc = fis.getChannel();
            // read() returns 0 once the buffer is full; flip and clear empty it every pass, so the
            // loop stops only at -1.
            while (fc.read(bb) > -1)
            {
                bb.flip();
                md.update(bb);
                bb.clear();
            }
            // The stream stays open if reading throws, since there is no finally block.
            fis.close();
            return getHashSumFromDigest(md.digest());
        } catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    public static String getHashSum(File f, String algorithm)
    {
        try
        {
            FileInputStream fis = new FileInputStream(f);
            try
            {
                return getHashSum(fis, algorithm);
            } finally
            {
                fis.close();
            }
        } catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    public static String getHashSum(InputStream in, String algorithm)
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            byte[] buffer = new byte[8 * 1024];
            int c;
            // The loop stops on a zero-length read as well as on -1.
            while ((c = in.read(buffer)) > 0)
            {
                md.update(buffer, 0, c);
            }
            return getHashSumFromDigest(md.digest());
        } catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    public static byte[] getHashSumAsBytes(File f, String algorithm)
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            byte[] buffer = new byte[8 * 1024];
            FileInputStream fis = new FileInputStream(f);
            int c;
            while ((c = fis.read(buffer)) > -1)
            {
                md.update(buffer, 0, c);
            }
            fis.close();
            return md.digest();
        } catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    public static String getHashSum(byte[] bytes, String algorithm)
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            md.update(bytes, 0, bytes.length);
            return getHashSumFromDigest(md.digest());
        } catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Prepare a sha1 or md5 hash value from the given input.
     *
     * @param input     The string converted into a byte-array by the platform
     *                  default charset. If null, "0" is returned as the default
     *                  hash sum.
     * @param algorithm The hash impl to use. MD5 is great for speed, SHA for security but
     *                  much slower.
     * @return The requested hash sum string in HEX representation.
     */
    public static String getHashSum(String input, String algorithm)
    {
        // Null input gives "0", which cannot collide with a real hex digest, since those are
        // always an even number of characters.
        if (input == null)
        {
            return "0";
        }
        return getHashSum(input.getBytes(), algorithm);
    }

    /**
     * Prepare a sha1 hash value from the given input.
     *
     * @param file The file pointer to create the sum from.
     * @return The requested hash sum string in HEX representation.
     */
    public static String getSHA1(File file)
    {
        return getHashSum(file, SHA);
    }

    public static String getSHA1(InputStream is)
    {
        return getHashSum(is, SHA);
    }

    public static String getSHA_256(File file)
    {
        // Unlike SHA and MD5 here, this algorithm name is written out inline.
        return getHashSum(file, "SHA-256");
    }

    /**
     * Prepare a sha1 or md5 hash value from the given input.
     *
     * @param input The string converted into a byte-array by the platform
     *              default charset. If null, "0" is returned as the default
     *              hash sum.
     * @return The requested hash sum string in HEX representation.
     */
    public static String getSHA1(String input)
    {
        return getHashSum(input, SHA);
    }

    /**
     * Prepare a sha1 or md5 hash value from the given input.
     *
     * @param input The bytes to hash sum.
     * @return The requested hash sum string in HEX representation.
     */
    public static String getSHA1(byte[] input)
    {
        return getHashSum(input, SHA);
    }

    /**
     * Prepare a md5 hash value from the given file pointer.
     *
     * @param file The file pointer to create the sum from.
     * @return The requested hash sum string in HEX representation.
     */
    public static String getMD5(File file)
    {
        return getHashSum(file, MD5);
    }

    /**
     * Prepare a md5 hash value from the given file pointer.
     *
     * @param is
     * @return The requested hash sum string in HEX representation.
     */
    public static String getMD5(InputStream is)
    {
        return getHashSum(is, MD5);
    }

    /**
     * Prepare a sha1 or md5 hash value from the given input.
     *
     * @param input The string converted into a byte-array by the platform
     *              default charset. If null, "0" is returned as the default
     *              hash sum.
     * @return The requested hash sum string in HEX representation.
     */
    public static String getMD5(String input)
    {
        return getHashSum(input, MD5);
    }

    /**
     * Prepare a sha1 or md5 hash value from the given input.
     *
     * @param input The bytes to hash sum.
     * @return The requested hash sum string in HEX representation.
     */
    public static String getMD5(byte[] input)
    {
        return getHashSum(input, MD5);
    }

    /**
     * Prepare a md5 hash value from the given file pointer as a byte-array.
     *
     * @param file The file pointer to create the sum from.
     * @return the byte array representation of the hash sum.
     */
    public static byte[] getMD5Bytes(File file)
    {
        return getHashSumAsBytes(file, MD5);
    }

    /**
     * Prepare a md5 hash value from the given bytes as a byte-array.
     *
     * @return the byte array representation of the hash sum.
     */
    public static byte[] getMD5Bytes(byte[] input)
    {
        MessageDigest mdigest = sMD_MD5.get();
        if (mdigest == null)
        {
            try
            {
                mdigest = MessageDigest.getInstance(MD5);
                sMD_MD5.set(mdigest);
            } catch (NoSuchAlgorithmException e)
            {
                throw new RuntimeException("no MD5", e);
            }
        }

        // digest(byte[]) already resets the digest, so the later reset is redundant but harmless.
        byte[] retVal = mdigest.digest(input);

        // you must not forget to reset for next use
        // only needed, if you don't call md.digest().
        mdigest.reset();

        return retVal;
    }

    public static byte[] getMD5Bytes(byte[]... bhashs)
    {
        MessageDigest mdigest = sMD_MD5.get();
        if (mdigest == null)
        {
            try
            {
                mdigest = MessageDigest.getInstance(MD5);
                sMD_MD5.set(mdigest);
            } catch (NoSuchAlgorithmException e)
            {
                throw new RuntimeException("no MD5", e);
            }
        }

        // The parts are hashed as one stream with no separators, so {ab, c} and {a, bc} give the
        // same result.
        for (byte[] a : bhashs)
            mdigest.update(a);

        byte[] retVal = mdigest.digest();

        // you must not forget to reset for next use
        // only needed, if you don't call md.digest().
        mdigest.reset();

        return retVal;
    }


    public static int getCRC32(byte[] input)
    {
        CRC32 ccitt = sCRC32.get();
        if (ccitt == null)
        {
            ccitt = new CRC32();
            sCRC32.set(ccitt);
        }

        ccitt.reset();
        ccitt.update(input);

        // The unsigned 32-bit CRC is cast to int, so values at or above 2^31 come out negative.
        return (int) ccitt.getValue();
    }

    public static int getCRC32(byte[]... bhashs)
    {
        CRC32 ccitt = sCRC32.get();
        if (ccitt == null)
        {
            ccitt = new CRC32();
            sCRC32.set(ccitt);
        }

        ccitt.reset();
        // As with getMD5Bytes, the arrays are hashed as one continuous stream with no boundaries.
        for (byte[] a : bhashs)
            ccitt.update(a);

        return (int) ccitt.getValue();
    }


    public static int getCRC32(File file) throws IOException
    {
        FileInputStream fis = new FileInputStream(file);
        try
        {
            return getCRC32(fis);
        } finally
        {
            fis.close();
        }
    }

    public static int getCRC32(InputStream fis) throws IOException
    {
        CRC32 ccitt = sCRC32.get();
        if (ccitt == null)
        {
            ccitt = new CRC32();
            sCRC32.set(ccitt);
        }

        // The per-thread instance is reset before use, so results from earlier calls on the same
        // thread do not carry over.
        ccitt.reset();
        byte[] buf = new byte[8192];
        int len;
        while ((len = fis.read(buf)) > -1)
        {
            ccitt.update(buf, 0, len);
        }
        return (int) ccitt.getValue();
    }


    public static int hashCode(Object... dings)
    {
        // combines the hash codes of all elements with the factor 31
        int h = 1;
        int c = dings.length;
        for (int i = 0; i < c; ++i)
        {
            Object t = dings[i];
            // A null element throws a NullPointerException; overflow wraps, which is the intended
            // behaviour for hash codes, and an empty call returns 1.
            h = h * 31 + t.hashCode();
        }
        return h;
    }

}
