/*
 * The plain constants name project operations; the documented ones mark merging, worker shutdown
 * and an unrecognised kind.
 */
package de.brilaro.cewe.applib.core.service.projects;

/**
 * What a queued project job does.
 */
public enum QueueJobKind {
	PUSH, PULL, CLONE, DELETE, EXPORT, IMPORT_ALL, RENAME, RESTORE,
	/** merges the remote and the local state of a project */
	MERGE,
	/** ends the queue's worker */
	TERMINATE,
	/** a kind this app version does not know (e.g. read from a newer queue) */
	UNKOWN
}
