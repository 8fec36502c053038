/*
 * Message-bus signals, identified by BUS_ID, asking for a serializable error payload to be sent or
 * shown.
 */
package de.brilaro.android.core.error;

import de.brilaro.core.mbus.meta.SignalInvocation;

import java.io.Serializable;

public interface ErrorBroadcast {

    public static final String BUS_ID = "erb";

    @SignalInvocation
    void onSendError(Serializable payload);

    @SignalInvocation
    void onShowError(Serializable payload);
}
