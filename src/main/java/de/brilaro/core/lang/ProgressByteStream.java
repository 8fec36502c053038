/*
 * A carrier for byte-transfer progress, holding an immutable count of bytes moved so far and an
 * expected total.
 */
package de.brilaro.core.lang;

/**
 * Progress of a byte stream transfer.
 */
public class ProgressByteStream {

    /**
     * Bytes transferred of a total.
     */
    public static class ProgressBytes {
        /**
         * Both values are fixed at construction. A new object is needed for each progress step.
         */
        private final long mTransferred;
        private final long mTotal;

        public ProgressBytes(long transferred, long total) {
            mTransferred = transferred;
            mTotal = total;
        }

        public long getTransferred() {
            return mTransferred;
        }

        public long getTotal() {
            return mTotal;
        }
    }
}
