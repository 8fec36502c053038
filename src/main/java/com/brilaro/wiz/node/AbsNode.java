/*
 * Provides the shared binary framing for every node type. Subclasses supply the payload through
 * onWrite and onRead, and can add a separate invariant section through hasInvariantData with
 * onWriteInvariant and onReadInvariant. A node is filled in one of two ways: init, then a subclass
 * initializer, then write; or read, after a caller such as FactoryNodes.parse has already consumed
 * the leading type byte. write hashes the uncompressed payload, compresses it according to the
 * configured Compression, then emits the header, the payload and the invariant section; read
 * reverses these steps. Temporary byte arrays come from the options' array pool and are returned
 * after use.
 */
package com.brilaro.wiz.node;

import com.brilaro.wiz.Compression;
import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Node;
import com.brilaro.wiz.NodeType;
import com.brilaro.wiz.Options;
import com.brilaro.wiz.compression.Snappy;

import io.Streams;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import std.HashCalculator;
import std.Lang;
import std.Panic;

/**
 * A node represents a unit on the logical layer having a fixed structure.
 */
/* package*/ abstract  class AbsNode implements Node {


  private static final boolean BUFFER_UNCOMPRESSED = true;
  // initialization parameters
  private Options options;
  /**
   * Set by init or read. write may replace AutoGZIP with GZIP or None, so after write this holds
   * the compression actually stored.
   */
  private Compression compression;

  // output information
  private Hash hash;

  /**
   * Byte count of the payload as stored, after compression; equals sizeUncompressed when
   * compression is None.
   */
  private int sizeCompressed;
  /**
   * Byte count of the payload produced by onWrite or handed to onRead, not counting the invariant
   * section; getSize returns it.
   */
  private int sizeUncompressed;
  private NodeType type;


  /**
   * Prepares a node for writing; the subclass must still set its content before write is called.
   */
  void init(Options options, NodeType nodeType, Compression compression) {
    this.options = options;
    this.type = nodeType;
    this.compression = compression;
  }

  /**
   * Reads everything after the type byte, which the caller has already read and passes in as
   * nodeType.
   */
  void read(Options opts, NodeType nodeType, DataInput in) throws IOException {
    this.options = opts;
    options.getProfiler().start(getClass(), "read(Options,NodeType,DataInput)");
    try {
      this.type = nodeType;
      // The hash has no length prefix, so its width comes from the configured hash algorithm and
      // must match the writer's.
      int hashLen = opts.getHashAlgorithm().getSize();
      byte[] buf = new byte[hashLen];
      in.readFully(buf);
      this.hash = new Hash(buf);
      sizeCompressed = checkSize(in.readInt());
      // Only SNAPPY, GZIP and None are handled here; AutoGZIP never appears in the stream because
      // write resolves it to GZIP or None first.
      compression = Compression.fromId(in.readByte());
      switch (compression) {
        case SNAPPY:
          // Compressed formats carry the uncompressed length, which sizes the Snappy output array.
          sizeUncompressed = checkSize(in.readInt());
          byte[] snappyIn = getOptions().getArrayPool().alloc(sizeCompressed);
          in.readFully(snappyIn, 0, sizeCompressed);
          byte[] snappyOut = getOptions().getArrayPool().alloc(sizeUncompressed);
          Snappy.getSnappy().uncompress(snappyIn, 0, sizeCompressed, snappyOut, 0);
          // onRead sees only the decompressed payload, bounded by sizeUncompressed rather than by
          // the array length.
          onRead(new DataInputStream(new ByteArrayInputStream(snappyOut, 0, sizeUncompressed)), sizeUncompressed);
          getOptions().getArrayPool().free(snappyIn);
          getOptions().getArrayPool().free(snappyOut);
          break;
        case GZIP:
          sizeUncompressed = checkSize(in.readInt());

          byte[] gzipIn = getOptions().getArrayPool().alloc(sizeCompressed);
          in.readFully(gzipIn, 0, sizeCompressed);

          // The GZIP path does not use the uncompressed length from the header. It inflates into a
          // pooled buffer of the maximum block size and passes onRead the byte count actually
          // produced.
          Streams.ByteArrayOutputStream out = new Streams.ByteArrayOutputStream(getOptions().getArrayPool().alloc(getOptions().getMaxBlockSize()));
          GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(gzipIn, 0, sizeCompressed));
          Streams.transfer(gzip, out);
          gzip.close();

          byte[] buffer = out.getBackingArray();
          int ulen = out.size();
          onRead(new DataInputStream(new ByteArrayInputStream(buffer, 0, ulen)), ulen);
          getOptions().getArrayPool().free(gzipIn);
          getOptions().getArrayPool().free(buffer);
          break;
        case None:
          // Uncompressed nodes have no uncompressed-length field, so the stored size doubles as
          // the payload size.
          sizeUncompressed = sizeCompressed;

          byte[] byteBuf = getOptions().getArrayPool().alloc(sizeCompressed);
          in.readFully(byteBuf, 0, sizeCompressed);
          onRead(new DataInputStream(new ByteArrayInputStream(byteBuf, 0, sizeCompressed)), sizeCompressed);
          getOptions().getArrayPool().free(byteBuf);
          break;
        default:
          throw new Panic();
      }
      // The invariant section follows the compressed part and is read straight from the input,
      // with its own length prefix.
      if (hasInvariantData()) {
        onReadInvariant(in, checkSize(in.readInt()));
      }
    } finally {
      getOptions().getProfiler().stop();
    }
  }

  /**
   * Rejects negative lengths read from the stream before they reach allocation or readFully, e.g.
   * -1 throws IOException; zero passes.
   */
  private static int checkSize(int size) throws IOException {
    if (size < 0) {
      throw new IOException("invalid node size: " + size);
    }
    return size;
  }

  /**
   * Layout: type, hash, compressed size, compression id, uncompressed size (only if compressed),
   * payload, then invariant length and invariant data (only if the node has invariant data).
   */
  void write(DataOutput output) throws IOException {
    // Writes the node and, as a side effect, sets hash, sizeCompressed, sizeUncompressed and
    // possibly compression.
    options.getProfiler().start(getClass(), "write(DataOutput)");
    try {
      int fullLen;
      byte[] fullData;
      {
        // serialize payload
        Streams.ByteArrayOutputStream buf = new Streams.ByteArrayOutputStream(getOptions().getArrayPool().alloc(getOptions().getMaxBlockSize()));
        try {
          DataOutputStream out = new DataOutputStream(buf);
          options.getProfiler().start(getClass(), "->payload");
          onWrite(out);
          out.flush();
        } finally {
          options.getProfiler().stop();
        }

        fullData = buf.getBackingArray();
        fullLen = buf.size();
        options.getProfiler().start(getClass(), "hc->update");
        try {
          // calculate hash,uncompressed of node inclusive type
          HashCalculator hashCalculator = Lang.getHashCalculator(options.getHashAlgorithm());
          // The hash covers the type, the uncompressed payload bytes and their length. It
          // therefore does not depend on compression and leaves out the invariant section.
          hashCalculator.update(getType());
          hashCalculator.update(fullData, 0, fullLen);
          hashCalculator.update(fullLen);
          this.hash = new Hash(hashCalculator.getHashBytes());
        } finally {
          options.getProfiler().stop();
        }
      }

      // compress payload
      sizeUncompressed = fullLen;
      byte[] compressedData = null;
      switch (compression) {
        case AutoGZIP:
        case GZIP:
          Streams.ByteArrayOutputStream out = new Streams.ByteArrayOutputStream(getOptions().getArrayPool().alloc(getOptions().getMaxBlockSize()));
          GZIPOutputStream gzip = new GZIPOutputStream(out);
          gzip.write(fullData, 0, fullLen);
          gzip.finish();
          // GZIP always keeps the compressed bytes; AutoGZIP keeps them only when they are small
          // enough.
          if (compression == Compression.GZIP) {
            compressedData = out.getBackingArray();
            fullLen = out.size();

          } else {
            // Ratio of compressed to uncompressed size, e.g. 900 of 1000 bytes gives 0.9. Above
            // the configured threshold the payload is stored uncompressed and compression becomes
            // None; otherwise it becomes GZIP. An empty payload gives an infinite ratio and so is
            // stored uncompressed.
            float ratio = (float) out.size() / fullLen;
            if (ratio > options.getAutoCompressionThreshold()) {
              compression = Compression.None;
              compressedData = fullData;
            } else {
              compressedData = out.getBackingArray();
              fullLen = out.size();
              compression = Compression.GZIP;
            }
          }
          break;
        case SNAPPY:
          options.getProfiler().start(getClass(), "->snappy");
          try {
            // The target array is sized to Snappy's worst-case length for this input, and compress
            // returns the bytes actually used, which become fullLen.
            compressedData = getOptions().getArrayPool().alloc(Snappy.getSnappy().getMaxCompressedLength(sizeUncompressed));
            fullLen = Snappy.getSnappy().compress(fullData, 0, fullLen, compressedData, 0);
          } finally {
            options.getProfiler().stop();
          }
          break;
        case None:
          compressedData = fullData;
          break;
        default:
          throw new Panic();
      }
      // From here on fullLen is the stored payload length, whichever branch ran.
      sizeCompressed = fullLen;

      // write compressed part
      options.getProfiler().start(getClass(), "buf->write");
      try {
        // Both branches emit the same byte layout; the buffered one assembles it in a pooled array
        // and hands it to output in a single write.
        if (options.isFullyBufferedNodeWrite()) {
          Streams.ByteArrayOutputStream buf = new Streams.ByteArrayOutputStream(getOptions().getArrayPool().alloc(getOptions().getMaxBlockSize()));
          DataOutputStream out = new DataOutputStream(buf);
          // The type byte is written here but read does not consume it; FactoryNodes.parse reads
          // it to choose the subclass.
          out.writeByte(getType().getId());
          Streams.writeBytes(out, hash);
          out.writeInt(sizeCompressed);
          out.writeByte(compression.getId());
          // Matches read, which expects this field for every compression except None.
          if (compression != Compression.None) {
            out.writeInt(sizeUncompressed);
          }
          out.write(compressedData, 0, fullLen);
          // Payload arrays go back to the pool once copied out. compressedData is freed separately
          // only when it is a different array, so an uncompressed node does not free the same
          // array twice.
          getOptions().getArrayPool().free(fullData);
          if (fullData != compressedData) {
            getOptions().getArrayPool().free(compressedData);
          }

          // Invariant data is serialized into its own buffer so that its length can be written
          // before it; it is never compressed or hashed.
          if (hasInvariantData()) {
            Streams.ByteArrayOutputStream invBuf = new Streams.ByteArrayOutputStream(getOptions().getArrayPool().alloc(getOptions().getMaxBlockSize()));
            DataOutputStream invOut = new DataOutputStream(invBuf);
            onWriteInvariant(invOut);
            invOut.flush();
            byte[] invData = invBuf.getBackingArray();
            int invLen = invBuf.size();
            out.writeInt(invLen);
            out.write(invData, 0, invLen);
            getOptions().getArrayPool().free(invBuf.getBackingArray());
          }
          out.flush();
          byte[] data = buf.getBackingArray();
          output.write(data, 0, buf.size());
          getOptions().getArrayPool().free(buf.getBackingArray());
        } else {
          // Same fields as above, written directly to output one call at a time.
          output.writeByte(getType().getId());
          Streams.writeBytes(output, hash);
          output.writeInt(sizeCompressed);
          output.writeByte(compression.getId());
          if (compression != Compression.None) {
            output.writeInt(sizeUncompressed);
          }
          output.write(compressedData, 0, fullLen);
          getOptions().getArrayPool().free(fullData);
          if (fullData != compressedData) {
            getOptions().getArrayPool().free(compressedData);
          }
          if (hasInvariantData()) {
            Streams.ByteArrayOutputStream invOut = new Streams.ByteArrayOutputStream(getOptions().getArrayPool().alloc(getOptions().getMaxBlockSize()));
            DataOutputStream invOutStream = new DataOutputStream(invOut);
            onWriteInvariant(invOutStream);
            invOutStream.flush();
            byte[] invData = invOut.getBackingArray();
            output.writeInt(invOut.size());
            output.write(invData, 0, invOut.size());
            getOptions().getArrayPool().free(invOut.getBackingArray());
          }
        }
      } finally {
        this.options.getProfiler().stop();
      }
    } finally {
      options.getProfiler().stop();
    }
  }

  /**
   * Must write the node's payload; these bytes determine the hash.
   */
  abstract protected void onWrite(DataOutput output) throws IOException;

  /**
   * Receives a stream over the uncompressed payload and its length in bytes.
   */
  abstract protected void onRead(DataInput input, int len) throws IOException;

  /**
   * Called only when hasInvariantData is true; len is the invariant section length read from the
   * stream.
   */
  protected void onReadInvariant(DataInput input, int len) throws IOException {
    // empty on purpose
  }

  protected void onWriteInvariant(DataOutput output) throws IOException {
    // empty on purpose
  }

  @Override
  public long getSize() {
    return sizeUncompressed;
  }


  @Override
  public Compression getCompression() {
    return compression;
  }


  @Override
  public Options getOptions() {
    return options;
  }

  @Override
  public Hash getHash() {
    if (hash != null) {
      return hash;
    }

    throw new Panic("hash is only available after bufferRead or write");
  }

  @Override
  public NodeType getType() {
    return type;
  }

  /**
   * read and write add the invariant section only when this returns true, so a subclass returning
   * true must override both invariant hooks so that they agree.
   */
  protected boolean hasInvariantData() {
    return false;
  }
}
