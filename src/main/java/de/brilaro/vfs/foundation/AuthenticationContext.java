package de.brilaro.vfs.foundation;

import de.brilaro.vfs.VFSURI;

import java.io.Serializable;

/**
 * Represents an actual authentication action and what the implementation likely wants to know to perform it
 * (implementation may ignore details). Depending on the action, present a login page to the user, obtain and store
 * OAuth information or whatever should be done. If you present web content, do not hang this method, but present
 * the web browser or whatever else you need to use. 
 * <p/> 
 * It is expected, that a client can logout a DataSource by providing false credentials or simply no credentials.
 * In this case a request will be submitted with all information but no auth token. Such a request must not return
 * an error.
 * <p/>
 * Not providing credentials or logging out must not be considered to be an error, so do not throw any exception, but
 * returning AuthenticationResult.cancel.
 */
public class AuthenticationContext implements Serializable {
    /**
     * Basic actions which can be performed and where an authentication may be necessary
     */
    public enum Action {
        /**
         * Only a hint about why authentication is needed; handlers may ignore it.
         */
        READ,
        WRITE,
        THUMB_OF,
        DELETE,
        LISTING,
        DETAILS_OF,
        OTHER,
        INOTIFY,
        ROOT_LISTING
    }

    /**
     * Fixed serial id, so serialized contexts keep matching this class as long as the field layout
     * stays compatible.
     */
    private static final long serialVersionUID = -5681989248134751815L;
    /**
     * Every field is final and set only in the constructor, so a context never changes after it is
     * created.
     */
    private final DSSession mSession;
    private final Path mPath;
    private final Action mAction;
    /**
     * Null when the call does not target a single provider entry.
     */
    private final VFSURI mUri;
    private final String mDisplayName;

    /**
     * Creates a new context used to give useful hints to present the authentication. Note, this is only a hint and 
     * neither security nor access credentials or security information. It is also possible, that path or target
     * are not given.
     *
     * @param session     session
     * @param displayName The best possible display name as it might be known from the caller
     * @param targetUri   If the current call is to access a ds entry from a provider, the target entrys VFSURI
     *                    or null
     * @param path        Path to the entry or null
     * @param action      Why entry is requried
     */
    AuthenticationContext(DSSession session, String displayName, VFSURI targetUri, Path path, Action action) {
        // A given session is wrapped as unmodifiable so an authentication handler can read it but
        // not change it; a null session stays null.
        this.mSession = session == null ? null : DSSession.unmodifiableSession(session);
        this.mPath = path;
        this.mAction = action;
        this.mUri = targetUri;
        this.mDisplayName = displayName;
    }

    /**
     * Only present but not changeable
     * @return the session if given
     */
    public DSSession getSession() {
        return mSession;
    }

    /**
     * A path if given (e.g. object action)
     * @return a path to the object or null
     */
    public Path getPath() {
        return mPath;
    }

    /**
     * In case of an action, which is exclusively bound to a provider entry, there is the VFSURI of the target
     * @return A URI or null
     */
    public VFSURI getURI() {
        return mUri;
    }

    /**
     * In case of access to a dedicated object or so, there is always a (most likely the best) display name
     *
     * @return A display name or null
     */
    public String getDisplayName() {
        return mDisplayName;
    }

    /**
     * The action which is meant to be executed but implementation should ignore mostly this field?
     * @return The action as it should be performed
     */
    public Action getAction() {
        return mAction;
    }
}
