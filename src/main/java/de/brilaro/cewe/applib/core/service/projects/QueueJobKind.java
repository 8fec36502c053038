package de.brilaro.cewe.applib.core.service.projects;

/**
 * What a queued project job does.
 */
public enum QueueJobKind {
	PUSH, PULL, CLONE, DELETE, EXPORT, IMPORT_ALL, RENAME, RESTORE,
	/** ends the queue's worker */
	TERMINATE
}
