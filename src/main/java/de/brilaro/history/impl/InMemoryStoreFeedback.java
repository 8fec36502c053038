package de.brilaro.history.impl;

/**
 * Listeners are called once for every slot that repairForMaximumSize drops.
 */
public interface InMemoryStoreFeedback {
	/**
	 * @param id Identifies the slot, that was deleted.
	 */
	public void deleted(long id);
}
