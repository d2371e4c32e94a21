/* Stand-in for the DMF Source tree: a condition computed by an SQL expression. */
package com._1c.dmf.source.expression;

import com._1c.dmf.sql.SqlExpression;

import java.util.Objects;

/**
 * A boolean source expression given by an SQL condition.
 */
public final class BooleanSqlSourceExpression extends BooleanSourceExpression {

    private final SqlExpression sqlExpression;

    BooleanSqlSourceExpression(SqlExpression sqlExpression) {
        this.sqlExpression = Objects.requireNonNull(sqlExpression, "sqlExpression");
    }

    public SqlExpression getSqlExpression() {
        return sqlExpression;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o != null && getClass() == o.getClass()
                && sqlExpression.equals(((BooleanSqlSourceExpression) o).sqlExpression);
    }

    @Override
    public int hashCode() {
        return sqlExpression.hashCode();
    }

    @Override
    public String toString() {
        return "booleanSql(" + sqlExpression + ")";
    }
}
