/* Stand-in for the DMF SQL tree: the optional WHERE clause of a SELECT. */
package com._1c.dmf.sql.operators;

import com._1c.dmf.sql.SqlExpression;
import com.e1c.annotations.Nullable;

import java.util.Objects;

/**
 * {@code WHERE CONDITION}; a null condition means no filter.
 */
public final class WhereOperator {

    @Nullable
    private final SqlExpression condition;

    WhereOperator(@Nullable SqlExpression condition) {
        this.condition = condition;
    }

    @Nullable
    public SqlExpression getCondition() {
        return condition;
    }

    @Override
    public boolean equals(Object o) {
        return this == o
                || o != null && getClass() == o.getClass() && Objects.equals(condition, ((WhereOperator) o).condition);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(condition);
    }

    @Override
    public String toString() {
        return condition == null ? "" : "WHERE " + condition;
    }
}
