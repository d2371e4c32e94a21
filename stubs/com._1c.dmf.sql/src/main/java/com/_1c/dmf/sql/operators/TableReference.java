/* Stand-in for the DMF SQL tree: a named table, optionally under an alias. */
package com._1c.dmf.sql.operators;

import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.TableSource;

import java.util.Objects;

/**
 * A reference to a table by name; the alias is never null (by default it is the table name).
 */
public final class TableReference extends TableSource {

    private final SqlIdentifier tableName;
    private final SqlIdentifier alias;

    TableReference(SqlIdentifier tableName, SqlIdentifier alias) {
        this.tableName = Objects.requireNonNull(tableName, "tableName");
        this.alias = Objects.requireNonNull(alias, "alias");
    }

    public SqlIdentifier getTableName() {
        return tableName;
    }

    public SqlIdentifier getAlias() {
        return alias;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TableReference that = (TableReference) o;
        return tableName.equals(that.tableName) && alias.equals(that.alias);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableName, alias);
    }

    @Override
    public String toString() {
        return tableName.equals(alias) ? tableName.toString() : tableName + " AS " + alias;
    }
}
