/* Stand-in for the DMF SQL tree: a SELECT statement. */
package com._1c.dmf.sql.operators;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * {@code SELECT a AS x, ... FROM t [WHERE c]}.
 */
public final class SelectOperator {

    private final List<AssignOperator> assigns;
    private final FromOperator from;
    private final WhereOperator where;

    SelectOperator(List<AssignOperator> assigns, FromOperator from, WhereOperator where) {
        this.assigns = List.copyOf(assigns);
        this.from = Objects.requireNonNull(from, "from");
        this.where = Objects.requireNonNull(where, "where");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SelectOperator that = (SelectOperator) o;
        return assigns.equals(that.assigns) && from.equals(that.from) && where.equals(that.where);
    }

    @Override
    public int hashCode() {
        return Objects.hash(assigns, from, where);
    }

    @Override
    public String toString() {
        return "SELECT " + assigns.stream().map(AssignOperator::toString).collect(Collectors.joining(", "))
                + " " + from + (where.getCondition() == null ? "" : " " + where);
    }
}
