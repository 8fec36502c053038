package com.brilaro.wiz.relational;

import com.brilaro.wiz.pack.UnionStage;

import java.io.IOException;

import std.Procedure;

/**
 * A RelationalEngine provides the storage and query logic of a table. A table entry always
 * has a <b>primary key</b>.
 */
public interface RelationalEngine {
    /**
     * Updates (or at least tries) exactly one entry specified by its primary key lookup.
     * Note that this is not the same as a delete followed by an insert. If an entry does not
     * exist, an invocation of procedure with null will be called to
     * ask for a raw new one.
     * If an entry was found, also a procedure invocation will be passed immediately.
     *
     * @param primaryKey the primary key of the entry
     * @param procedure receives the entry to update
     */
    void update(String primaryKey, Procedure<Entry> procedure) throws IOException;

    /**
     * Start a new select statement
     */
    WizDBTransaction.Table createTableStatement(UnionStage unionStage);

    /**
     * Called once by WizDBTransaction right after instantiation; changes the engine makes to the
     * schema info are persisted afterwards.
     */
    void onOpen(WizDBTxContext txContext) throws IOException;

    void onClose(WizDBTransaction txContext);
}
