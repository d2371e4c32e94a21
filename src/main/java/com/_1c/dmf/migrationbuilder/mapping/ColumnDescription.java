/*
 * Describes one database column: an id of a type the caller chooses, its SQL name, its column
 * definition and a computed flag. The interfaces in this package use it with ColumnIdInModel ids
 * for entity columns, with SeparatorColumnId ids for separators, and with ColumnIdInSource ids for
 * source columns. All four fields take part in equality and hashing.
 */
package com._1c.dmf.migrationbuilder.mapping;

import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.operators.ColumnDefinition;
import com.google.common.base.Preconditions;

public class ColumnDescription<ColumnId> {
    private final ColumnId columnId;
    private final SqlIdentifier name;
    private final ColumnDefinition columnDefinition;
    /**
     * Marks the column as computed; the three-argument constructor sets it to false.
     */
    private final boolean computed;

    /**
     * Every argument except the flag must be non-null; a null one throws NullPointerException at
     * construction.
     */
    public ColumnDescription(ColumnId columnId, SqlIdentifier name, ColumnDefinition columnDefinition,
            boolean computed) {
        Preconditions.checkNotNull(columnId, "columnId must not be null");
        Preconditions.checkNotNull(name, "name must not be null");
        Preconditions.checkNotNull(columnDefinition, "columnDefinition must not be null");
        this.columnId = columnId;
        this.name = name;
        this.columnDefinition = columnDefinition;
        this.computed = computed;
    }

    public ColumnDescription(ColumnId columnId, SqlIdentifier name, ColumnDefinition columnDefinition) {
        this(columnId, name, columnDefinition, false);
    }

    public ColumnId getColumnId() {
        return columnId;
    }

    public SqlIdentifier getName() {
        return name;
    }

    public ColumnDefinition getColumnDefinition() {
        return columnDefinition;
    }

    public boolean isComputed() {
        return computed;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ColumnDescription<?> that = (ColumnDescription<?>) o;

        // The cheap boolean is compared first, then the id, the name and the definition; all four
        // must match.
        if (computed != that.computed) {
            return false;
        }
        if (!columnId.equals(that.columnId)) {
            return false;
        }
        if (!name.equals(that.name)) {
            return false;
        }
        return columnDefinition.equals(that.columnDefinition);

    }

    /**
     * Mixes all four fields in the order equals compares them; computed adds 1 or 0 last, so a
     * computed column hashes to exactly one more than the same column that is not computed.
     */
    @Override
    public int hashCode() {
        int result = columnId.hashCode();
        result = 31 * result + name.hashCode();
        result = 31 * result + columnDefinition.hashCode();
        result = 31 * result + (computed ? 1 : 0);
        return result;
    }
}
