/*
 * Exposes each print's image resource id through ProjectResourceAccess. Every print is wrapped in
 * a holder whose getter and setter read and write print.resource() directly. A setId on a holder
 * therefore changes the print itself. getResources builds a new list on each call, so prints added
 * afterwards show up only in a later call.
 */
package de.brilaro.cewe.prints.model;

import de.brilaro.cewe.wdyppm.v1.ProjectResourceAccess;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import std.datasource.abstractions.dao.Id;

/**
 * An adapter exposing the resources of a {@link de.brilaro.cewe.prints.model.PrintCollection} as {@link ProjectResourceAccess}
 */
public class ProjectResourceAccessAdapter implements ProjectResourceAccess {

    private final PrintCollection printCollection;

    public ProjectResourceAccessAdapter(PrintCollection printCollection) {
        this.printCollection = printCollection;
    }

    @Override
    public List<ResourceHolder> getResources() {
        // The list is sized to the current print count. Its holders are live views of the prints,
        // not copies of the ids.
        List<ResourceHolder> holders = new ArrayList<>(printCollection.prints().size());
        for (Print print : printCollection.prints()) {
            holders.add(new MyResourceHolderAdapter(print));
        }
        return holders;
    }

    private static class MyResourceHolderAdapter implements ResourceHolder {
        private final Print print;

        MyResourceHolderAdapter(Print print) {
            this.print = print;
        }

        @Nullable
        @Override
        public Id getId() {
            return print.resource().get();
        }

        @Override
        public void setId(@Nullable Id id) {
            // The new id goes straight into the wrapped print, so the collection sees the moved
            // resource without any further step.
            print.resource().set(id);
        }
    }

}
