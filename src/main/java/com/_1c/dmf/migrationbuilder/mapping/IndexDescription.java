/*
 * Describes a database index by its name, an ordered non-empty list of model column ids, and
 * unique and clustered flags. An index is built either directly through the constructor or through
 * the nested Builder, which collects columns one at a time or in bulk. The Builder checks nothing
 * until build passes its columns to the constructor. The constructor copies the column list into
 * an ImmutableList, so later changes to the caller's list do not reach the index.
 */
package com._1c.dmf.migrationbuilder.mapping;

import com._1c.dmf.sql.SqlIdentifier;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;

/**
 * Описание индекса в базе данных
 *
 */
public class IndexDescription<Attribute, ColumnIdInMapping> {
    private final SqlIdentifier name;
    /**
     * Keeps the columns in the order they were given, and ImmutableList keeps duplicates as they
     * are.
     */
    private final ImmutableList<ColumnIdInModel<Attribute, ColumnIdInMapping>> columns;
    private final boolean unique;
    private final boolean clustered;

    /**
     * Starts a builder with no columns and both flags false.
     */
    public static <Attribute, ColumnIdInMapping> Builder<Attribute, ColumnIdInMapping> builder(
            SqlIdentifier name) {
        return new Builder<>(name);
    }

    public IndexDescription(
            SqlIdentifier name,
            List<ColumnIdInModel<Attribute, ColumnIdInMapping>> columns,
            boolean unique,
            boolean clustered) {
        Preconditions.checkNotNull(name, "name must not be null");
        Preconditions.checkNotNull(columns, "columns must not be null");
        // An index without columns throws IllegalArgumentException; build also ends here when no
        // column was added to the builder.
        Preconditions.checkArgument(!columns.isEmpty(), "columns must not be empty");
        this.name = name;
        this.columns = ImmutableList.copyOf(columns);
        this.unique = unique;
        this.clustered = clustered;
    }

    public SqlIdentifier getName() {
        return name;
    }

    /**
     * The immutable list is returned directly, so any attempt to change it throws
     * UnsupportedOperationException.
     */
    public List<ColumnIdInModel<Attribute, ColumnIdInMapping>> getColumns() {
        return columns;
    }

    public boolean isUnique() {
        return unique;
    }

    public boolean isClustered() {
        return clustered;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }

        IndexDescription<?, ?> that = (IndexDescription<?, ?>) o;

        if (unique != that.unique) { return false; }
        if (clustered != that.clustered) { return false; }
        if (!name.equals(that.name)) { return false; }
        // Columns are compared by position, so an index on (a, b) differs from one on (b, a).
        return columns.equals(that.columns);

    }

    @Override
    public int hashCode() {
        int result = name.hashCode();
        result = 31 * result + columns.hashCode();
        result = 31 * result + (unique ? 1 : 0);
        result = 31 * result + (clustered ? 1 : 0);
        return result;
    }

    public static class Builder<Attribute, ColumnIdInMapping> {
        private final SqlIdentifier name;
        private ImmutableList.Builder<ColumnIdInModel<Attribute, ColumnIdInMapping>>
                columns = ImmutableList.builder();
        /**
         * Counts the added columns alongside the list builder, which has no size query; for
         * example, add(x) followed by addAll of two more columns gives 3.
         */
        private int columnsCount = 0;
        private boolean clustered;
        private boolean unique;

        /**
         * The name is not checked here; a null name fails only when build calls the constructor.
         */
        private Builder(SqlIdentifier name) {
            this.name = name;
        }

        public Builder<Attribute, ColumnIdInMapping> setClustered(boolean clustered) {
            this.clustered = clustered;
            return this;
        }

        public Builder<Attribute, ColumnIdInMapping> setUnique(boolean unique) {
            this.unique = unique;
            return this;
        }

        public Builder<Attribute, ColumnIdInMapping> add(ColumnIdInModel<Attribute, ColumnIdInMapping>
                columnIdInModel) {
            columns.add(columnIdInModel);
            columnsCount++;
            return this;
        }

        public Builder<Attribute, ColumnIdInMapping> addAll(
                Collection<ColumnIdInModel<Attribute, ColumnIdInMapping>> columnIdsInModel) {
            // Adds the columns in the collection's iteration order, and the count grows by the
            // collection's size.
            columns.addAll(columnIdsInModel);
            columnsCount += columnIdsInModel.size();
            return this;
        }

        public int getColumnsCount() {
            return columnsCount;
        }

        /**
         * Can be called more than once; each call makes a new description from the columns added
         * so far and the current flags.
         */
        public IndexDescription<Attribute, ColumnIdInMapping> build() {
            return new IndexDescription<>(name, columns.build(), unique, clustered);
        }
    }
}
