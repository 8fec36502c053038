/*
 * Static helpers that read and write integers, byte arrays and strings on DataInput/DataOutput
 * streams. Varints are little-endian base-128, seven bits per byte with the high bit set on every
 * byte but the last. Signed values are zigzag-mapped first so that small negatives stay short.
 * Arrays and strings carry an unsigned varint byte count in front, so each read method must be
 * paired with its matching write method.
 */
package com.brilaro.wiz.ser;

import io.Streams;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import std.Panic;

/**
 * Utilities for common serialization operations based on DataInputs/DataOutputs
 */
public class Struct {

	private final static Charset CHARSET_UTF8 = Charset.forName("UTF-8");

	private Struct() {
	}

	/**
	 * Writes a signed long value in a compressed variable length encoding, good for low values
	 */
	public static void writeSignedVarLong(final long n, final DataOutput d) throws IOException {
		// Zigzag step: shifting left and XORing with the sign spread over all bits maps 0, -1, 1,
		// -2 to 0, 1, 2, 3, so -1 is written as the single byte 0x01.
		writeUnsignedVarLong((n << 1) ^ (n >> 63), d);
	}

	/**
	 * Writes an unsigned long value in a compressed variable length encoding
	 */
	public static void writeUnsignedVarLong(final long p, final DataOutput d) throws IOException {
		long n = p;
		// Emits the low seven bits with the continuation bit set while higher bits remain, so 300
		// gives 0xAC then 0x02. The unsigned shift zero-fills, which lets a negative input finish
		// after ten bytes.
		while ((n & ~0x7F) != 0) {
			d.writeByte(
					(int) (n & 0x7f) | 0x80
			);

			n >>>= 7;
		}

		d.writeByte((int) n & 0x7f);
	}

	/**
	 * Writes a signed int value in a compressed variable length encoding
	 */
	public static void writeSignedVarInt(final int n, final DataOutput d) throws IOException {
		// Same zigzag mapping as the long form, with bit 31 as the sign.
		writeUnsignedVarInt((n << 1) ^ (n >> 31), d);
	}

	/**
	 * Writes an unsigned int value in a compressed variable length encoding
	 */
	public static void writeUnsignedVarInt(final int p, final DataOutput d) throws IOException {
		int n = p;
		while ((n & ~0x7F) != 0) {
			d.writeByte(
					(n & 0x7f) | 0x80
			);

			n >>>= 7;
		}

		d.writeByte(n & 0x7f);
	}

	public static long readSignedVarLong(final DataInput d) throws IOException {
		final long raw = readUnsignedVarLong(d);
		// Undoes the zigzag: raw 3 gives (-1 ^ 3) >> 1 = -4 >> 1 = -2. The arithmetic shift copies
		// raw's top bit, and the final XOR clears it again, so raw -2 decodes to Long.MAX_VALUE.
		final long temp = (((raw << 63) >> 63) ^ raw) >> 1;
		return temp ^ (raw & 0x8000000000000000L);
	}

	public static long readUnsignedVarLong(final DataInput d) throws IOException {
		long ret = 0;
		int i = 0;
		while (true) {
			final long b = d.readByte();

			// A clear high bit marks the last byte; that byte is then non-negative, so it is
			// shifted in without masking.
			if ((b & 0x80) == 0) {
				return ret | (b << i);
			}

			// Continuation bytes are negative as signed bytes, so the mask drops the sign
			// extension before the group is placed at bit i.
			ret |= (b & 0x7f) << i;
			i += 7;
		}
	}

	public static int readSignedVarInt(final DataInput d) throws IOException {
		final int raw = readUnsignedVarInt(d);
		final int temp = (((raw << 31) >> 31) ^ raw) >> 1;
		return temp ^ (raw & 0x80000000);
	}

	/**
	 * Int version of readUnsignedVarLong; any value written by writeUnsignedVarInt takes one to
	 * five bytes.
	 */
	public static int readUnsignedVarInt(final DataInput d) throws IOException {
		int ret = 0;
		int i = 0;
		while (true) {
			final byte b = d.readByte();

			if ((b & 0x80) == 0) {
				return ret | (b << i);
			}

			ret |= (b & 0x7f) << i;
			i += 7;
		}
	}

	/**
	 * Reads two bytes big-endian as 0 to 65535, high byte first, which matches
	 * DataOutput.writeShort as used by writeUnsignedShort.
	 */
	public static int readUnsignedShort(final DataInput d) throws IOException {
		return ((d.readByte() & 0xFF) << 8) + ((d.readByte() & 0xFF) << 0);
	}

	public static void writeUnsignedShort(final short n, final DataOutput d) throws IOException {
		d.writeShort(n);
	}

	/**
	 * Writes a binary array to the given data output, by default not compressed
	 */
	public static void writeArray(byte[] ar, final DataOutput d) throws IOException {
		writeArray(ar, 0, ar.length, d);
	}

	/**
	 * Writes a binary array to the given data output, by default not compressed
	 */
	public static void writeArray(byte[] data, int offset, int len, final DataOutput d) throws IOException {
		// The length goes first as an unsigned varint so that readArray knows how many bytes
		// follow; a 300-byte slice costs two prefix bytes.
		writeUnsignedVarInt(len, d);
		d.write(data, offset, len);
	}

	/**
	 * Reads a binary from the given input and returns the number of bytes read
	 *
	 * @param array  the array to fill
	 * @param offset at which offset the array will be filled
	 * @param d      the given input
	 * @return number of bytes filled in the array starting at the offset
	 * @throws IOException
	 */
	public static int readArray(byte[] array, int offset, final DataInput d) throws IOException {
		// The caller must size array to hold num bytes starting at offset; readFully throws
		// EOFException if the input ends first.
		final int num = Struct.readUnsignedVarInt(d);
		d.readFully(array, offset, num);
		return num;
	}

	/**
	 * Reads a binary into a byte array from the given input.
	 *
	 * @param d the given input
	 */
	public static byte[] readArray(final DataInput d) throws IOException {
		// Allocates exactly the prefixed length, so an empty array round-trips as the single
		// prefix byte 0.
		final int num = Struct.readUnsignedVarInt(d);
		byte[] data = new byte[num];
		d.readFully(data);
		return data;
	}

	/**
	 * Writes the given string in UTF8 encoding to the given data output
	 */
	public static void writeUTF(final String s, final DataOutput d) throws IOException {
		// Unlike DataOutput.writeUTF, this writes standard UTF-8 with a varint byte count instead
		// of modified UTF-8 with a two-byte length, so only readUTF here reads it back.
		byte[] ar = s.getBytes(CHARSET_UTF8);
		writeArray(ar, 0, ar.length, d);
	}

	public static byte[] bytesOf(final String s) {
		return s.getBytes(CHARSET_UTF8);
	}

	public static byte[] bytesOf(final float val) {
		return bytesOf(Float.floatToIntBits(val));
	}

	public static byte[] bytesOf(final double val) {
		return bytesOf(Double.doubleToLongBits(val));
	}

	/**
	 * Big-endian, so 0x01020304 gives {1, 2, 3, 4}, the same layout that DataOutput.writeInt
	 * produces.
	 */
	public static byte[] bytesOf(int v) {
		byte[] buf = new byte[4];
		buf[0] = (byte) (v >>> 24);
		buf[1] = (byte) (v >>> 16);
		buf[2] = (byte) (v >>> 8);
		buf[3] = (byte) (v >>> 0);
		return buf;
	}

	public static byte[] bytesOf(long v) {
		byte[] buf = new byte[8];
		buf[0] = (byte) (v >>> 56);
		buf[1] = (byte) (v >>> 48);
		buf[2] = (byte) (v >>> 40);
		buf[3] = (byte) (v >>> 32);
		buf[4] = (byte) (v >>> 24);
		buf[5] = (byte) (v >>> 16);
		buf[6] = (byte) (v >>> 8);
		buf[7] = (byte) (v >>> 0);

		return buf;
	}


	/**
	 * Returns the zigzag varint form of i as a standalone array, for example one byte 0x01 for -1;
	 * the IOException declared by the DataOutputStream API is rethrown as Panic.
	 */
	public static byte[] varBytesOf(final int i) {
		try {
			Streams.ByteArrayOutputStream b = new Streams.ByteArrayOutputStream(8);
			DataOutputStream data = new DataOutputStream(b);

			Struct.writeSignedVarInt(i, data);
			data.flush();

			return b.toByteArray();
		} catch (IOException e) {
			throw new Panic(e);
		}
	}

	public static byte[] varBytesOf(final long i) {
		try {
			Streams.ByteArrayOutputStream b = new Streams.ByteArrayOutputStream(8);
			DataOutputStream data = new DataOutputStream(b);

			writeSignedVarLong(i, data);
			data.flush();

			return b.toByteArray();
		} catch (IOException e) {
			throw new Panic(e);
		}
	}

	/**
	 * Reads from the given data input a UTF8 string
	 */
	public static String readUTF(final DataInput d) throws IOException {
		// Mirror of writeUTF; the length counts bytes, not characters.
		final int num = Struct.readUnsignedVarInt(d);
		byte[] ar = new byte[num];
		d.readFully(ar, 0, num);
		return new String(ar, CHARSET_UTF8);
	}
}
