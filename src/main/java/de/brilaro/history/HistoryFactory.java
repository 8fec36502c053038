/*
 * Builds an InMemoryHistory, passing on the serializer and memory limit.
 */
package de.brilaro.history;

import de.brilaro.history.impl2.InMemoryHistory;

public class HistoryFactory {
	public static History createInMemory(HistoryObjectSerializer serializer, long maxMemory){
		return new InMemoryHistory(serializer, maxMemory, true);
	}
}
