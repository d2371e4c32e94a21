/* Stand-in for the DMF SQL tree: a column of the table source with the given alias. */
package com._1c.dmf.sql.expressions;

import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlIdentifier;

import java.util.Objects;

/**
 * A column reference {@code ALIAS.NAME}.
 */
public final class ColumnSqlExpression extends SqlExpression {

    private final SqlIdentifier tableAlias;
    private final SqlIdentifier name;

    ColumnSqlExpression(SqlIdentifier tableAlias, SqlIdentifier name) {
        this.tableAlias = Objects.requireNonNull(tableAlias, "tableAlias");
        this.name = Objects.requireNonNull(name, "name");
    }

    public SqlIdentifier getTableAlias() {
        return tableAlias;
    }

    public SqlIdentifier getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ColumnSqlExpression that = (ColumnSqlExpression) o;
        return tableAlias.equals(that.tableAlias) && name.equals(that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableAlias, name);
    }

    @Override
    public String toString() {
        return tableAlias + "." + name;
    }
}
