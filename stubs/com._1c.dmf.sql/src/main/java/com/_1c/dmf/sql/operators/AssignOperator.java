/* Stand-in for the DMF SQL tree: one item of a SELECT list. */
package com._1c.dmf.sql.operators;

import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlIdentifier;

import java.util.Objects;

/**
 * {@code EXPRESSION AS NAME}.
 */
public final class AssignOperator {

    private final SqlIdentifier name;
    private final SqlExpression expression;

    AssignOperator(SqlIdentifier name, SqlExpression expression) {
        this.name = Objects.requireNonNull(name, "name");
        this.expression = Objects.requireNonNull(expression, "expression");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AssignOperator that = (AssignOperator) o;
        return name.equals(that.name) && expression.equals(that.expression);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, expression);
    }

    @Override
    public String toString() {
        return expression + " AS " + name;
    }
}
