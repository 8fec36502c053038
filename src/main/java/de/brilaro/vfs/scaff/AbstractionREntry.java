/*
 * Deprecated interface for objects that return their REntry.
 */
package de.brilaro.vfs.scaff;

@Deprecated
public interface AbstractionREntry {
	REntry getREntry();
}
