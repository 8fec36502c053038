/*
 * Collects several parse errors into one exception. Errors added with addParseError are appended
 * to the message, one per line and prefixed with "line n: " when they carry a line number. The
 * first added error also serves as the cause and supplies the stack trace. With nothing added, the
 * exception behaves like a plain one, and its line number stays null until setLineNumber is
 * called.
 */
package de.torviria.xsvg.calendar.holiday;

import java.util.ArrayList;
import java.util.Collection;

public class ParseException extends Exception {
    private static final long serialVersionUID = -510974739752792313L;
    private Collection<ParseException> parseErrors = new ArrayList<ParseException>();
    private Integer lineNumber = null;

    ParseException(String message) {
        super(message);
    }

    public void addParseError(ParseException e) {
        parseErrors.add(e);
    }

    @Override
    public Throwable getCause() {
        if (!parseErrors.isEmpty()) {
            return parseErrors.iterator().next();
        } else {
            return super.getCause();
        }
    }

    public final Integer getLineNumber() {
        return lineNumber;
    }

    @Override
    public String getMessage() {
        String message = super.getMessage();
        // Each child's own getMessage is used, so nested children are expanded recursively.
        if (!getParseErrors().isEmpty()) {
            StringBuilder errs = new StringBuilder(message);
            for (ParseException pe : getParseErrors()) {
                errs.append("\n");
                if (pe.getLineNumber() != null)
                    errs.append(String.format("line %d: ", pe.getLineNumber()));

                errs.append(pe.getMessage());
            }

            message = errs.toString();
        }
        return message;
    }

    public final Collection<ParseException> getParseErrors() {
        return parseErrors;
    }

    @Override
    public StackTraceElement[] getStackTrace() {
        if (!parseErrors.isEmpty()) {
            return parseErrors.iterator().next().getStackTrace();
        } else {
            return super.getStackTrace();
        }
    }

    public final void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }
}
