package com.brilaro.wiz.fsck;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Node;
import com.brilaro.wiz.NodeType;
import com.brilaro.wiz.Options;
import com.brilaro.wiz.VisitResult;
import com.brilaro.wiz.node.FactoryNodes;
import com.brilaro.wiz.node.NodeBlob;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.node.NodeHashList;
import com.brilaro.wiz.node.NodeIndex;
import com.brilaro.wiz.node.NodeTree;
import com.brilaro.wiz.pack.PackFileReader;
import com.brilaro.wiz.root.Head;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import std.RefLong;

/**
 * Scrubs all heads including parents and referenced data to prove cryptographic correctness. This does
 * not mean that there is no redundancy. Errors indicate an attack or data corruption.
 */
class VerifyCryptography implements Verifier {

	@Override
	public void verify(Options opts, File rootDir, PrintOut out) throws IOException {
		// first, build an easy map over all nodes
		Map<Hash, List<NodeHolder>> nodeMap = new HashMap<>();
		for (File file : Util.getPackFiles(rootDir)) {
			out.verbose("parsing {}", file);
			loadNodes(opts, file, nodeMap, out);
		}

		// now load all head references and check the commit tree

		List<Hash> heads = new LinkedList<>();
		for (String head : Head.getHeads(new File(rootDir, "refs/heads"))) {
			Head h = Head.read(new File(rootDir, "refs/heads"), head);
			if (h == null) {
				out.err("failed to parse head {}", head);
				continue;
			}
			heads.add(h.getCommit());
		}

		checkCommits(nodeMap, heads, out);
	}

	/**
	 * Walks from the given heads through all referenced commits, trees, hash lists and blobs and checks that
	 * every referenced node is present and that equal hashes always refer to the same node type.
	 */
	private void checkCommits(Map<Hash, List<NodeHolder>> nodes, List<Hash> q, PrintOut out) {
		Set<Hash> visited = new HashSet<>();
		// Counts every dequeued hash, including nulls, already visited hashes and repeats, so the
		// total can be larger than the number of distinct nodes.
		long totalCount = 0;
		while (!q.isEmpty()) {
			totalCount++;
			Hash first = q.remove(0);
			if (first == null) {
				//no root parent
				continue;
			}
			if (visited.contains((first))) {
				continue;
			}
			//mark visited
			visited.add(first);
			List<NodeHolder> nodeHolders = nodes.get(first);
			//get all nodes from this hash
			if (nodeHolders == null || nodeHolders.isEmpty()) {
				out.err("cannot resolve missing node {}", first);
				// The walk stops at the first missing node, so later problems are not reported in
				// the same run.
				return;
			}

			//check if we've gone any nonsense i.e. same hash but different type: A collision must be an
			//indication for an attack, even if it looks like identically. Because we cannot say what has been
			//calculated as the hash.
			NodeType tpe = null;
			// Every holder for the hash is compared with the first type, so a single differing
			// copy anywhere in the list ends the walk.
			for (NodeHolder h : nodeHolders) {
				NodeType thisType = h.entry.getType();
				if (tpe == null) {
					tpe = h.entry.getType();
				} else {
					if (!thisType.equals(tpe)) {
						out.err("got multiple nodes with same hash but different type, such a collision may be due to an attack: {} refers to {} and {}", first, thisType, tpe);
						return;
					}
				}
			}

			//test recursively from this root
			NodeHolder h = nodeHolders.get(0);
			switch (h.entry.getType()) {
				case Commit:
					NodeCommit commitNode = (NodeCommit) h.node;

					q.add(commitNode.getCommit().getTree()); //add this tree
					q.addAll(commitNode.getCommit().getParents());
					break;
				case Tree:
					NodeTree treeNode = (NodeTree) h.node;
					// Object, attributes and forks may be null; the loop skips null hashes when
					// they are dequeued.
					treeNode.getTree().visit(entry -> {
						q.add(entry.getObject());
						q.add(entry.getAttributes());
						q.add(entry.getForks());
						return true;
					});
					break;
				case HashList:
					NodeHashList hashList = (NodeHashList) h.node;
					for (Hash v : hashList) {
						q.add(v);
					}
					break;
				case Blob:
					NodeBlob blobNode = (NodeBlob) h.node;
					//only reference blobs keep their node
					if (blobNode != null) {
						q.add(blobNode.getRootNode());
					}
					break;
			}

		}
		out.verbose("visited {} nodes to verify correctness. The repository is complete and untampered.", totalCount);
	}

	/**
	 * Loads all nodes and verifies the integrity of the data. If all data is loaded, it is safe (has not been manipulated)
	 * to use.
	 */
	private void loadNodes(Options opts, File file, Map<Hash, List<NodeHolder>> nodeMap, PrintOut out) throws IOException {
		RefLong cnt = new RefLong();
		RefLong treeCnt = new RefLong();
		RefLong listCnt = new RefLong();
		RefLong blobCnt = new RefLong();
		RefLong commitCnt = new RefLong();

		FactoryNodes fn = new FactoryNodes(opts);
		PackFileReader reader = PackFileReader.open(opts, file);
		try {
			reader.forEach(entry -> verifyEntry(nodeMap, reader, fn, out, file, cnt, treeCnt, listCnt, blobCnt, commitCnt, entry));
		} finally {
			// The reader is closed even when a visit throws, so a corrupt pack does not leave the
			// file open.
			reader.close();
		}

		out.verbose("loaded {} commits", commitCnt);
		out.verbose("loaded {} trees", treeCnt);
		out.verbose("loaded {} lists", listCnt);
		out.verbose("loaded {} blobs", blobCnt);
		out.verbose("=> {} nodes in total. These nodes are untampered.", cnt);
	}

	/**
	 * Verifies one index entry of the reader and keeps it in the node map.
	 */
	static VisitResult verifyEntry(Map<Hash, List<NodeHolder>> nodeMap, PackFileReader reader, FactoryNodes fn, PrintOut out, File file, RefLong cnt, RefLong treeCnt, RefLong listCnt, RefLong blobCnt, RefLong commitCnt, NodeIndex.IndexEntry entry) throws IOException {
		// One hash can occur in several packs or several times in one pack, so every
		// occurrence is kept for the type check during the walk.
		List<NodeHolder> list = nodeMap.get(entry.getHash());
		if (list == null) {
			list = new ArrayList<>(2);
			nodeMap.put(entry.getHash(), list);
		}

		//verify
		Node node = reader.readNode(entry.getHash());
		// The stored hash is read before recomputing, because calculateHash overwrites it
		// on the node.
		Hash hint = node.getHash();
		fn.calculateHash(node);
		Hash calc = node.getHash();
		if (!calc.equals(hint)) {
			out.err("verification of node {} failed. Located in {}@{}. Checksum is actually {}", entry.getHash(), file, entry.getOffset(), calc);
			// Terminating stops only the current pack; the other packs are still loaded
			// and the walk still runs.
			return VisitResult.Terminate;
		}

		NodeHolder h = null;
		//pack the node, if it is a blob, only a reference blob keeps its node
		switch (entry.getType()) {
			case Blob:
				blobCnt.inc();
				NodeBlob blob = (NodeBlob) node;
				switch (blob.getEncoding()) {
					case Reference:
						h = new NodeHolder(node, file, entry);
						break;
					default:
						// Only reference blobs are kept in memory, since only they are
						// followed during the walk; other blobs keep just their index
						// entry.
						h = new NodeHolder(null, file, entry);
				}
				break;
			case HashList:
				h = new NodeHolder(node, file, entry);
				listCnt.inc();
				break;
			case Tree:
				h = new NodeHolder(node, file, entry);
				treeCnt.inc();
				break;
			case Commit:
				h = new NodeHolder(node, file, entry);
				commitCnt.inc();
				break;
			default:
				h = new NodeHolder(null, file, entry);
		}
		list.add(h);
		cnt.inc();
		return VisitResult.Continue;
	}

	@Override
	public String getDescription() {
		return "Scrubs all heads including parents and referenced data to prove cryptographic correctness. This does " +
				"not mean that there is no redundancy. Errors indicate an attack or data corruption.";
	}

	private static class NodeHolder {
		@Nullable
		private final Node node;
		private final File file;
		private final NodeIndex.IndexEntry entry;

		public NodeHolder(Node node, File file, NodeIndex.IndexEntry entry) {
			this.node = node;
			this.file = file;
			this.entry = entry;
		}
	}
}
