/*
 * Lets a producer tell a consumer the total byte count to expect.
 */
package de.brilaro.core.io;

/**
 * A stream consumer which knows how many bytes it will receive in total.
 */
public interface ExpectedBytesConsumer {

    long getExpectedTotalBytes();

    void setExpectedTotalBytes(long value);
}
