/* Stand-in for the data migration framework's migration model: new tables, columns and views. */
package com._1c.dmf.model.migration;

import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.operators.Column;
import com._1c.dmf.sql.operators.CreateViewOperator;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * The schema created before the data moves: new tables, new columns of existing tables, and the
 * views of the new generation.
 */
public final class SchemaCreation {
    private final ImmutableSet<NewTable> newTables;
    private final ImmutableSet<ChangedTable> changedTables;
    private final ImmutableSet<CreateViewOperator> views;

    private SchemaCreation(Set<NewTable> newTables, Set<ChangedTable> changedTables,
            Set<CreateViewOperator> views) {
        this.newTables = ImmutableSet.copyOf(newTables);
        this.changedTables = ImmutableSet.copyOf(changedTables);
        this.views = ImmutableSet.copyOf(views);
    }

    /**
     * @return the part of the given new tables, changed tables and views
     */
    public static SchemaCreation schemaCreation(Set<NewTable> newTables, Set<ChangedTable> changedTables,
            Set<CreateViewOperator> views) {
        return new SchemaCreation(newTables, changedTables, views);
    }

    /** @return the tables to create */
    public Set<NewTable> getNewTables() {
        return newTables;
    }

    /** @return the existing tables that get new columns */
    public Set<ChangedTable> getChangedTables() {
        return changedTables;
    }

    /** @return the views to create */
    public Set<CreateViewOperator> getViews() {
        return views;
    }

    @Override
    public String toString() {
        return String.join("\n",
                Texts.section("New tables", Texts.lines(newTables)),
                Texts.section("Changed tables", Texts.lines(changedTables)),
                Texts.section("Views", Texts.lines(views)));
    }

    /**
     * A table to create, with its columns and, optionally, its clustered index.
     */
    public static final class NewTable {
        private final SqlIdentifier name;
        private final ImmutableList<Column> columns;
        private final ClusteredIndex clusteredIndex;

        private NewTable(SqlIdentifier name, List<Column> columns, @Nullable ClusteredIndex clusteredIndex) {
            this.name = Preconditions.checkNotNull(name, "name");
            this.columns = ImmutableList.copyOf(columns);
            this.clusteredIndex = clusteredIndex;
        }

        /**
         * @return the table of the given name and columns; the clustered index may be null
         */
        public static NewTable newTable(SqlIdentifier name, List<Column> columns,
                @Nullable ClusteredIndex clusteredIndex) {
            return new NewTable(name, columns, clusteredIndex);
        }

        /** @return the table's name */
        public SqlIdentifier getName() {
            return name;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || obj.getClass() != getClass()) {
                return false;
            }
            NewTable other = (NewTable) obj;
            return name.equals(other.name) && columns.equals(other.columns)
                    && Objects.equals(clusteredIndex, other.clusteredIndex);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, columns, clusteredIndex);
        }

        @Override
        public String toString() {
            return "CREATE TABLE " + name + " (" + Texts.joined(columns) + ")"
                    + (clusteredIndex == null ? "" : " WITH " + clusteredIndex);
        }

        /**
         * The clustered index created together with a new table.
         */
        public static final class ClusteredIndex {
            private final SqlIdentifier name;
            private final boolean unique;
            private final ImmutableList<SqlIdentifier> columns;

            private ClusteredIndex(SqlIdentifier name, boolean unique, List<SqlIdentifier> columns) {
                this.name = Preconditions.checkNotNull(name, "name");
                this.unique = unique;
                this.columns = ImmutableList.copyOf(columns);
            }

            /**
             * @return the index of the given name, uniqueness and columns
             */
            public static ClusteredIndex clusteredIndex(SqlIdentifier name, boolean unique,
                    List<SqlIdentifier> columns) {
                return new ClusteredIndex(name, unique, columns);
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (obj == null || obj.getClass() != getClass()) {
                    return false;
                }
                ClusteredIndex other = (ClusteredIndex) obj;
                return name.equals(other.name) && unique == other.unique && columns.equals(other.columns);
            }

            @Override
            public int hashCode() {
                return Objects.hash(name, unique, columns);
            }

            @Override
            public String toString() {
                return (unique ? "UNIQUE " : "") + "CLUSTERED INDEX " + name + " (" + Texts.joined(columns) + ")";
            }
        }
    }

    /**
     * An existing table that gets new columns.
     */
    public static final class ChangedTable {
        private final SqlIdentifier name;
        private final ImmutableList<Column> newColumns;

        private ChangedTable(SqlIdentifier name, List<Column> newColumns) {
            this.name = Preconditions.checkNotNull(name, "name");
            this.newColumns = ImmutableList.copyOf(newColumns);
        }

        /**
         * @return the change adding the given columns to the named table
         */
        public static ChangedTable changedTable(SqlIdentifier name, List<Column> newColumns) {
            return new ChangedTable(name, newColumns);
        }

        /** @return the table's name */
        public SqlIdentifier getName() {
            return name;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || obj.getClass() != getClass()) {
                return false;
            }
            ChangedTable other = (ChangedTable) obj;
            return name.equals(other.name) && newColumns.equals(other.newColumns);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, newColumns);
        }

        @Override
        public String toString() {
            return "ALTER TABLE " + name + " ADD (" + Texts.joined(newColumns) + ")";
        }
    }
}
