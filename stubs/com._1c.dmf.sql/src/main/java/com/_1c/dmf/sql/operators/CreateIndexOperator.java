/* Stand-in for the DMF SQL tree: CREATE INDEX, also the shape in which introspection reports an index. */
package com._1c.dmf.sql.operators;

import com._1c.dmf.sql.SqlIdentifier;

import java.util.List;
import java.util.Objects;

/**
 * {@code CREATE [UNIQUE] [CLUSTERED] INDEX NAME ON TABLE (columns)}.
 */
public final class CreateIndexOperator {

    private final SqlIdentifier indexName;
    private final SqlIdentifier tableName;
    private final boolean unique;
    private final boolean clustered;
    private final List<SqlIdentifier> columnNames;

    public CreateIndexOperator(SqlIdentifier indexName, SqlIdentifier tableName, boolean unique, boolean clustered,
            List<SqlIdentifier> columnNames) {
        this.indexName = Objects.requireNonNull(indexName, "indexName");
        this.tableName = Objects.requireNonNull(tableName, "tableName");
        this.unique = unique;
        this.clustered = clustered;
        this.columnNames = List.copyOf(columnNames);
    }

    public SqlIdentifier getIndexName() {
        return indexName;
    }

    public SqlIdentifier getTableName() {
        return tableName;
    }

    public boolean isUnique() {
        return unique;
    }

    public boolean isClustered() {
        return clustered;
    }

    public List<SqlIdentifier> getColumnNames() {
        return columnNames;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CreateIndexOperator that = (CreateIndexOperator) o;
        return unique == that.unique && clustered == that.clustered && indexName.equals(that.indexName)
                && tableName.equals(that.tableName) && columnNames.equals(that.columnNames);
    }

    @Override
    public int hashCode() {
        return Objects.hash(indexName, tableName, unique, clustered, columnNames);
    }
}
