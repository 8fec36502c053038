package com.brilaro.wiz;

/**
 * How conflicts are handled when a branch is merged.
 */
public enum MergeStrategy {
    /**
     * Throw on any conflict.
     */
    THROW,
    /**
     * Resolve conflicts automatically in favour of the branch to merge.
     */
    AUTO_MERGE_OVERWRITE,
    /**
     * Resolve conflicts automatically and leave a manual resolution helper within each conflicting file.
     */
    AUTO_MERGE_IN_FILE,
    /**
     * Leave the work tree unchanged.
     */
    HARD_RESET
}
