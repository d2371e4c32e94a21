/* Stand-in for the DMF SQL tree: CREATE TABLE, also the shape in which introspection reports a table. */
package com._1c.dmf.sql.operators;

import com._1c.dmf.sql.SqlIdentifier;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * {@code CREATE TABLE NAME (columns)}.
 */
public final class CreateTableOperator {

    private final SqlIdentifier tableName;
    private final List<Column> columns;

    public CreateTableOperator(SqlIdentifier tableName, List<Column> columns) {
        this.tableName = Objects.requireNonNull(tableName, "tableName");
        this.columns = List.copyOf(columns);
    }

    public SqlIdentifier getTableName() {
        return tableName;
    }

    public List<Column> getColumns() {
        return columns;
    }

    @Override
    public String toString() {
        return "CREATE TABLE " + tableName + " ("
                + columns.stream().map(Column::toString).collect(Collectors.joining(", ")) + ")";
    }
}
