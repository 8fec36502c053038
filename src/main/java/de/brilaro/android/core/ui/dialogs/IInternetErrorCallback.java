/*
 * Callbacks for each kind of connectivity or service failure.
 */
package de.brilaro.android.core.ui.dialogs;

public interface IInternetErrorCallback {
    void onFlightModeError();

    void onNetworkError();

    void onInternetError();

    void onServiceError(String service);

    void onUnspecificError();
}
