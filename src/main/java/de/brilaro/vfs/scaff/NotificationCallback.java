package de.brilaro.vfs.scaff;

/**
 * The callback for change notification.
 * 
 */
@Deprecated
public interface NotificationCallback {

	/**
	 * This event is dispatched whenever something has changed in the directory or the directory is deleted. A possibly
	 * following invalidated listing for the given directory has to be reproduced with the delivered uccc.
	 * 
	 * @param event
	 *            the changed document under uccc (not null).
	 */
	public abstract void onChanged(NotificationEvent event);

}
