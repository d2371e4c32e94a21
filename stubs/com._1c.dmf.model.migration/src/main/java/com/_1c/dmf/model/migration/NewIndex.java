/* Stand-in for the data migration framework's migration model: an index to create. */
package com._1c.dmf.model.migration;

import com._1c.dmf.sql.SqlIdentifier;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;

/**
 * An index of a table: name, table, uniqueness and columns.
 */
public final class NewIndex {
    private final SqlIdentifier name;
    private final SqlIdentifier table;
    private final boolean unique;
    private final ImmutableList<SqlIdentifier> columns;

    private NewIndex(SqlIdentifier name, SqlIdentifier table, boolean unique, List<SqlIdentifier> columns) {
        this.name = Preconditions.checkNotNull(name, "name");
        this.table = Preconditions.checkNotNull(table, "table");
        this.unique = unique;
        this.columns = ImmutableList.copyOf(columns);
    }

    /**
     * @return the index of the given name on the given table's columns
     */
    public static NewIndex newIndex(SqlIdentifier name, SqlIdentifier table, boolean unique,
            List<SqlIdentifier> columns) {
        return new NewIndex(name, table, unique, columns);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        NewIndex other = (NewIndex) obj;
        return name.equals(other.name) && table.equals(other.table) && unique == other.unique
                && columns.equals(other.columns);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, table, unique, columns);
    }

    @Override
    public String toString() {
        return "CREATE " + (unique ? "UNIQUE " : "") + "INDEX " + name + " ON " + table
                + " (" + Texts.joined(columns) + ")";
    }
}
