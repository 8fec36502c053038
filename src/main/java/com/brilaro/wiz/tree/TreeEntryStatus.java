/*
 * Four change states an entry can have; the enum carries no data or behavior.
 */
package com.brilaro.wiz.tree;

public enum TreeEntryStatus {
	Modified,
	Added,
	Removed,
	Unchanged
}
