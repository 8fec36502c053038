package de.torviria.xsvg.common;

import java.util.Date;

/**
 * Tracks a value together with the time it last changed, so callers can compare change dates.
 */
public class Modification<T> implements Cloneable {
	private T modificationIndicator;
	private Date lastModification;

	public Modification(T f) {
		modificationIndicator = f;
		lastModification = new Date();
	}

	/**
	 * Compare with set value, change the value and set modification date to NOW if necessary.
	 * 
	 * @param newValue the value to compare with
	 * @return the last time we called this with a changed value.
	 */
	public Date getUpdatedModificationDate(T newValue) {

		if (modificationIndicator == null) {
			if (newValue != null) {
				modificationIndicator = newValue;
				lastModification = new Date();
			}
		}
		else {
			// A change back to null also counts as a change; from then on only a non-null value
			// updates the date again.
			if (!modificationIndicator.equals(newValue)) {
				modificationIndicator = newValue;
				Date oldDate = lastModification;
				// Repeats until the clock moves past the previous date, so every detected change
				// yields a strictly later timestamp even when two changes fall in the same
				// millisecond.
				do {
					lastModification = new Date();
				} while (!lastModification.after(oldDate));
			}
		}
		return lastModification;
	}
	
	/**
	 * Shares the Date instance with the source rather than copying it.
	 */
	public void set(Modification<T> m) {
		this.modificationIndicator = m.modificationIndicator;
		this.lastModification = m.lastModification;
	}
	
	
	@Override
	@SuppressWarnings("unchecked")
	public Modification<T> clone() {
		try {
			Modification<T> m = (Modification<T>) super.clone();
			// The Date is mutable, so the clone gets its own copy; the indicator value itself is
			// shared.
			m.lastModification = (Date) lastModification.clone();
			return m;
		}
		catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

}
