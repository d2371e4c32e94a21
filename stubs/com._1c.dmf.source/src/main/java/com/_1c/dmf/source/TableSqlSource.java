/* Stand-in for the DMF Source tree: a row source given by an SQL table source. */
package com._1c.dmf.source;

import com._1c.dmf.sql.TableSource;

import java.util.Objects;

/**
 * The rows of an SQL {@link TableSource}.
 */
public final class TableSqlSource extends Source {

    private final TableSource tableSource;

    TableSqlSource(TableSource tableSource) {
        this.tableSource = Objects.requireNonNull(tableSource, "tableSource");
    }

    public TableSource getTableSource() {
        return tableSource;
    }

    @Override
    public boolean equals(Object o) {
        return this == o
                || o != null && getClass() == o.getClass() && tableSource.equals(((TableSqlSource) o).tableSource);
    }

    @Override
    public int hashCode() {
        return tableSource.hashCode();
    }

    @Override
    public String toString() {
        return "sql(" + tableSource + ")";
    }
}
