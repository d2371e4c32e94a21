/*
 * Value class naming a temporary table and mapping each pair of expression and column id in the
 * mapping to the SQL column that holds it in that table. Both parts are required and together
 * define equality and hashing.
 */
package com._1c.dmf.migrationbuilder.evaluation;

import com._1c.dmf.sql.SqlIdentifier;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableTable;

public class TemporaryRowSourceMapping<Expression, ColumnIdInMapping> {
    private final SqlIdentifier tableName;
    /**
     * Row key is the expression, column key is the id in the mapping, and the value is the SQL
     * column name; as an ImmutableTable it holds at most one name per pair.
     */
    private final ImmutableTable<Expression, ColumnIdInMapping, SqlIdentifier> columnMapping;

    /**
     * The table is kept by reference, since ImmutableTable already forbids later changes; a null
     * in either argument throws NullPointerException.
     */
    public TemporaryRowSourceMapping(SqlIdentifier tableName,
            ImmutableTable<Expression, ColumnIdInMapping, SqlIdentifier> columnMapping) {
        Preconditions.checkNotNull(tableName, "tableName must not be null");
        Preconditions.checkNotNull(columnMapping, "columnMapping must not be null");
        this.tableName = tableName;
        this.columnMapping = columnMapping;
    }

    public SqlIdentifier getTableName() {
        return tableName;
    }

    public ImmutableTable<Expression, ColumnIdInMapping, SqlIdentifier> getColumnMapping() {
        return columnMapping;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TemporaryRowSourceMapping<?, ?> that = (TemporaryRowSourceMapping<?, ?>) o;

        if (!tableName.equals(that.tableName)) {
            return false;
        }
        // ImmutableTable equality compares cell contents, so two mappings with the same cells are
        // equal even if they were built in a different order.
        return columnMapping.equals(that.columnMapping);

    }

    @Override
    public int hashCode() {
        int result = tableName.hashCode();
        result = 31 * result + columnMapping.hashCode();
        return result;
    }
}
