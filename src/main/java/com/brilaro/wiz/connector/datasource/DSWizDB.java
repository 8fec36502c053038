/*
 * Supplies a WizDBTransaction to code that needs relational database access.
 */
package com.brilaro.wiz.connector.datasource;

import com.brilaro.wiz.relational.WizDBTransaction;

public interface DSWizDB {

    public WizDBTransaction getTransaction();

}
