/* Stand-in for the DMF SQL tree: the FROM clause of a SELECT. */
package com._1c.dmf.sql.operators;

import com._1c.dmf.sql.TableSource;

import java.util.Objects;

/**
 * {@code FROM TABLE_SOURCE}.
 */
public final class FromOperator {

    private final TableSource tableSource;

    FromOperator(TableSource tableSource) {
        this.tableSource = Objects.requireNonNull(tableSource, "tableSource");
    }

    @Override
    public boolean equals(Object o) {
        return this == o
                || o != null && getClass() == o.getClass() && tableSource.equals(((FromOperator) o).tableSource);
    }

    @Override
    public int hashCode() {
        return tableSource.hashCode();
    }

    @Override
    public String toString() {
        return "FROM " + tableSource;
    }
}
