/*
 * Builds nodes of each type, fills them from caller data, and serializes them to a DataOutput or
 * an in-memory buffer; it also parses serialized nodes back. Every write method follows the same
 * order: construct, init with options, type and compression, call the type-specific initializer,
 * then write, which also computes the node's hash. Index, hash list and blob nodes are always
 * created with Compression.None, while tree, commit and meta nodes use the compression from the
 * options. parse reads the leading type byte itself and passes the rest of the stream to the node.
 */
package com.brilaro.wiz.node;

import com.brilaro.wiz.Compression;
import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Node;
import com.brilaro.wiz.NodeType;
import com.brilaro.wiz.Options;
import com.brilaro.wiz.tree.Tree;

import io.Streams;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import std.BinaryArrayList;
import std.Panic;

/**
 * Offers the methods to create new logical nodes.
 */
public class FactoryNodes {

  private final Options options;

  /**
   * Controls whether an input array is copied or shared by the node that keeps it.
   */
  public enum ArrayOption {
    /**
     * Copies the source array.
     */
    Copy {
      @Override
      byte[] get(byte[] src) {
        return Arrays.copyOf(src, src.length);
      }
    },
    /**
     * Keeps a reference, you must provide immutability yourself.
     */
    Reference {
      @Override
      byte[] get(byte[] src) {
        return src;
      }
    };

    abstract byte[] get(byte[] src);
  }


  public FactoryNodes(Options options) {
    this.options = options;
  }

  public NodeIndex writeIndex(DataOutput output, Hash blockSize, BinaryArrayList<NodeIndex.IndexEntry> indexEntries, ArrayOption copyIndexEntries) throws IOException {
    // With Copy, the entries are copied into a new list wrapped with NodeIndex.CMP; with
    // Reference, the caller's list is used as is.
    BinaryArrayList<NodeIndex.IndexEntry> arr = copyIndexEntries == ArrayOption.Copy
        ? BinaryArrayList.wrap(new ArrayList<>(indexEntries), NodeIndex.CMP)
        : indexEntries;
    NodeIndex n = new NodeIndex();
    n.init(options, NodeType.Index, Compression.None);
    n.initIndex(blockSize, arr);
    n.write(output);
    return n;
  }

  public NodeBlock writeBlock(DataOutput output, Compression compression, byte[] data, ArrayOption copyData) throws IOException {
    // With Reference, the node holds the caller's array itself.
    data = copyData.get(data);
    NodeBlock n = new NodeBlock();
    n.init(options, NodeType.Block, compression);
    n.initBlock(data);
    n.write(output);
    return n;
  }

  /**
   * Creates a {@link NodeBlock} from the first len bytes of data and serializes it into a buffer.
   */
  public BufferedNode<NodeBlock> bufferBlock(Compression compression, byte[] data, int len) throws IOException {
    // Always copies exactly len bytes, so the block ignores anything past len; a len larger than
    // data.length pads with zeros, as Arrays.copyOf does.
    data = Arrays.copyOf(data, len);
    NodeBlock n = new NodeBlock();
    n.init(options, NodeType.Block, compression);
    n.initBlock(data);
    // The serialized bytes are the first out.size() bytes of the backing array, which is why the
    // size is passed along with it.
    Streams.ByteArrayOutputStream out = new Streams.ByteArrayOutputStream();
    DataOutputStream dout = new DataOutputStream(out);
    n.write(dout);
    dout.flush();
    return new BufferedNode<NodeBlock>(n, out.getBackingArray(), out.size());
  }


  public BufferedNode<NodeTree> bufferTree(Tree tree) throws IOException {
    NodeTree tNode = new NodeTree();
    // Unlike writeTree, the serialized tree stays in memory for the caller to emit later.
    tNode.init(options, NodeType.Tree, options.getCompression());
    tNode.initTree(tree);
    Streams.ByteArrayOutputStream out = new Streams.ByteArrayOutputStream();
    DataOutputStream dout = new DataOutputStream(out);
    tNode.write(dout);
    dout.flush();
    return new BufferedNode<>(tNode, out.getBackingArray(), out.size());
  }


  /**
   * Writes an already initialized node again; a node that does not extend AbsNode fails the cast.
   */
  public Node writeNode(DataOutput out, Node node) throws IOException {
    ((AbsNode) node).write(out);
    return node;
  }


  public NodeHashList writeHashList(DataOutput out, List<Hash> hashes) throws IOException {
    Hash[] arr = hashes.toArray(new Hash[hashes.size()]);
    NodeHashList nodeHashList = new NodeHashList();
    nodeHashList.init(options, NodeType.HashList, Compression.None);
    nodeHashList.initHashList(arr);
    nodeHashList.write(out);
    return nodeHashList;
  }


  public NodeBlob writeBlobReference(DataOutput out, Hash streamHash, long streamLength, Hash rootNode) throws IOException {
    NodeBlob nodeBlob = new NodeBlob();
    nodeBlob.init(options, NodeType.Blob, Compression.None);
    nodeBlob.initBlobReference(streamHash, streamLength, rootNode);
    nodeBlob.write(out);
    return nodeBlob;
  }

  /**
   * The blob node itself is uncompressed; initBlobEmbedded decides separately, from the options,
   * whether the embedded bytes are Snappy-encoded.
   */
  public NodeBlob writeBlobEmbedded(DataOutput out, byte[] data, int off, int len) throws IOException {
    NodeBlob nodeBlob = new NodeBlob();
    nodeBlob.init(options, NodeType.Blob, Compression.None);
    nodeBlob.initBlobEmbedded(data, off, len);
    nodeBlob.write(out);
    return nodeBlob;
  }


  public NodeTree writeTree(DataOutput out, Tree tree) throws IOException {
    NodeTree nodeTree = new NodeTree();
    nodeTree.init(options, NodeType.Tree, options.getCompression());
    nodeTree.initTree(tree);
    nodeTree.write(out);
    return nodeTree;
  }

  public NodeCommit writeCommit(DataOutput out, NodeCommit.Commit commitInfo) throws IOException {
    NodeCommit nodeCommit = new NodeCommit();
    nodeCommit.init(options, NodeType.Commit, options.getCompression());
    nodeCommit.initCommit(commitInfo);
    nodeCommit.write(out);
    return nodeCommit;
  }

  public NodeWizMeta writeWizMeta(DataOutput out, NodeWizMeta.WizMeta info) throws IOException {
    NodeWizMeta nodeWizMeta = new NodeWizMeta();
    nodeWizMeta.init(options, NodeType.WizMeta, options.getCompression());
    nodeWizMeta.initMeta(info);
    nodeWizMeta.write(out);
    return nodeWizMeta;
  }

  public void writeRaw(DataOutput out, RawNode rawNode) throws IOException {
    rawNode.write(options, out);
  }


  /**
   * Serializes the node into a throwaway pooled buffer only for the side effect of write. That
   * call sets the node's hash and sizes and may change its compression; the bytes themselves are
   * discarded.
   */
  public void calculateHash(Node node) {
    options.getProfiler().start(getClass(), "calculateHash(Node)");
    try {
      byte[] bufData = options.getArrayPool().alloc(options.getMaxBlockSize());
      try {


        Streams.ByteArrayOutputStream bufOut = new Streams.ByteArrayOutputStream(bufData);
        DataOutputStream tmpOut = new DataOutputStream(bufOut);
        try {
          ((AbsNode) node).write(tmpOut);
        } catch (IOException e) {
          // An IOException here becomes an unchecked Panic, so callers need not handle it.
          throw new Panic();
        }
      } finally {
        options.getArrayPool().free(bufData);
      }
    } finally {
      options.getProfiler().stop();
    }
  }

  public Node parse(DataInput in) throws IOException {
    AbsNode node;
    // The type byte is consumed here, before read, which expects the stream to start at the hash.
    NodeType type = NodeType.fromId(in.readByte());
    switch (type) {
      case Index:
        node = new NodeIndex();
        break;
      case Block:
        node = new NodeBlock();
        break;
      case HashList:
        node = new NodeHashList();
        break;
      case Blob:
        node = new NodeBlob();
        break;
      case Tree:
        node = new NodeTree();
        break;
      case Commit:
        node = new NodeCommit();
        break;
      case Forks:
        node = new NodeForks();
        break;
      case WizMeta:
        node = new NodeWizMeta();
        break;
      case Attributes:
        node = new NodeAttributes();
        break;
      default:
        throw new Panic();
    }
    node.read(options, type, in);
    return node;
  }


  public StatNode parseStat(DataInput in, @Nullable StatNode reuse) throws IOException {
    // Only blob nodes can be parsed as statistics; any other type throws Panic, and a supplied
    // reuse object must be a StatNodeBlob.
    NodeType type = NodeType.fromId(in.readByte());
    switch (type) {
      case Blob:
        if (reuse == null) {
          reuse = new StatNodeBlob();
        }
        ((StatNodeBlob) reuse).read(options, type, in);
        break;
      default:
        throw new Panic();
    }

    return reuse;
  }

  public RawNode parseRaw(DataInput in, @Nullable RawNode reuse) throws IOException {
    // A null reuse allocates a new RawNode; otherwise the given one is refilled and returned.
    if (reuse == null) {
      reuse = new RawNode();
    }
    reuse.read(options, in);

    return reuse;
  }
}
