/* Stand-in for the DMF SQL tree: CREATE VIEW over a SELECT. */
package com._1c.dmf.sql.operators;

import com._1c.dmf.sql.SqlIdentifier;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * {@code CREATE VIEW V (A, B) AS SELECT ...}.
 */
public final class CreateViewOperator {

    private final SqlIdentifier viewName;
    private final List<SqlIdentifier> columnNames;
    private final SelectOperator select;

    CreateViewOperator(SqlIdentifier viewName, List<SqlIdentifier> columnNames, SelectOperator select) {
        this.viewName = Objects.requireNonNull(viewName, "viewName");
        this.columnNames = List.copyOf(columnNames);
        this.select = Objects.requireNonNull(select, "select");
    }

    public SqlIdentifier getViewName() {
        return viewName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CreateViewOperator that = (CreateViewOperator) o;
        return viewName.equals(that.viewName) && columnNames.equals(that.columnNames) && select.equals(that.select);
    }

    @Override
    public int hashCode() {
        return Objects.hash(viewName, columnNames, select);
    }

    @Override
    public String toString() {
        return "CREATE VIEW " + viewName + " ("
                + columnNames.stream().map(SqlIdentifier::toString).collect(Collectors.joining(", ")) + ") AS "
                + select;
    }
}
