/* Stand-in for the DMF SQL tree: a named column definition of CREATE TABLE. */
package com._1c.dmf.sql.operators;

import com._1c.dmf.sql.SqlIdentifier;

import java.util.Objects;

/**
 * A column name with its definition.
 */
public final class Column {

    private final SqlIdentifier name;
    private final ColumnDefinition definition;

    Column(SqlIdentifier name, ColumnDefinition definition) {
        this.name = Objects.requireNonNull(name, "name");
        this.definition = Objects.requireNonNull(definition, "definition");
    }

    public SqlIdentifier getName() {
        return name;
    }

    public ColumnDefinition getDefinition() {
        return definition;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Column that = (Column) o;
        return name.equals(that.name) && definition.equals(that.definition);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, definition);
    }

    @Override
    public String toString() {
        return name + " " + definition;
    }
}
