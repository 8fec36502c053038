/*
 * Checked exception for a ruleset named in a design style XML that is not known; callers must
 * catch or declare it.
 */
package de.brilaro.cewe.resources.designstyle.V2.exceptions;

/**
 * An error in a design style XML: unknown ruleset.
 */
public class UnknownRulesetException extends Exception {
    private static final long serialVersionUID = 1L;

    public UnknownRulesetException(String message) {
        super(message);
    }

    public UnknownRulesetException(String message, Throwable cause) {
        super(message, cause);
    }
}
