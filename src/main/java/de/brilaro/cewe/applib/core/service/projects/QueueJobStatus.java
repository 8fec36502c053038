/*
 * SUCCESS, FAILED and CANCELLED are end states; WAIT and PROCESSING are not.
 */
package de.brilaro.cewe.applib.core.service.projects;

/**
 * Where a queued project job is: waiting, running, or done (successfully, failed, cancelled).
 */
public enum QueueJobStatus {
	WAIT, PROCESSING, SUCCESS, FAILED, CANCELLED
}
