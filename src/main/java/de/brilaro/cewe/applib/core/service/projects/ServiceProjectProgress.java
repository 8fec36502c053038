package de.brilaro.cewe.applib.core.service.projects;

/**
 * Broadcast of the project jobs' progress and status (per project, over the message bus).
 */
public interface ServiceProjectProgress {
	/**
	 * @param progress 0 to 1
	 */
	void onProgress(String projectId, QueueJobKind jobKind, float progress);

	void onStatusChanged(String projectId, QueueJobKind jobKind, QueueJobStatus newStatus);
}
