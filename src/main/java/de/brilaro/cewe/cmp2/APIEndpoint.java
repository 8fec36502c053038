/*
 * Names one API resource by its path segments and an optional parent endpoint, so the full request
 * path is built by walking up the parent chain.
 */
package de.brilaro.cewe.cmp2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class APIEndpoint {

    @Nonnull
    protected API api;

    @Nullable
    protected APIEndpoint parent;

    @Nonnull
    protected String[] path;

    @Nullable
    String[] resolvedPath;

    public APIEndpoint(@Nonnull API api, @Nullable APIEndpoint parent, @Nonnull String... path) {
        this.api = api;
        this.parent = parent;
        this.path = path;
    }


    /**
     * Gathers this endpoint's segments and then each ancestor's, each group reversed, and finally
     * reverses the whole list so the root comes first; for example, parent ["a"] and own ["b","c"]
     * give c,b,a and then a,b,c. The result is cached, so later changes to path or parent are not
     * seen.
     */
    public Object[] getFullPath() {
        if (resolvedPath != null) {
            return resolvedPath;
        }
        APIEndpoint parent = this.parent;
        List<String> parts = new ArrayList<>();
        // copy, so reversing does not change the endpoint's own path array
        List<String> path = new ArrayList<>(Arrays.asList(this.path));

        Collections.reverse(path);

        for (String part : path) {
            parts.add(part);
        }


        while (parent != null) {
            path = new ArrayList<>(Arrays.asList(parent.path));
            Collections.reverse(path);
            for (String part : path) {
                parts.add(part);
            }
            parent = parent.parent;
        }
        Collections.reverse(parts);

        resolvedPath = parts.toArray(new String[0]);

        return resolvedPath;
    }


}
