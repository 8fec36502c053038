package de.brilaro.history;

/**
 * Implementations of this interface implement the binary transformation 
 * to write and read object instances to and from a history slot.
 */
public interface HistoryObjectSerializer {
	/**
	 * Write the binary contents of a given object to the history slot
	 * @param historySlot the history slot.
	 * @param object the object which must be serialized.
	 * @throws Exception if writing fails
	 */
	public void serialize(HistorySlot historySlot, Object object)throws Exception;
	/**
	 * Read the binary content of the history slot and creates an according object instance
	 * @param historySlot the history slot to read from
	 * @return the deserialized object
	 * @throws Exception if reading fails
	 */
	public Object deserialize(HistorySlot historySlot)throws Exception;

}
