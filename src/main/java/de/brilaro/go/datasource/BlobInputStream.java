/*
 * Adapts a Blob to InputStream; a failure that Vfs.isErr matches with code 248 is reported as end
 * of stream, and every other failure is wrapped in an IOException.
 */
package de.brilaro.go.datasource;

import de.brilaro.cewe.vfs.Blob;
import de.brilaro.cewe.vfs.Vfs;

import java.io.IOException;
import java.io.InputStream;

public class BlobInputStream extends InputStream {
	private final byte[] tmp=new byte[1];
	private final Blob blob;

	public BlobInputStream(Blob blob) {
		this.blob = blob;
	}

	@Override
	public int read() throws IOException {
		// A single byte is read through the one-byte buffer held in a field; zero or negative
		// counts map to -1.
		int n = read(tmp);
		if (n <= 0) {
			return -1;
		}
		// Masking gives 0 to 255, so a byte 0xFF returns 255 rather than the -1 end marker.
		return tmp[0] & 0xFF;
	}

	@Override
	public int read(byte[] b) throws IOException {
		try {
			// The long count from the blob is narrowed to int.
			return (int) blob.read(b);
		}catch (Exception e){
			if(Vfs.isErr(e,248L)){
				return -1;
			}
			throw new IOException(e);
		}
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (off < 0 || len + off > b.length) {
			throw new IndexOutOfBoundsException(off + " + " + len + " > " + b.length);
		}
		try {
			return blob.readSlice(b, off, len);
		}catch (Exception e){
			if(Vfs.isErr(e,248L)){
				return -1;
			}
			throw new IOException(e);
		}
	}

	@Override
	public void close() throws IOException {
		try {
			// The finally block closes the blob even if super.close throws.
			super.close();
		}finally {
			try {
				blob.close();
			}catch (Exception e){
				throw new IOException(e);
			}
		}
	}
}
