/*
 * Gives a table engine its schema, owning transaction, data and schema paths, and the shared
 * stage.
 */
package com.brilaro.wiz.relational;

import com.brilaro.wiz.NamePath;
import com.brilaro.wiz.pack.UnionStage;

public interface WizDBTxContext {
    SchemaInfo getSchemaInfo();

    WizDBTransaction getTransaction();

    NamePath getDataRoot();

    NamePath getMetaRoot();

    UnionStage getStage();
}
