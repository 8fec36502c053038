/*
 * Package-private operations, keyed by a location string, that enable, disable, query and report
 * progress of a loading display.
 */
package de.brilaro.android.filepicker;

interface IFilePickerLoadingViewControl
{
    void enabledLoading(String location, boolean hasFilter, boolean withTimeout);

    void enabledLoadingTimeout(String location, boolean hasFilter, boolean withTimeout);

    void disableLoading(String location);

    void setProgress(String location, float v, int i);

    boolean isLoadingEnabled(String location);

    /**
     * Overload of the query above that takes no location.
     */
    boolean isLoadingEnabled();
}
