package de.brilaro.http;

/**
 * A stream consumer may implement this interface, if it can be surely estimated, how much bytes are written in total.
 */
@Deprecated
public interface ExpectedBytesConsumer
{
	/**
	 * The total number of bytes the consumer will receive.
	 */
	public long getExpectedTotalBytes();

	public void setExpectedTotalBytes(long value);
}
