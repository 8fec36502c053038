package de.brilaro.cewe.prints.model;

import de.brilaro.cewe.prints.model.base.PrintIssueBase;
import de.brilaro.cewe.project.check.issues.base.AccessIssue;

/**
 * Implementation of a print access issue given by an accessError (e.g. it was not able to access a specified file)
 */
public class PrintAccessIssue extends PrintIssueBase implements AccessIssue{

    private Throwable mAccessError;

    /**
     * The error is kept as given and returned unchanged by getAccessError.
     */
    public PrintAccessIssue(Print print, Throwable accessError) {
        super(print);
        mAccessError = accessError;
    }

    @Override
    public Throwable getAccessError() {
        return mAccessError;
    }
}
