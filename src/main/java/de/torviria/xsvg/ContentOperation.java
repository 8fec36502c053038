/*
 * Lists the edits a document may allow; each document reports its own subset through
 * getSupportedOperations.
 */
package de.torviria.xsvg;

public enum ContentOperation {
	MOVE, RESIZE, DELETE, CREATE_TEXT, CREATE_IMAGE, APPLY_LAYOUT;
}
