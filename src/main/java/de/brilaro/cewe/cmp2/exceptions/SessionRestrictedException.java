/*
 * Checked exception for a restricted CMP session that keeps the optional redirect URI for callers.
 */
package de.brilaro.cewe.cmp2.exceptions;

import javax.annotation.Nullable;

/**
 * The CMP session is restricted (e.g. the account's storage plan expired); carries the URL where
 * the user can resolve this, if the service provided one.
 */
public class SessionRestrictedException extends Exception {
    private final String redirectUri;

    public SessionRestrictedException(@Nullable String redirectUri) {
        // Null leaves the base message as it is; otherwise ", see " and the URI are appended to
        // it.
        super("CMP session is restricted" + (redirectUri != null ? ", see " + redirectUri : ""));
        this.redirectUri = redirectUri;
    }

    @Nullable
    public String getRedirectUri() {
        return redirectUri;
    }
}
