/*
 * Base for print issues. It keeps the print given at construction and reads the print's resource
 * again on each getDataSourceId call, so later resource changes show through.
 */
package de.brilaro.cewe.prints.model.base;

import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.wdyppm.v1.GroupId;

import std.datasource.abstractions.dao.Id;

/**
 * Base class for a print issues
 */
public abstract class PrintIssueBase implements PrintIssue {

    private Print mPrint;


    public PrintIssueBase(Print print) {
        mPrint = print;
    }


    @Override
    public Print getPrint() {
        return mPrint;
    }

    @Override
    public Id getDataSourceId() {
        return mPrint.resource().get();
    }

    @Override
    public GroupId getGroupId() {
        // Print issues belong to no group.
        return null;
    }
}
