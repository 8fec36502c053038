/*
 * Groups the single sign-on endpoints under one path node. connect and session each build a new
 * child endpoint on every call, passing this object as the parent and the given id followed by
 * "connect" or "session" as the child's path segments.
 */
package de.brilaro.cewe.cmp2.account.sso;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.cewe.cmp2.account.sso.connect.AccountSSOConnectEndpoint;
import de.brilaro.cewe.cmp2.account.sso.session.AccountSSOSessionEndpoint;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AccountSOOEndpoint extends APIEndpoint {

    public AccountSSOConnectEndpoint connect(final @Nonnull String id) {
        return new AccountSSOConnectEndpoint(api, this, id, "connect");
    }

    public AccountSSOSessionEndpoint session(final @Nonnull String id) {
        return new AccountSSOSessionEndpoint(api, this, id, "session");
    }

    public AccountSOOEndpoint(final @Nonnull API api, final @Nullable APIEndpoint parent, final @Nonnull String... pathSegments) {
        super(api, parent, pathSegments);
    }


}
