/*
 * Loads the native libraries once, in a static initializer, so the first use of a static member
 * such as ensure loads them. On Android it loads installed libraries by name; elsewhere it copies
 * libraries bundled as classpath resources into temporary files, loads each by absolute path, and
 * extends the library search paths through the native setenv. Any failure while loading is
 * rethrown unchecked, so class initialization fails.
 */
package com.brilaro.wdg.internal;

import com.brilaro.wdg.RuntimeContext;
import com.brilaro.wdg.ds.DTImageInfo;
import com.brilaro.wdg.ds.DTTypedExif;
import com.brilaro.wdg.video.DTVideoLength;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Provides internal loading functions
 */
public class Native
{
    /**
     * Loads the native library
     */
    static
    {
        try
        {
            if (RuntimeContext.getVirtualMachine() == RuntimeContext.VM.ANDROID)
            {
                try
                {
                    // Loaded by short name in a fixed order; a failure is printed and rethrown
                    // unchanged.
                    System.loadLibrary("skwd");
                    System.loadLibrary("gnustl_shared");
                    System.loadLibrary("skia_jni");
                    System.loadLibrary("ffmpeg-jni");
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                    throw e;
                }

            }
            else
            {
                String os_name = System.getProperty("os.name");
                InputStream is = null;
                // One fresh temporary directory receives the libraries that must keep their own
                // file names.
                Path tmpDir = Files.createTempDirectory("wdgtemp");
                String extension = ".dylib";
                // Any OS name other than linux, ignoring case, gets the .dylib extension.
                if ("linux".equalsIgnoreCase(os_name))
                {
                    extension = ".so";
                }

                //check native cli library
                if ("linux".equalsIgnoreCase(os_name))
                {
                    is = Native.class.getResourceAsStream("/com/brilaro/wdg/native/libmisc-jni.so");
                    // libmisc-jni is loaded before the first setenv call; because setenv is
                    // native, calling it needs a loaded library that implements it.
                    loadResourceLib(is, "libmisc-jni", ".so", null);
                    setenv("LD_LIBRARY_PATH", tmpDir.toFile().getAbsolutePath() + ":" + System.getenv().get("LD_LIBRARY_PATH"));
                    System.setProperty("java.library.path", tmpDir.toFile().getAbsolutePath() + ":" + System.getProperty("java.library.path"));

                }
                else
                {
                    is = Native.class.getResourceAsStream("/com/brilaro/wdg/native/libmisc-jni.dylib");
                    loadResourceLib(is, "libmisc-jni", ".dylib", null);
                    setenv("DYLD_LIBRARY_PATH", tmpDir.toFile().getAbsolutePath() + ":" + System.getenv().get("DYLD_LIBRARY_PATH"));
                }


                //check for native skia requirements
                if ("linux".equalsIgnoreCase(os_name))
                {
                    is = Native.class.getResourceAsStream("/com/brilaro/wdg/native/libskia.so");
                    // libskia keeps its real file name inside the temp directory and is loaded
                    // before wdg, which comes last.
                    loadResourceLib(is, "libskia", ".so", tmpDir.toFile());
                }

                is = Native.class.getResourceAsStream("/com/brilaro/wdg/native/wdg" + extension);
                // Only the wdg resource is checked for presence; a null stream for an earlier
                // resource instead fails during the copy and is rethrown wrapped.
                if (is == null)
                {
                    throw new RuntimeException("the shared library has not been found. Do you have the correct dependency for the current platform?");
                }
                loadResourceLib(is, "wdg", extension, tmpDir.toFile());
            }
        }
        catch (Exception e)
        {
            // Inside a static initializer this surfaces as ExceptionInInitializerError, and later
            // uses of the class then fail as well.
            throw new RuntimeException(e);
        }
    }

    /**
     * Initializes the native data types; callers use it to ensure that this class is loaded.
     */
    public static void ensure()
    {
        // Calling this static method first runs the static initializer above, so the libraries are
        // loaded before these data types initialize.
        DTImageInfo.init();
        DTTypedExif.init();
        DTVideoLength.ensure();
    }

    static void loadResourceLib(InputStream in, String name, String extension, File dir)
    {
        try
        {
            File file;
            // With a directory the file gets the exact name plus extension; without one,
            // createTempFile adds a generated part to the name.
            if (dir != null)
            {
                file = new File(dir, name + extension);
            }
            else
            {
                file = File.createTempFile(name, extension);
            }

            try
            {

                // The stream is closed in the finally block here because transfer leaves it open.
                transfer(in, file);
                System.load(file.getAbsolutePath());
            }
            finally
            {
                if (in != null)
                {
                    in.close();
                }
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Transfers the source input stream into the given file. The input stream is not closed.
     *
     * @param from
     *            the source
     * @param to
     *            the destination
     * @return the number of bytes transferred
     * @throws IOException
     *             if any IO error occurs
     */
    private static long transfer(final InputStream from, final File to) throws IOException
    {
        FileOutputStream os = new FileOutputStream(to);
        try
        {
            return transfer(from, os);
        }
        finally
        {
            os.close();
        }
    }

    /**
     * Returns the whole content.
     *
     * @param in
     *            the source
     * @return the bytes read
     * @throws IOException
     *             if any IO error occurs
     */
    private static byte[] read(InputStream in) throws IOException
    {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        transfer(in, bout);
        return bout.toByteArray();
    }

    private static long transfer(final InputStream from, final OutputStream to) throws IOException
    {
        return transfer(from, to, new byte[32768]);
    }

    /**
     * Copies until read returns -1, writing only the r bytes actually read each time, and returns
     * the byte total; the output is neither flushed nor closed here.
     */
    private static long transfer(final InputStream from, final OutputStream to, final byte[] buf)
            throws IOException
    {
        long total = 0;
        while (true)
        {
            int r = from.read(buf);
            if (-1 == r)
            {
                break;
            }
            to.write(buf, 0, r);
            total += r;
        }
        return total;
    }

    /**
     * Native call that changes the process environment; the callers above ignore its int result.
     */
    public static native int setenv(String key, String value);
}
