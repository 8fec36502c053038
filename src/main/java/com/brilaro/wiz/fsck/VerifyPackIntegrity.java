/*
 * Checks every pack file under the root directory in turn: after a fixed header, it reads node
 * after node up to the end of the file, recomputes each node's hash and compares it with the
 * stored one. While scanning it tallies counts per node type, byte totals and hash occurrences,
 * records the offset of each non-index node, and feeds those hashes into a running pack hash.
 * Afterwards the last index node read is checked against these records. Mismatches are reported
 * and scanning goes on; only a bad header ends that file's check.
 */
package com.brilaro.wiz.fsck;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Node;
import com.brilaro.wiz.NodeType;
import com.brilaro.wiz.Options;
import com.brilaro.wiz.node.FactoryNodes;
import com.brilaro.wiz.node.NodeBlob;
import com.brilaro.wiz.node.NodeBlock;
import com.brilaro.wiz.node.NodeIndex;
import com.brilaro.wiz.pack.PackFileWriter;

import io.Base16;
import io.RandomAccess;
import io.Streams;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import std.Lang;

/**
 * Scrubs over all potential pack files (/packs/*) and verifies their correctness. This does
 * not mean that the wiz repository is consistent. If errors occur, it is likely a low level
 * filesystem corruption
 */
class VerifyPackIntegrity implements Verifier {
	private final static int VERSION = 1;
	/**
	 * A pack starts with these four bytes, followed by a four-byte version number.
	 */
	private final static byte[] MAGIC = {'p', 'a', 'c', 'k'};

	@Override
	public void verify(Options opts, File rootDir, PrintOut out) throws IOException {
		// let's simply scrub over all nodes
		for (File file : Util.getPackFiles(rootDir)) {
			out.verbose("parsing {}", file);
			checkPackFile(opts, file, out);
		}
	}

	private void checkPackFile(Options opts, File file, PrintOut out) throws IOException {
		FactoryNodes nodeProducer = new FactoryNodes(opts);
		RandomAccess ra = Streams.openRandomAccessFile(file, Streams.OpenMode.R);
		try {
			ra.setPosition(0);

			byte[] magic = new byte[MAGIC.length];
			ra.readFully(magic);
			if (!Arrays.equals(MAGIC, magic)) {
				out.err("not a Pack-file: {}", Base16.encode(magic));
				return;
			}
			int ver = ra.readInt();
			if (ver != VERSION) {
				out.err("version not supported: {}", ver);
				return;
			}
			//nodes
			Map<NodeType, Long> nodeCnt = new HashMap<>();
			// Every type starts at zero, so the increment below never reads a missing count.
			for (NodeType t : NodeType.values()) {
				nodeCnt.put(t, 0L);
			}
			//counts how often each hash occurs
			Map<Hash, Long> hashCollisionMap = new HashMap<>();
			//hash, offset
			Map<Hash, Long> offsets = new HashMap<>();
			out.verbose("fsck: version {}", ver);
			// Seeking to the end gives the file size that bounds the scan; the position is then
			// reset to just past the header, which is 4 magic bytes plus the 4-byte version.
			ra.seek(0, RandomAccess.Origin.SEEK_END);
			long size = ra.getPosition();
			out.verbose("total size: {}", size);
			ra.setPosition(MAGIC.length + 4);
			long nodes = 0;
			long totalBufferSize = 0;
			long totalBlobEmbedded = 0;
			NodeIndex index = null;
			PackFileWriter.PackFileHashCalculator cc = PackFileWriter.PackFileHashCalculator.createPack(opts);
			while (ra.getPosition() < size) {
				// A node read after an index is only reported, and scanning continues.
				if (index != null) {
					out.err("index node should be the last node, pack is probably corrupted");
				}
				long offset = ra.getPosition();
				Node node = nodeProducer.parse(ra);
				nodeCnt.put(node.getType(), nodeCnt.get(node.getType()) + 1);
				// Offsets and the pack hash take hashes in file order, leaving out index nodes.
				if (node.getType() != NodeType.Index) { //the index does not list itself
					offsets.put(node.getHash(), offset);
					cc.add(node.getHash());
				}
				// The stored hash must be read first, because calculateHash replaces it on the
				// node.
				Hash actualHash = node.getHash();
				nodeProducer.calculateHash(node);
				Hash calculatedHash = node.getHash();
				if (Lang.memcmp(actualHash, calculatedHash) == 0) {
					out.verbose("Ok: {} [{}]", node.getHash(), node.getType());
				} else {
					out.err("Fail: checksum mismatch @" + offset + " node[" + node.getType() + "]: " + actualHash + " vs " + calculatedHash);
				}
				if (hashCollisionMap.containsKey(node.getHash())) {
					hashCollisionMap.put(node.getHash(), hashCollisionMap.get(node.getHash()) + 1);
				} else {
					hashCollisionMap.put(node.getHash(), 1L);
				}

				nodes++;
				switch (node.getType()) {
					case Blob:
						NodeBlob blob = (NodeBlob) node;
						switch (blob.getEncoding()) {
							case Embedded:
								totalBlobEmbedded += blob.bufferSize();
								break;
							default:
						}
						break;
					case Block:
						NodeBlock block = (NodeBlock) node;
						totalBufferSize += block.bufferSize();
						break;
					case Index:
						index = (NodeIndex) node;
						break;
				}
			}

			//must be index and must have correct count

			long idxDeleted = 0;
			if (index != null) {
				// The index node is counted in nodes itself, so with 5 nodes read, including one
				// index, the index must list 4 entries.
				if (index.getEntries() != nodes - 1) {
					out.err("Fail: index has " + index.getEntries() + " entries but should be " + (nodes - 1));
				}
				for (Map.Entry<Hash, Long> e : offsets.entrySet()) {
					NodeIndex.IndexEntry inIndex = index.get(e.getKey());
					if (inIndex == null) {
						out.err("Fail: the node is missing in index: " + e.getKey());
						continue;
					} else if (inIndex.isDeleted()) {
						idxDeleted++;
					}
					if (!e.getValue().equals(inIndex.getOffset())) {
						out.err("Fail: the node offset(" + inIndex.getOffset() + ") in index is wrong: " + e.getKey() + ". Should be " + e.getValue());
					}

				}

				//check that the hash of the entries is correct
				if (Lang.memcmp(cc.getCurrentHash(), index.getEntriesHash()) != 0) {
					out.err("Fail: index checksum mismatch, pack is probably corrupted");
				} else {
					out.verbose("Ok: index entries " + index.getEntries() + " -> " + index.getEntriesHash());
				}
			} else {
				out.err("file has no index node, pack is probably truncated");
			}

			//report more nodes with same hash for analyze
			long totalColl = 0;
			for (Map.Entry<Hash, Long> e : hashCollisionMap.entrySet()) {
				if (e.getValue() > 1) {
					out.err("node " + e.getKey() + " exists " + e.getValue() + " times");
					// Only the extra copies count: a hash seen 3 times adds 2.
					totalColl += e.getValue() - 1;
				}
			}

			out.verbose("=============");
			out.verbose("pack-size: {} bytes", size);
			out.verbose("nodes: {}", nodes);
			out.verbose("deleted nodes: {}", idxDeleted);
			out.verbose("bytes in blocks: {} bytes", totalBufferSize);
			out.verbose("bytes embedded in blobs: {} bytes", totalBlobEmbedded);
			out.verbose("collisions: {}", totalColl);
			for (NodeType t : nodeCnt.keySet()) {
				out.verbose("{}: {}", t, nodeCnt.get(t));
			}
		} finally {
			ra.close();
		}
	}

	@Override
	public String getDescription() {
		return "Scrubs over all potential pack files (/packs/*) and verifies their correctness. This does" +
				" not mean that the wiz repository is consistent. If errors occur, it is likely a low level" +
				" filesystem corruption";
	}
}
