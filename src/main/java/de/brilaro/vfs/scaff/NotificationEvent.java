package de.brilaro.vfs.scaff;

/**
 * Wrapper object that contains information regarding why this object is being
 * fired since it can be the directory itself, which got removed or a
 * newly added or changed file.
 *
 * 
 */
@Deprecated
public class NotificationEvent {

	/**
	 * The event's only content; its meaning depends on what is being observed, as listed at
	 * getEntry.
	 */
	private final REntry mEntry;

	public NotificationEvent(REntry mEntry) {
		super();
		this.mEntry = mEntry;
	}

	/**
	 * This can be one of the following entries:
	 * <ul>
	 * <li>The currently listened upon directory has changed</li>
	 * <li>The directory which is being listened upon is deleted or no longer
	 * available (i.e. Cannot be accessed due to permission changes)</li>
	 * <li>A file had been added,changed,(re)named or deleted in the subtree of
	 * the observed directory (depending on the service frontend semantics of
	 * {@link NotificationCallback})</li>
	 *</ul>
	 * 
	 * @return the entry this event refers to
	 */
	public REntry getEntry() {
		return mEntry;
	}

	@Override
	public String toString() {
		return "NotificationEvent [" + "mEntry=" + mEntry + "]";
	}

}
