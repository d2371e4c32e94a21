/* Stand-in for the data migration framework's migration model: the objects dropped at the end. */
package com._1c.dmf.model.migration;

import com._1c.dmf.model.migration.Commit.RenameOperation.DbObjectType;
import com._1c.dmf.sql.SqlIdentifier;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The tables, columns and indexes dropped after the commit.
 */
public final class Clear {
    private final ImmutableList<DeletedObject> deletedObjects;

    private Clear(List<DeletedObject> deletedObjects) {
        this.deletedObjects = ImmutableList.copyOf(deletedObjects);
    }

    /**
     * @param deletedObjects the objects to drop, in order
     * @return the part
     */
    public static Clear clear(List<DeletedObject> deletedObjects) {
        return new Clear(deletedObjects);
    }

    /** @return the objects to drop, in order */
    public List<DeletedObject> getDeletedObjects() {
        return deletedObjects;
    }

    @Override
    public String toString() {
        return Texts.lines(deletedObjects);
    }

    /**
     * A dropped table, or a dropped column or index of a table.
     */
    public static final class DeletedObject {
        private final DbObjectType dbObjectType;
        private final SqlIdentifier parentName;
        private final SqlIdentifier name;

        private DeletedObject(DbObjectType dbObjectType, @Nullable SqlIdentifier parentName, SqlIdentifier name) {
            this.dbObjectType = dbObjectType;
            this.parentName = parentName;
            this.name = Preconditions.checkNotNull(name, "name");
        }

        /** @return the drop of a table */
        public static DeletedObject deletedTable(SqlIdentifier table) {
            return new DeletedObject(DbObjectType.TABLE, null, table);
        }

        /** @return the drop of a column of the given table */
        public static DeletedObject deletedColumn(SqlIdentifier table, SqlIdentifier column) {
            return new DeletedObject(DbObjectType.COLUMN, Preconditions.checkNotNull(table, "table"), column);
        }

        /** @return the drop of an index of the given table */
        public static DeletedObject deletedIndex(SqlIdentifier table, SqlIdentifier index) {
            return new DeletedObject(DbObjectType.INDEX, Preconditions.checkNotNull(table, "table"), index);
        }

        @Override
        public String toString() {
            return "DROP " + dbObjectType + " " + (parentName == null ? "" : parentName + ".") + name;
        }
    }
}
