/*
 * Both methods are message-bus signals, each keyed by project id and job kind.
 */
package de.brilaro.cewe.applib.core.service.projects;

import de.brilaro.core.mbus.meta.SignalInvocation;

/**
 * Broadcast of the project jobs' progress and status (per project, over the message bus).
 */
public interface ServiceProjectProgress {
	/**
	 * @param progress 0 to 1
	 */
	@SignalInvocation
	void onProgress(String projectId, QueueJobKind jobKind, float progress);

	/**
	 * Carries the state just entered, for example PROCESSING after WAIT.
	 */
	@SignalInvocation
	void onStatusChanged(String projectId, QueueJobKind jobKind, QueueJobStatus newStatus);
}
