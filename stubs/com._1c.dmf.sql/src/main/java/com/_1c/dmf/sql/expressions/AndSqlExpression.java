/* Stand-in for the DMF SQL tree: a conjunction of two conditions. */
package com._1c.dmf.sql.expressions;

import com._1c.dmf.sql.SqlExpression;

import java.util.Objects;

/**
 * A conjunction {@code (L AND R)}.
 */
public final class AndSqlExpression extends SqlExpression {

    private final SqlExpression left;
    private final SqlExpression right;

    AndSqlExpression(SqlExpression left, SqlExpression right) {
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
        AndSqlExpression that = (AndSqlExpression) o;
        return left.equals(that.left) && right.equals(that.right);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass(), left, right);
    }

    @Override
    public String toString() {
        return "(" + left + " AND " + right + ")";
    }
}
