package com.brilaro.wiz.relational.magedb;

import com.brilaro.wiz.Name;
import com.brilaro.wiz.NamePath;
import com.brilaro.wiz.pack.UnionStage;
import com.brilaro.wiz.relational.Entry;
import com.brilaro.wiz.relational.RelationalEngine;
import com.brilaro.wiz.relational.WizDBTransaction;
import com.brilaro.wiz.relational.WizDBTxContext;

import io.RandomAccessArray;

import java.io.IOException;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.Procedure;

/**
 * MageDB is an alternative relational engine. It does not keep a
 * central row index; queries scan all row blobs below the data root.
 * Only the column names are stored in a {@link ColumnIndex}.
 */
public class MageDB implements RelationalEngine {
	private WizDBTxContext context;
	private int         fanoutDepth;
	private ColumnIndex index;
	private NamePath    root;
	private RandomAccessArray tmp;
	private WriteableEntry tmpEntry;
	private UnionStage     unionStage;

	@Override
	public void onOpen(WizDBTxContext context) throws IOException {
		this.context = context;
		root = context.getDataRoot();
		// On creation the column ids come from the order of the "columns" schema list, and that
		// order then becomes the persisted id order.
		if (context.getSchemaInfo().isCreating()) {
			LoggerFactory.getLogger(getClass()).info("rebuilding column index");
			List<String> columns = context.getSchemaInfo().getList("columns");
			index = ColumnIndex.createEmpty();
			for (String column : columns) {
				index.put(column);
			}
			index.write(context.getMetaRoot(), context.getStage());
		} else {
			index = ColumnIndex.parse(context.getMetaRoot(), context.getStage());
		}

		fanoutDepth = context.getSchemaInfo().getInt("fanout");
		tmp = new RandomAccessArray();

		tmpEntry = new WriteableEntry();
		unionStage = context.getStage();
	}

	@Override
	public void onClose(WizDBTransaction tx) {
		// Only the context is cleared; the index, stage and temporary buffers stay referenced
		// after close.
		context = null; // free references
	}

	@Override
	public WizDBTransaction.Table createTableStatement(UnionStage unionStage) {
		return new MDBDSL.MDBTable(this);
	}

	public WizDBTxContext getContext() {
		return context;
	}

	ColumnIndex getIndex() {
		return index;
	}

	UnionStage getStage() {
		return unionStage;
	}

	@Override
	public void update(String id, Procedure<Entry> entryProcedure) throws IOException {
		// Synchronizing on the stage guards the shared tmp and tmpEntry buffers, which every
		// update reuses.
		synchronized (unionStage) {
			NamePath addr = getPath(fanoutDepth, id);
			tmpEntry.reset(index, id);
			entryProcedure.apply(tmpEntry);
			// The procedure has already filled tmpEntry before the write, so the stage receives
			// the finished row.
			unionStage.write(addr, (out) -> {
				tmp.setLength(0);
				tmpEntry.write(tmp);
				out.write(tmp.getBuffer(), 0, tmp.getBufferSize());
				return null;
			});
		}
	}

	/**
	 * Builds the row path: one directory per fanout level, named by the next
	 * low byte of the id's hash code, followed by the id itself.
	 */
	private NamePath getPath(int fanoutDepth, String id) {
		int hash = id.hashCode();
		Name[] fanoutNames = new Name[fanoutDepth + 1];
		// Each level consumes the next 8 bits of the hash, so a fanout above 4 gives levels from
		// the sign extension only, which are 0x00 or 0xff. For example, a hash of 0x12345678 with
		// a fanout of 2 gives the directories 0x78 and then 0x56.
		for (int i = 0; i < fanoutDepth; i++) {
			byte[] localHash = new byte[]{
					(byte) (hash & 0xff),
			};
			// The arithmetic shift keeps the sign, so higher levels of a negative hash read as
			// 0xff.
			hash = hash >> 8;
			fanoutNames[i] = new Name(localHash, false);
		}

		fanoutNames[fanoutDepth] = Name.create(id);

		return root.concat(NamePath.wrap(fanoutNames));
	}
}
