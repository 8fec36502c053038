/*
 * Groups the system-level calls under one path node. Its one child is the redirect endpoint, which
 * is created with this node as its parent and with the segment "redirect".
 */
package de.brilaro.cewe.cmp2.system;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.cewe.cmp2.system.redirect.RedirectEndpoint;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class SystemEndpoint extends APIEndpoint {

    public final RedirectEndpoint redirect = new RedirectEndpoint(this.api, this, "redirect");

    public SystemEndpoint(@Nonnull API api, @Nullable APIEndpoint parent,
                          @Nonnull String... pathSegments) {
        super(api, parent, pathSegments);
    }
}
