/*
 * Builds and runs row filters as linked statement nodes: a Table starts a Comparator, each
 * Comparator method returns a Statement holding its test plus the statement before it, and and/or
 * on a Statement start the next Comparator. Evaluation starts at the newest node and goes back
 * through getChainedStatement to a Stmt_true root, so results combine strictly left to right with
 * no precedence. query walks every blob under the data root, loads each into one shared Row, and
 * collects the function's result for rows the chain accepts.
 */
package com.brilaro.wiz.relational.magedb;

import com.brilaro.wiz.BlobWriter;
import com.brilaro.wiz.Hash;
import com.brilaro.wiz.node.NodeBlob;
import com.brilaro.wiz.pack.UnionStage;
import com.brilaro.wiz.relational.Entry;
import com.brilaro.wiz.relational.Function;
import com.brilaro.wiz.relational.WizDBTransaction;
import com.brilaro.wiz.ser.Struct;
import com.brilaro.wiz.tree.MergeTree;
import com.brilaro.wiz.tree.TreeEntryType;

import io.Streams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Panic;
import std.RefObject;

class MDBDSL {
	/**
	 * Says how a node's own test joins the result of the chain before it: AND needs both to pass,
	 * OR needs either.
	 */
	private enum Op {
		AND, OR
	}

	static class Stmt_inRange extends AbsMDBStmt {
		private final Field field;
		private final byte[] from;
		private final byte[] to;
		private final Op op;

		Stmt_inRange(MageDB mageDB, AbsMDBStmt statement, Op op, Field field, byte[] from, byte[] to) {
			super(mageDB, statement);
			this.field = field;
			this.from = from;
			this.to = to;
			this.op = op;
		}

		@Override
		boolean applies(Row row) throws IOException {
			// Both bounds are inclusive: a row passes when row.memcmp gives at least zero against
			// from and at most zero against to.
			switch (op) {
				case AND:
					// The chain is evaluated first and short-circuits, so under AND a failing
					// earlier condition skips the comparisons here.
					return getChainedStatement().applies(row) && row.memcmp(field,from ) >= 0 && row.memcmp(field,to) <= 0;
				case OR:
					return getChainedStatement().applies(row) || (row.memcmp(field,from ) >= 0 && row.memcmp(field,to) <= 0);
				default:
					throw new Panic();
			}
		}
	}

	static class Stmt_smallerThan extends AbsMDBStmt {
		private final Field field;
		private final byte[] value;
		private final Op op;

		Stmt_smallerThan(MageDB mageDB, AbsMDBStmt statement, Op op, Field field, byte[] value) {
			super(mageDB, statement);
			this.field = field;
			this.value = value;
			this.op = op;
		}

		@Override
		boolean applies(Row row) throws IOException {
			switch (op) {
				case AND:
					// Only the sign of row.memcmp matters: below zero passes here, above zero in
					// Stmt_largerThan, zero in Stmt_is.
					return getChainedStatement().applies(row) && row.memcmp(field, value) < 0;
				case OR:
					return getChainedStatement().applies(row) || (row.memcmp(field, value) < 0);
				default:
					throw new Panic();
			}
		}
	}

	static class Stmt_largerThan extends AbsMDBStmt {
		private final Field field;
		private final byte[] value;
		private final Op op;

		Stmt_largerThan(MageDB mageDB, AbsMDBStmt statement, Op op, Field field, byte[] value) {
			super(mageDB, statement);
			this.field = field;
			this.value = value;
			this.op = op;
		}

		@Override
		boolean applies(Row row) throws IOException {
			switch (op) {
				case AND:
					return getChainedStatement().applies(row) && row.memcmp(field, value) > 0;
				case OR:
					return getChainedStatement().applies(row) || (row.memcmp(field, value) > 0);
				default:
					throw new Panic();
			}
		}
	}

	static class Stmt_is extends AbsMDBStmt {
		private final Field field;
		private final byte[] value;
		private final Op op;

		Stmt_is(MageDB mageDB, AbsMDBStmt statement, Op op, Field field, byte[] value) {
			super(mageDB, statement);
			this.field = field;
			this.value = value;
			this.op = op;
		}

		@Override
		boolean applies(Row row) throws IOException {
			switch (op) {
				case AND:
					return getChainedStatement().applies(row) && row.memcmp(field, value) == 0;
				case OR:
					// Example: where("a").is(1).or("b").is(2) evaluates as (true AND a==1) OR
					// b==2, and a.or(b).and(c) as (a OR b) AND c, because each node wraps only the
					// one before it.
					return getChainedStatement().applies(row) || (row.memcmp(field, value) == 0);
				default:
					throw new Panic();
			}
		}
	}

	static class Stmt_union extends AbsMDBStmt {
		private final WizDBTransaction.Statement[] others;

		public Stmt_union(MageDB mageDB, AbsMDBStmt statement, WizDBTransaction.Statement[] others) {
			super(mageDB, statement);
			this.others = others;
		}

		@Override
		boolean applies(Row row) throws IOException {
			// A row passes only if this chain and every statement in others accept it, so the
			// result is an intersection, not an either-or.
			if (!getChainedStatement().applies(row)) {
				return false;
			}
			// Each other statement is cast to AbsMDBStmt before its applies is called; the first
			// false ends the check.
			for (WizDBTransaction.Statement stmt : others) {
				if (!((AbsMDBStmt) stmt).applies(row)) {
					return false;
				}
			}
			return true;
		}
	}

	static class Stmt_true extends AbsMDBStmt {
		public Stmt_true(MageDB mageDB) {
			super(mageDB, null);
		}

		@Override
		boolean applies(Row row) throws IOException {
			// Ends every chain, so applies never reaches a null chained statement; under AND it
			// leaves the next condition to decide alone.
			return true;
		}
	}

	abstract static class AbsMDBStmt implements WizDBTransaction.Statement {
		private final ColumnIndex index;
		private MageDB mageDB;
		private AbsMDBStmt chainedStatement;

		public AbsMDBStmt(MageDB mageDB, AbsMDBStmt statement) {
			// The index is taken once here and is used to resolve the names given to and/or.
			this.index = mageDB.getIndex();
			this.mageDB = mageDB;
			this.chainedStatement = statement;
		}

		@Override
		public WizDBTransaction.Comparator and(String name) {
			return new MDBComp(mageDB, Field.create(index, name), this, Op.AND);
		}

		@Override
		public WizDBTransaction.Comparator or(String name) {
			return new MDBComp(mageDB, Field.create(index, name), this, Op.OR);
		}

		@Override
		public WizDBTransaction.Statement union(WizDBTransaction.Statement... statements) {
			// The union is built on this statement, so this statement's own condition is part of
			// the union.
			return new Stmt_union(mageDB, this, statements);
		}

		AbsMDBStmt getChainedStatement() {
			return chainedStatement;
		}

		@Override
		public <R> List<R> query(Function<R, Entry> function) throws IOException {
			UnionStage stage = mageDB.getStage();
			// Only the subtree at the context's data root is searched; if that directory is
			// missing, the query ends with Panic.
			MergeTree.TreeNodeDir dir = (MergeTree.TreeNodeDir) stage.getCurrentTree().getRoot().getFromTree(mageDB.getContext().getDataRoot());
			if (dir == null) {
				throw new Panic("");
			}
			List<R> results = new ArrayList<>();

			// One Row, one buffer and one flag are shared across all visited blobs; the flag sits
			// in a RefObject because the lambdas can capture only effectively final variables.
			Row row = new Row();
			Streams.ByteArrayOutputStream backing = new Streams.ByteArrayOutputStream();
			RefObject<Boolean> usesReferences = new RefObject<>(false);

			dir.forEach(MergeTree.MergeTreeVisitOption.DeepAll, node -> {
				if (node.getType() == TreeEntryType.Blob) {
					MergeTree.TreeNodeBlob blobEntry = (MergeTree.TreeNodeBlob) node;
					Hash hash = blobEntry.getBlob();
					NodeBlob blobNode = (NodeBlob) stage.getNode(hash);
					if (blobNode == null) {
						throw new Panic();
					}
					if (blobNode.getEncoding() == NodeBlob.DataEncoding.Reference) {
						// referenced rows have to be read from the stage into the reusable buffer
						BlobWriter.StreamInfo<Object> info = stage.read(hash, (in) -> {
							// Resetting drops the previous row's bytes before the new blob's
							// content is copied in.
							backing.reset();
							Streams.transfer(in, backing);
							usesReferences.set(true);
							row.reconfigure(mageDB.getIndex(), blobEntry.getName(), backing.getBackingArray(), 0);
							return null;
						});
						if (info == null) {
							throw new Panic();
						}
					} else {
						// Inline blobs are read straight from the node's data, with no copy into
						// the buffer.
						byte[] data = blobNode.getData();
						if (data == null) {
							throw new Panic();
						}
						row.reconfigure(mageDB.getIndex(), blobEntry.getName(), data, 0);
					}

					// Evaluation starts at this node, the last one built; function gets
					// row.asEntry() from the Row that is reused for every blob.
					if (applies(row)) {
						R result = function.apply(row.asEntry());
						results.add(result);
					}
				}
				return true;
			});

			// Logged at most once per query, after the walk, if any reference-encoded blob was
			// read.
			if (usesReferences.get()) {
				LoggerFactory.getLogger(getClass()).warn("using reference nodes can get slow, reconfigure wiz so that row objects are always embedded");
			}

			return results;

		}

		/**
		 * Returns true if the row is applicable for the declared condition.
		 */
		abstract boolean applies(Row row) throws IOException;
	}

	static class MDBComp implements WizDBTransaction.Comparator {
		private byte[] value;
		private final MageDB mageDB;
		private final Field field;
		@Nullable
		private AbsMDBStmt priorStatement;
		private final Op op;

		MDBComp(MageDB mageDB, Field field, @Nullable AbsMDBStmt priorStatement, Op op) {
			this.mageDB = mageDB;
			this.field = field;
			// A null prior statement becomes a Stmt_true, so every chain has a root.
			this.priorStatement = priorStatement == null ? new Stmt_true(mageDB) : priorStatement;
			this.op = op;
		}

		@Override
		public WizDBTransaction.Statement is(long v) {
			// Long values are encoded with bytesOf (big-endian, 8 bytes), as rows store them.
			return new Stmt_is(mageDB, priorStatement, op,field, Struct.bytesOf(v));
		}

		@Override
		public WizDBTransaction.Statement is(double v) {
			// Double and String values are turned into bytes by the matching Struct.bytesOf
			// overload before any comparison.
			return new Stmt_is(mageDB,priorStatement, op, field, Struct.bytesOf(v));
		}

		@Override
		public WizDBTransaction.Statement is(String v) {
			return new Stmt_is(mageDB,priorStatement, op, field, Struct.bytesOf(v));
		}

		@Override
		public WizDBTransaction.Statement isLargerThan(long v) {
			return new Stmt_largerThan(mageDB, priorStatement, op, field, Struct.bytesOf(v));
		}

		@Override
		public WizDBTransaction.Statement isSmallerThan(long v) {
			return new Stmt_smallerThan(mageDB, priorStatement, op, field, Struct.bytesOf(v));
		}

		@Override
		public WizDBTransaction.Statement isLargerThan(double v) {
			return new Stmt_largerThan(mageDB, priorStatement, op, field, Struct.bytesOf(v));
		}

		@Override
		public WizDBTransaction.Statement isSmallerThan(double v) {
			return new Stmt_smallerThan(mageDB, priorStatement, op, field, Struct.bytesOf(v));
		}

		@Override
		public WizDBTransaction.Statement isInRange(long from, long until) {
			// Both ends are encoded here and are compared inclusively by Stmt_inRange.
			return new Stmt_inRange(mageDB, priorStatement, op, field, Struct.bytesOf(from), Struct.bytesOf(until));
		}

		@Override
		public WizDBTransaction.Statement isInRange(double from, double until) {
			return new Stmt_inRange(mageDB, priorStatement, op, field, Struct.bytesOf(from), Struct.bytesOf(until));
		}

		/**
		 * Returns the underlying prior statement.
		 */
		@Nullable
		AbsMDBStmt getPriorStatement() {
			return priorStatement;
		}
	}

	static class MDBTable implements WizDBTransaction.Table {
		private final MageDB mageDB;

		MDBTable(MageDB mageDB) {
			this.mageDB = mageDB;
		}

		@Override
		public WizDBTransaction.Comparator where(String name) {
			// Starts a new chain with AND, so its Stmt_true root never changes the outcome; an
			// undeclared name still yields a Field with id -1.
			return new MDBComp(mageDB, Field.create(mageDB.getIndex(), name), null, Op.AND);
		}

		@Override
		public WizDBTransaction.Statement all() {
			// Matches every row, so query returns the function's result for each blob under the
			// data root.
			return new Stmt_true(mageDB);
		}
	}
}
