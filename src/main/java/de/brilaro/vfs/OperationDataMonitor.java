/*
 * Registers callbacks for changes of a container; each callback receives the changed data object,
 * and unregister removes it again.
 */
package de.brilaro.vfs;

/**
 * Notifies about changes of a container.
 */
public interface OperationDataMonitor {
    void registerDataMonitorCallback(DataMonitorCallback callback) throws FileSystemException;

    void unregisterDataMonitorCallback(DataMonitorCallback callback) throws FileSystemException;

    interface DataMonitorCallback {
        void onDataChanged(VirtualDataObject vdo);
    }
}
