/*
 * Groups the text-resource calls under one path node. It exposes two children, one for formatted
 * texts and one for user-configuration texts, and builds each with this node as its parent and its
 * own path segment.
 */
package de.brilaro.cewe.cmp2.textResources;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.cewe.cmp2.textResources.formattedTexts.FormattedTextsEndpoint;
import de.brilaro.cewe.cmp2.textResources.userConfigTextResources.UserConfigTextResourcesEndpoint;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class TextResourcesEndpoint extends APIEndpoint {

    public final FormattedTextsEndpoint formattedTexts = new FormattedTextsEndpoint(this.api, this, "formattedTexts");
    public final UserConfigTextResourcesEndpoint userConfigTextResources = new UserConfigTextResourcesEndpoint(this.api, this, "userConfigTextResources");

    /**
     * Takes a single path segment, whereas the sibling endpoints take a varargs list of segments.
     */
    public TextResourcesEndpoint(@Nonnull API api, @Nullable APIEndpoint parent,
                               @Nonnull String pathSegment) {
        super(api, parent, pathSegment);
    }
}
