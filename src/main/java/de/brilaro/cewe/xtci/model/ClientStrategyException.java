/*
 * Nine string attributes: connect, my-account, password and user-insert settings each with a
 * strategy and, for three of them, a target, plus app_id and app_sec. They are stored as given and
 * never parsed or checked.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.*;

@Root(name = "client_strategy_exception")
public class ClientStrategyException implements java.io.Serializable {

    /**
     * All fields are null until set. Callers decide how to read an attribute that is missing.
     */
    @Attribute(name = "connect_strategy")
    protected String connectStrategy;

    @Attribute(name = "app_id")
    protected String appId;

    @Attribute(name = "app_sec")
    protected String appSec;

    @Attribute(name = "my_account_strategy")
    protected String myAccountStrategy;

    @Attribute(name = "my_account_target")
    protected String myAccountTarget;

    @Attribute(name = "password_strategy")
    protected String passwordStrategy;

    @Attribute(name = "password_target")
    protected String passwordTarget;

    @Attribute(name = "userinsert_strategy")
    protected String userinsertStrategy;

    @Attribute(name = "userinsert_target")
    protected String userinsertTarget;


    public String getConnectStrategy() {
        return connectStrategy;
    }

    public void setConnectStrategy(String connectStrategy) {
        this.connectStrategy = connectStrategy;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppSec() {
        return appSec;
    }

    public void setAppSec(String appSec) {
        this.appSec = appSec;
    }

    public String getMyAccountStrategy() {
        return myAccountStrategy;
    }

    public void setMyAccountStrategy(String myAccountStrategy) {
        this.myAccountStrategy = myAccountStrategy;
    }

    public String getMyAccountTarget() {
        return myAccountTarget;
    }

    public void setMyAccountTarget(String myAccountTarget) {
        this.myAccountTarget = myAccountTarget;
    }

    public String getPasswordStrategy() {
        return passwordStrategy;
    }

    public void setPasswordStrategy(String passwordStrategy) {
        this.passwordStrategy = passwordStrategy;
    }

    public String getPasswordTarget() {
        return passwordTarget;
    }

    public void setPasswordTarget(String passwordTarget) {
        this.passwordTarget = passwordTarget;
    }

    public String getUserinsertStrategy() {
        return userinsertStrategy;
    }

    public void setUserinsertStrategy(String userinsertStrategy) {
        this.userinsertStrategy = userinsertStrategy;
    }

    public String getUserinsertTarget() {
        return userinsertTarget;
    }

    public void setUserinsertTarget(String userinsertTarget) {
        this.userinsertTarget = userinsertTarget;
    }

}
