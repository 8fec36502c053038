package de.brilaro.history;

import java.util.Date;

/**
 * A unique identifier for one history slot of a specified history store.
 * Note that every history implementation can decide to use a different arithmetic
 * to assign timeline affinity to a specific HistoryDescriptor
 */
public class HistoryDescriptor {
	/**
	 * Only the id is meant to be unique within a store; msg and dateTime may repeat.
	 */
	private final long id;
	private final String msg;
	private final long dateTime;
	private final long order;

	/**
	 * Creates a new HistoryDescriptor with the given parameters
	 * @param id the identifier is unique for the specified HistoryStore, and has an ascending order
	 * @param msg the message describes the history slot
	 * @param dateTime the system date time in milliseconds after epoche, when the history slot got added. Typically this will be also in ascending order
	 * @param order the time order of the various history slots. Note that no 2 slots have the same order
	 */
	public HistoryDescriptor(long id, String msg, long dateTime,long order) {
		// The class does not override equals, so two descriptors compare equal only when they are
		// the same instance.
		super();
		this.id = id;
		this.msg = msg;
		this.dateTime = dateTime;
		this.order = order;
	}
	
	public long getId(){
		return this.id;
	}

	public String getMsg() {
		return msg;
	}

	/**
	 * A new Date is created on every call, so changing the returned value does not affect the
	 * descriptor.
	 */
	public Date getTakenAt() {
		return new Date(dateTime);
	}
	protected long getOrder(){
		return order;
	}
}
