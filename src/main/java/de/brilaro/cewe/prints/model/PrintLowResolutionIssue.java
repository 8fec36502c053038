package de.brilaro.cewe.prints.model;

import de.brilaro.cewe.prints.model.base.PrintIssueBase;

/**
 * Implementation of a print issue caused by insufficient resolution
 */
public class PrintLowResolutionIssue extends PrintIssueBase{


    /**
     * Carries only the print; the resolution threshold is checked elsewhere, see
     * isPrintResourceDensityOkay.
     */
    public PrintLowResolutionIssue(Print print) {
        super(print);
    }
}
