/*
 * Holds only the nested Ticket, an immutable value with one id string given when it is
 * constructed.
 */
package de.brilaro.cewe.applib.core.utils;

/**
 * Support tickets of the customer service.
 */
public final class Supportiety {
	private Supportiety() {
	}

	/**
	 * A support request the customer can quote by its code.
	 */
	public static class Ticket {
		private final String mId;

		public Ticket(String id) {
			mId = id;
		}

		public String getId() {
			return mId;
		}
	}
}
