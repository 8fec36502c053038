/*
 * Refers to another module by its id alone, and merges dependency arrays without duplicates.
 */
package de.brilaro.core.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Names a module (by id) which must be ready before the depending module is created.
 *
 * @param <T> the type of the module depended on
 */
public class ModuleDependency<T> {

    private final String mModuleId;

    public ModuleDependency(String moduleId) {
        mModuleId = moduleId;
    }

    public String getModuleId() {
        return mModuleId;
    }

    /**
     * The dependencies of both arrays (either may be null), without repeating a module id.
     */
    public static ModuleDependency[] mergeVar(ModuleDependency[] first, ModuleDependency... second) {
        // The result keeps the order of first appearance: first [a, b] and second [b, c] give [a,
        // b, c]. Null arrays and null elements are skipped, and a later entry whose id was already
        // seen is dropped.
        List<ModuleDependency> all = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        for (ModuleDependency[] deps : Arrays.asList(first, second)) {
            if (deps == null) {
                continue;
            }
            for (ModuleDependency d : deps) {
                if (d != null && !ids.contains(d.getModuleId())) {
                    ids.add(d.getModuleId());
                    all.add(d);
                }
            }
        }
        return all.toArray(new ModuleDependency[0]);
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashing use only the id, so dependencies on the same id with different type
        // arguments are equal. hashCode needs a non-null id.
        return o instanceof ModuleDependency && ((ModuleDependency<?>) o).mModuleId.equals(mModuleId);
    }

    @Override
    public int hashCode() {
        return mModuleId.hashCode();
    }

    @Override
    public String toString() {
        return "ModuleDependency[" + mModuleId + "]";
    }
}
