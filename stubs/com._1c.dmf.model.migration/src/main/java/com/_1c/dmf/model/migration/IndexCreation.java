/* Stand-in for the data migration framework's migration model: the indexes to create. */
package com._1c.dmf.model.migration;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * The indexes created after the data transfer.
 */
public final class IndexCreation {
    private final ImmutableSet<NewIndex> newIndexes;

    private IndexCreation(Set<NewIndex> newIndexes) {
        this.newIndexes = ImmutableSet.copyOf(newIndexes);
    }

    /**
     * @param newIndexes the indexes to create
     * @return the part
     */
    public static IndexCreation indexCreation(Set<NewIndex> newIndexes) {
        return new IndexCreation(newIndexes);
    }

    /** @return the indexes to create */
    public Set<NewIndex> getNewIndexes() {
        return newIndexes;
    }

    @Override
    public String toString() {
        return Texts.lines(newIndexes);
    }
}
