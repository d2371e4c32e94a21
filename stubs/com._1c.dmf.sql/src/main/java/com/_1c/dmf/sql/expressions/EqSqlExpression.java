/* Stand-in for the DMF SQL tree: an equality of two expressions. */
package com._1c.dmf.sql.expressions;

import com._1c.dmf.sql.SqlExpression;

import java.util.Objects;

/**
 * An equality {@code L = R}.
 */
public final class EqSqlExpression extends SqlExpression {

    private final SqlExpression left;
    private final SqlExpression right;

    EqSqlExpression(SqlExpression left, SqlExpression right) {
        this.left = Objects.requireNonNull(left, "left");
        this.right = Objects.requireNonNull(right, "right");
    }

    public SqlExpression getLeft() {
        return left;
    }

    public SqlExpression getRight() {
        return right;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        EqSqlExpression that = (EqSqlExpression) o;
        return left.equals(that.left) && right.equals(that.right);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass(), left, right);
    }

    @Override
    public String toString() {
        return left + " = " + right;
    }
}
