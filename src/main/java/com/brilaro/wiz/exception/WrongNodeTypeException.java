package com.brilaro.wiz.exception;

import com.brilaro.wiz.NodeType;
import com.brilaro.wiz.tree.TreeEntryType;

import java.io.IOException;

/**
 * WrongNodeTypeException indicates that the destination hash did not refer to the expected node type.
 *
 */
public class WrongNodeTypeException extends IOException {

	/**
	 * Used when a hash resolves to a node of another NodeType than the caller expected.
	 */
	public WrongNodeTypeException(NodeType expected, NodeType actual) {
		super("expected: " + expected + " actual: " + actual);
	}

	/**
	 * Same message format for tree entry types, so callers can check entries and nodes alike.
	 */
	public WrongNodeTypeException(TreeEntryType expected, TreeEntryType actual) {
		super("expected: " + expected + " actual: " + actual);
	}


}
