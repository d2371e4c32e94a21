/* Stand-in for the data migration framework's migration model: the commit's renames and index changes. */
package com._1c.dmf.model.migration;

import com._1c.dmf.sql.SqlIdentifier;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;

/**
 * What the commit does: renames (in execution order) and clustered index changes.
 */
public final class Commit {
    private final ImmutableList<RenameOperation> renameOperations;
    private final ImmutableList<ClusteredIndexChanges> changedClusteredIndexes;

    private Commit(List<RenameOperation> renameOperations, List<ClusteredIndexChanges> changedClusteredIndexes) {
        this.renameOperations = ImmutableList.copyOf(renameOperations);
        this.changedClusteredIndexes = ImmutableList.copyOf(changedClusteredIndexes);
    }

    /**
     * @return the part of the given renames and clustered index changes
     */
    public static Commit commit(List<RenameOperation> renameOperations,
            List<ClusteredIndexChanges> changedClusteredIndexes) {
        return new Commit(renameOperations, changedClusteredIndexes);
    }

    /** @return the renames, in execution order */
    public List<RenameOperation> getRenameOperations() {
        return renameOperations;
    }

    /** @return the clustered index changes */
    public List<ClusteredIndexChanges> getChangedClusteredIndexes() {
        return changedClusteredIndexes;
    }

    @Override
    public String toString() {
        return String.join("\n",
                Texts.section("Renames", Texts.lines(renameOperations)),
                Texts.section("Clustered index changes", Texts.lines(changedClusteredIndexes)));
    }

    /**
     * Renames of a table, or of a column or index of a table.
     */
    public static final class RenameOperation {
        private final DbObjectType dbObjectType;
        private final SqlIdentifier parentName;
        private final SqlIdentifier oldName;
        private final SqlIdentifier newName;

        private RenameOperation(DbObjectType dbObjectType, @Nullable SqlIdentifier parentName,
                SqlIdentifier oldName, SqlIdentifier newName) {
            this.dbObjectType = Preconditions.checkNotNull(dbObjectType, "dbObjectType");
            Preconditions.checkArgument((dbObjectType == DbObjectType.TABLE) == (parentName == null),
                    "a table has no parent name, a column or an index has one: %s %s", dbObjectType, parentName);
            this.parentName = parentName;
            this.oldName = Preconditions.checkNotNull(oldName, "oldName");
            this.newName = Preconditions.checkNotNull(newName, "newName");
        }

        /** @return the rename of a table */
        public static RenameOperation renameTable(SqlIdentifier oldName, SqlIdentifier newName) {
            return new RenameOperation(DbObjectType.TABLE, null, oldName, newName);
        }

        /** @return the rename of a column of the given table */
        public static RenameOperation renameColumn(SqlIdentifier table, SqlIdentifier oldName, SqlIdentifier newName) {
            return new RenameOperation(DbObjectType.COLUMN, table, oldName, newName);
        }

        /** @return the rename of an index of the given table */
        public static RenameOperation renameIndex(SqlIdentifier table, SqlIdentifier oldName, SqlIdentifier newName) {
            return new RenameOperation(DbObjectType.INDEX, table, oldName, newName);
        }

        /**
         * @param parentName the table of a column or index; null for a table
         * @return the rename of an object of the given kind
         */
        public static RenameOperation rename(DbObjectType dbObjectType, @Nullable SqlIdentifier parentName,
                SqlIdentifier oldName, SqlIdentifier newName) {
            return new RenameOperation(dbObjectType, parentName, oldName, newName);
        }

        /** @return the kind of object renamed */
        public DbObjectType getDbObjectType() {
            return dbObjectType;
        }

        /** @return the table of a column or index; null for a table */
        @Nullable
        public SqlIdentifier getParentName() {
            return parentName;
        }

        /** @return the name before the rename */
        public SqlIdentifier getOldName() {
            return oldName;
        }

        /** @return the name after the rename */
        public SqlIdentifier getNewName() {
            return newName;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || obj.getClass() != getClass()) {
                return false;
            }
            RenameOperation other = (RenameOperation) obj;
            return dbObjectType == other.dbObjectType && Objects.equals(parentName, other.parentName)
                    && oldName.equals(other.oldName) && newName.equals(other.newName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(dbObjectType, parentName, oldName, newName);
        }

        @Override
        public String toString() {
            return "RENAME " + dbObjectType + " " + (parentName == null ? "" : parentName + ".") + oldName
                    + " TO " + newName;
        }

        /**
         * Kinds of database object.
         */
        public enum DbObjectType {
            TABLE,
            COLUMN,
            INDEX
        }
    }

    /**
     * Replaces a table's clustered index (or creates one where there was none).
     */
    public static final class ClusteredIndexChanges {
        private final NewIndex oldIndex;
        private final NewIndex newIndex;

        private ClusteredIndexChanges(@Nullable NewIndex oldIndex, NewIndex newIndex) {
            this.oldIndex = oldIndex;
            this.newIndex = Preconditions.checkNotNull(newIndex, "newIndex");
        }

        /**
         * @param oldIndex the clustered index before, or null if there was none
         * @param newIndex the clustered index after
         * @return the change
         */
        public static ClusteredIndexChanges clusteredIndexChanges(@Nullable NewIndex oldIndex, NewIndex newIndex) {
            return new ClusteredIndexChanges(oldIndex, newIndex);
        }

        @Override
        public String toString() {
            return "CLUSTERED INDEX CHANGE: " + (oldIndex == null ? "(none)" : oldIndex) + " => " + newIndex;
        }
    }
}
