/*
 * Holds the state of one login session: the session id and its expiry, the login name and password
 * or OAuth token used, a single sign-on flag, a data persistence flag, and the arguments used to
 * create the session. Every field is final and set once by the constructor, and there are no
 * setters, so a changed session needs a new instance. None of its fields carries a serializer
 * annotation.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Root(name = "session_info")
public class SessionInfo implements java.io.Serializable {

    private final Date sessionValidUntil;
    private final String session;
    private final String loginName;
    private final String loginPwd;
    private final String oAuthToken;
    /**
     * These two are boxed Booleans, so each can be null as well as true or false.
     */
    private final Boolean hasSingleSignOn;
    private final Boolean xtciPersistsUserData;
    /**
     * Stored exactly as passed, so later changes to that list by its owner show through
     * getSessionCreationArgs.
     */
    private final List<String> sessionCreationArgs;

    public SessionInfo(Date sessionValidUntil, String session, String loginName, String loginPwd, String oAuthToken,
            Boolean hasSingleSignOn, Boolean xtciPersistsUserData, List<String> sessionCreationArgs) {
        this.sessionValidUntil = sessionValidUntil;
        this.session = session;
        this.loginName = loginName;
        this.loginPwd = loginPwd;
        this.oAuthToken = oAuthToken;
        this.hasSingleSignOn = hasSingleSignOn;
        this.xtciPersistsUserData = xtciPersistsUserData;
        this.sessionCreationArgs = sessionCreationArgs;
    }

    public Date getSessionValidUntil() {
        return sessionValidUntil;
    }

    public String getSession() {
        return session;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getLoginPwd() {
        return loginPwd;
    }

    public String getOAuthToken() {
        return oAuthToken;
    }

    public Boolean getHasSingleSignOn() {
        return hasSingleSignOn;
    }

    public Boolean getXTCIPersistsUserData() {
        return xtciPersistsUserData;
    }

    public List<String> getSessionCreationArgs() {
        return sessionCreationArgs;
    }

}
