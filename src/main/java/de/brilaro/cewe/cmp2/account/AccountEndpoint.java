/*
 * Groups the account endpoints under one parent node. Each child gets the shared API object, this
 * instance as its parent and its own path segment, so callers reach them as fields such as
 * account.session or account.user.
 */
package de.brilaro.cewe.cmp2.account;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.cewe.cmp2.account.cmpLocales.CMPLocalesEndpoint;
import de.brilaro.cewe.cmp2.account.session.SessionEndpoint;
import de.brilaro.cewe.cmp2.account.sso.AccountSOOEndpoint;
import de.brilaro.cewe.cmp2.account.user.UserEndpoint;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AccountEndpoint extends APIEndpoint {
    /**
     * Field initializers run only after the super constructor returns, so the inherited api field
     * is already set when these children are built.
     */
    public final CMPLocalesEndpoint cmpLocales = new CMPLocalesEndpoint(api, this, "cmpLocales");
    public final SessionEndpoint session = new SessionEndpoint(api, this, "session");
    public final AccountSOOEndpoint sso = new AccountSOOEndpoint(api, this, "sso");
    public final UserEndpoint user = new UserEndpoint(api, this, "user");

    public AccountEndpoint(@Nonnull API api, @Nullable APIEndpoint parentEndpoint, @Nonnull String path) {
        super(api, parentEndpoint, path);
    }
}
