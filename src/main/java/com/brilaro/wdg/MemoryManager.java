package com.brilaro.wdg;

import com.brilaro.wdg.internal.Native;
import com.brilaro.wdg.mem.IMallocInterceptor;
import com.brilaro.wdg.mem.NoOpInterceptor;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

/**
 * MemoryManager is a statically accessible static helper class
 */
public class MemoryManager {
    /**
     * A running total of bytes reserved through handleMalloc, lowered again on free.
     */
    private static final AtomicLong sAllocatedBytes = new AtomicLong();
    /**
     * Not volatile. Replacing it while other threads allocate may go unseen by them for a while.
     */
    private static IMallocInterceptor sMallocInterceptor = NoOpInterceptor.getInstance();
    private static final long sCommitLimit;

    static {
        // Loads the native library before any native method below is used, including
        // getPhysicalMemorySize in this block.
        Native.ensure();

        long commitLimit;
        if (RuntimeContext.getVirtualMachine() == RuntimeContext.VM.ANDROID) {
            try {
                // meminfo reports kB
                commitLimit = 1024L * parseLinuxMemInfo().get("CommitLimit");
            } catch (Exception e) {
                LoggerFactory.getLogger(MemoryManager.class).warn("failed to parse meminfo", e);
                commitLimit = getPhysicalMemorySize();
            }
        } else {
            commitLimit = getPhysicalMemorySize();
        }
        sCommitLimit = commitLimit;
    }


    /**
     * This method allows you to intercept every malloc and free operation done. This is not about
     * virtual address space, if you use 64 bit architecture for memory mapped files etc.
     *
     * @param interceptor must not be null.
     */
    public static void setMallocInterceptor(IMallocInterceptor interceptor) {
        if (interceptor == null) {
            throw new NullPointerException();
        }
        sMallocInterceptor = interceptor;
    }

    /**
     * Returns the number of tracked allocated bytes. Note that there is no way to detect pre-allocated
     * memory, if any implementation realises a pooling with old JVM.
     */
    public static long getTotalAllocatedBytes() {
        return sAllocatedBytes.get();
    }

    /**
     * Returns the highest contiguous physical address of RAM . It may be incorrect and predict
     * unavailable pages for implementation specific reasons.
     *
     * @return a value, never 0.
     */
    public static long getPhysicalMemorySize() {
        return nativeGetPhysicalMemorySize();
    }

    /**
     * returns true, if the memory that can be allocated by malloc etc potentially exceeds the
     * amount of physical memory, including swap. Just for info.
     *
     * @see #getMemoryCommitLimit()
     */
    public static boolean isOvercommitting() {
        return sCommitLimit > getPhysicalMemorySize();
    }

    /**
     * Returns the highest virtual memory address, independent from unavailable pages behind or not.
     * In 64-bit architecture, this is a good number, since it is completely independent from the physical layout.
     *
     * @return a value, never 0
     */
    public static long getMemoryCommitLimit() {
        return sCommitLimit;
    }

    private static Map<String, Long> parseLinuxMemInfo() throws IOException {

        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;

            Pattern splitter = Pattern.compile("[ ]+");
            Map<String, Long> map = new TreeMap<>();
            while ((line = reader.readLine()) != null) {
                String[] split = splitter.split(line, 3);
                // A line "MemTotal:    123 kB" splits into "MemTotal:", "123", "kB". The trailing
                // colon is cut off for the key, and the value stays in kB.
                map.put(split[0].substring(0, split[0].length() - 1), Long.parseLong(split[1]));
            }
            return map;
        }

    }

    /**
     * Allocate memory in native, which is unmovable and fixed in the actual absolute pointer. Pay
     * attention to call {@link #free(Pointer)}, otherwise the memory leaks.
     */
    public static Pointer malloc(long numBytes) {
        // The interceptor is asked and the counter raised before the native allocation. A denial
        // throws OutOfMemoryError without allocating anything.
        handleMalloc(numBytes);
        long p = nativeMallocPointer(numBytes);
        return new Pointer(p, numBytes);
    }

    /**
     * A more convenient possibility is to allocate a pointer, which most logical is used to allocate memory that
     * cannot be managed by the JVM by pure space exceeding reasons.
     */
    public static SurrogatePointer malloc(Object caller, long numBytes) {
        handleMalloc(numBytes);
        return SurrogatePointer.create(caller, numBytes);
    }

    /**
     * Only accounts an existing surrogate's length with the interceptor and the counter. No memory
     * is allocated here.
     */
    public static void malloc(SurrogatePointer p) {
        handleMalloc(p.getLength());
    }

    private static void handleMalloc(long newLength) {
        // The interceptor sees the current total and the requested size. Only ALLOW raises the
        // total. Check and add are not atomic together, so concurrent callers may both pass a
        // limit.
        IMallocInterceptor.Alloc beforeMalloc = sMallocInterceptor.beforeMalloc(sAllocatedBytes.get(), newLength);
        switch (beforeMalloc) {
            case ALLOW:
                sAllocatedBytes.addAndGet(newLength);
                break;
            case DENY:
                throw new OutOfMemoryError("memoryTracker intercepted allocation");
            default:
                // Guards against an interceptor returning null or a constant not handled here.
                throw new InternalError();
        }
    }

    /**
     * Frees a previous malloc.
     */
    public static void free(Pointer ptr) {
        // Null or already freed pointers are ignored, so freeing twice does not subtract the
        // length twice.
        if (ptr == null || ptr.isFree()) {
            return;
        }
        nativeFreePointer(ptr.getAddress());
        // The interceptor is notified after the native free, with the already reduced total.
        sAllocatedBytes.addAndGet(-ptr.getLength());
        sMallocInterceptor.afterFree(sAllocatedBytes.get(), ptr.getLength());
        ptr.free();

    }

    public static void free(SurrogatePointer ptr) {

        // Unlike free(Pointer), this has no null or already-freed check, so each call subtracts
        // the length again.
        sAllocatedBytes.addAndGet(-ptr.getLength());
        sMallocInterceptor.afterFree(sAllocatedBytes.get(), ptr.getLength());
        ptr.free();

    }

    public static long getAddress(ByteBuffer byteBuffer) {
        // Only direct buffers have a stable native address.
        if (!byteBuffer.isDirect()) {
            throw new IllegalArgumentException();
        }
        return nativeGetPointerFromByteBuffer(byteBuffer);
    }

    public static ByteBuffer getByteBufferFromAddress(long address, long length) {
        return nativeGetByteBufferFromPointer(address, length);
    }

    public static void memcpy(ByteBuffer source, long sourceOffset, ByteBuffer dest, long destOffset, long numBytes) {
        // Both buffers must be direct, because the native copy works on their addresses.
        if (!source.isDirect()) {
            throw new IllegalArgumentException();
        }
        if (!dest.isDirect()) {
            throw new IllegalArgumentException();
        }
        nativeCopyBB2BB(source, sourceOffset, dest, destOffset, numBytes);

    }

    private static native ByteBuffer nativeMalloc(long size);

    private static native void nativeFree(ByteBuffer bb);

    /**
     * Returns the highest physical address point of RAM. It may be incorrect and predict
     * unavailable pages for implementation specific reasons.
     *
     * @return a value, never 0.
     */
    private static native long nativeGetPhysicalMemorySize();

    private static native long nativeMallocPointer(long size);

    private static native void nativeFreePointer(long address);

    private static native long nativeGetPointerFromByteBuffer(ByteBuffer bb);


    private static native ByteBuffer nativeGetByteBufferFromPointer(long address, long length);


    private static native void nativeCopyBB2BB(ByteBuffer source, long sourceOffset, ByteBuffer dest,
                                               long destOffset, long numBytes);


}
