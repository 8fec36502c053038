package de.brilaro.vfs.foundation;

import java.io.Serializable;

/**
 * This is the result of an attempt to authenticate
 */
public class AuthenticationResult implements Serializable {
    /**
     * The status, whether an authentication was successful, cancelled or worse (failed)
     */
    public enum AuthStatus {
        AuthenticationSuccessful,
        AuthenticationCancelled,
        AuthenticationFailed
    }

    private final DSSession mSession;
    private final AuthStatus mStatus;
    private final Throwable mThrowable;

    private AuthenticationResult(DSSession session, AuthStatus status, Throwable throwable) {
        this.mSession = session;
        this.mStatus = status;
        this.mThrowable = throwable;
    }

    /**
     * The authentication was successfully and the mentioned session should be used to re-perform the same action
     * @param session The result session
     */
    public static AuthenticationResult success(DSSession session) {
        // A successful result must carry the session the caller retries with, so null is rejected
        // here rather than at the point of use.
        if (session == null) {
            throw new IllegalArgumentException();
        }
        return new AuthenticationResult(session, AuthStatus.AuthenticationSuccessful, null);
    }

    /**
     * The authentication was not performed, e.g. the user clicked on  a cancel button or so.
     */
    public static AuthenticationResult cancel() {
        // Cancel carries neither session nor failure; logging out or giving no credentials also
        // ends up here, not as an error.
        return new AuthenticationResult(null, AuthStatus.AuthenticationCancelled, null);
    }

    /**
     * The authentication was not performed, due to e.g. internet problems
     */
    public static AuthenticationResult failed(Throwable throwable) {
        // A failure needs a cause; without one, cancel() is the result to use.
        if (throwable == null) {
            throw new IllegalArgumentException("failure cannot be null. If there is no real reason to fail, use cancel instead");
        }
        return new AuthenticationResult(null, AuthStatus.AuthenticationFailed, throwable);
    }

    /**
     * Package-private: only successful results carry a session, so outside code reads the status
     * instead.
     */
    DSSession getSession() {
        return mSession;
    }

    public AuthStatus getStatus() {
        return mStatus;
    }

    public Throwable getFailure() {
        return mThrowable;
    }
}
