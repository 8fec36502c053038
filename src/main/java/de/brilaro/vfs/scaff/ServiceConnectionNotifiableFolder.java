package de.brilaro.vfs.scaff;

/**
 * This pattern is not commonly used and considered as not really stable.
 */
@Deprecated
public interface ServiceConnectionNotifiableFolder extends ServiceConnection
{
    /**
     * Registers a callback that is informed about changes in the given folder.
     */
    public void addWatch(RFolder rfolder, NotificationCallback callback);
    /**
     * Returns whether the callback was registered and has now been removed.
     */
    public boolean removeWatch(NotificationCallback callback);
}
