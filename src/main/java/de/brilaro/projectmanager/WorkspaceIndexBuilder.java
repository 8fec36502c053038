/*
 * Collects scrapers under an index name and turns them into a WorkspaceIndexDefinition.
 * createDefinition sorts the scrapers by version and copies the list, so later add calls do not
 * change a definition that was already created. A definition's revision is a hash over each
 * scraper's unique id, taken in that sorted order.
 */
package de.brilaro.projectmanager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import std.HashCalculator;
import std.Lang;

/**
 * Declare indices, associated with the workspace.
 */
public final class WorkspaceIndexBuilder {
    private String mName;

    private List<Scraper<?>> mDefinitions;

    private WorkspaceIndexBuilder(String name) {
        mName = name;
        mDefinitions = new ArrayList<>();
    }

    public static WorkspaceIndexBuilder declare(String name) {
        return new WorkspaceIndexBuilder(name);
    }

    public WorkspaceIndexBuilder add(Scraper<?> scraper) {
        mDefinitions.add(scraper);
        return this;
    }

    public WorkspaceIndexDefinition createDefinition() {
        // The sort also reorders the builder's own list. Collections.sort is stable, so scrapers
        // with equal versions keep the order in which they were added.
        Collections.sort(mDefinitions, (a, b) -> a.getVersion().compareTo(b.getVersion()));
        return new WorkspaceIndexDefinition(mName, new ArrayList<>(mDefinitions));
    }

    public static final class WorkspaceIndexDefinition implements Serializable {
        private final String mIndexVersion;
        private final String mName;
        private final List<Scraper<?>> mDefinitions;


        public String getRevision() {
            return mIndexVersion;
        }

        public String getId() {
            return mName;
        }

        private WorkspaceIndexDefinition(String name, List<Scraper<?>> definitions) {
            mDefinitions = definitions;
            mName = name;
            // Because the ids are hashed in version order, the revision does not depend on the
            // order of the add calls, except among scrapers that share a version.
            HashCalculator hc = Lang.getHashCalculator();
            for (Scraper<?> scraper : definitions) {
                hc.update(Scrapers.uniqueId(scraper));
            }

            mIndexVersion = hc.getHash();
        }

        List<Scraper<?>> getInternalDefinitions() {
            return mDefinitions;
        }

        /**
         * Equality compares the name and the scraper list but not mIndexVersion, which is computed
         * from that same list.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            WorkspaceIndexDefinition that = (WorkspaceIndexDefinition) o;

            if (!mName.equals(that.mName)) return false;
            return mDefinitions.equals(that.mDefinitions);
        }

        @Override
        public int hashCode() {
            int result = mName.hashCode();
            result = 31 * result + mDefinitions.hashCode();
            return result;
        }
    }
}
