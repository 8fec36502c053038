package de.brilaro.vfs.scaff;

/**
 * Not supposed for general usage.
 * 
 */
@Deprecated
public interface OperationSync {

	/**
	 * The insync property represents the initial synchronization from remote. Invoking this method controls
	 * wheter this SHOULD be synced again or not.
	 */
	public void syncToRemote();

}
