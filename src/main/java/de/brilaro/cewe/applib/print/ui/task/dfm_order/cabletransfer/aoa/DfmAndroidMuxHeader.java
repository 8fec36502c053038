/*
 * Packs and unpacks the fixed 12-byte header of the USB multiplexer packets. The fields come in
 * this order: length 4 bytes, version 1, type 1, source port 2, destination port 2 and reserved 2,
 * which adds up to SIZE.
 */
package de.brilaro.cewe.applib.print.ui.task.dfm_order.cabletransfer.aoa;

import de.brilaro.cewe.applib.print.ui.task.dfm_order.cabletransfer.util.Util;

import java.util.Arrays;

// Header of TCP/IP Multiplexer data packages.
public class DfmAndroidMuxHeader {

	//0 .. 4 bytes
	public int length;
	//4 byte
	public int version;
	//5 byte
	public int type;
	//6 .. 8 bytes
	public int srcPort;
	//8..10 bytes
	public int dstPort;
	//10 .. 12 bytes
	public int reserved;

	/**
	 * Values compared against the type field.
	 */
	public static final int HEADER_TYPE_CONNECT = 1;
	public static final int HEADER_TYPE_CONNECT_FAILED = 2;
	public static final int HEADER_TYPE_CLOSE = 3;
	public static final int HEADER_TYPE_DATA = 4;

	// size of the complete header in bytes
	public static int SIZE = 12;

	/**
	 * Reads each field from its fixed offset with the flag true, the value that toBytes calls
	 * bigEndian; bytes past index 11 are ignored, so a whole packet buffer can be passed.
	 */
	public static DfmAndroidMuxHeader fromBytes(byte[] raw) {

		DfmAndroidMuxHeader packet = new DfmAndroidMuxHeader();

		packet.length = Util.intFromBytes(Arrays.copyOfRange(raw, 0, 4), true);
		packet.version = Util.intFromBytes(Arrays.copyOfRange(raw, 4, 5), true);
		packet.type = Util.intFromBytes(Arrays.copyOfRange(raw, 5, 6), true);
		packet.srcPort = Util.intFromBytes(Arrays.copyOfRange(raw, 6, 8), true);
		packet.dstPort = Util.intFromBytes(Arrays.copyOfRange(raw, 8, 10), true);
		packet.reserved = Util.intFromBytes(Arrays.copyOfRange(raw, 10, 12), true);

		return packet;
	}

	/**
	 * Uses the same order and widths as fromBytes; for example, a type of HEADER_TYPE_DATA becomes
	 * the single byte at offset 5.
	 */
	public byte[] toBytes(boolean bigEndian) {

		return Util.concat(
				Util.bytesFromInt(length, 4, bigEndian),
				Util.bytesFromInt(version, 1, bigEndian),
				Util.bytesFromInt(type, 1, bigEndian),
				Util.bytesFromInt(srcPort, 2, bigEndian),
				Util.bytesFromInt(dstPort, 2, bigEndian),
				Util.bytesFromInt(reserved, 2, bigEndian));
	}

	@Override
	public String toString() {
		return "[Length: " + length + ", version: " + version + ", type: " + type + ", srcPort: " + srcPort + ", dstPort: " + dstPort + ", reserved: " + reserved + "]";
	}

}
