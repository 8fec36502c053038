/*
 * Exposes the internal array without copying it; only its first size() bytes hold written data.
 */
package de.brilaro.http;

import java.io.ByteArrayOutputStream;

@Deprecated
class BBuffer extends ByteArrayOutputStream
{
	public byte[] getBackingBuffer()
	{
		return buf;
	}
}
