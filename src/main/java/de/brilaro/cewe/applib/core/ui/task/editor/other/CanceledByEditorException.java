/*
 * Checked exception that adds no state or behaviour of its own; it only passes the four standard
 * message and cause combinations to Exception, so callers must catch or declare it.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.other;

public class CanceledByEditorException extends Exception{

    public CanceledByEditorException() {
    }

    public CanceledByEditorException(String message, Throwable cause) {
        super(message, cause);
    }

    public CanceledByEditorException(String message) {
        super(message);
    }

    public CanceledByEditorException(Throwable cause) {
        super(cause);
    }
}
