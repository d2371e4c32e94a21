/* Stand-in for the DMF Source tree: a value computed by an SQL expression. */
package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.sql.SqlExpression;

import java.util.Objects;

/**
 * A source expression given by an SQL expression.
 */
public final class SqlSourceExpression extends SourceExpression {

    private final SqlExpression sqlExpression;

    SqlSourceExpression(SqlExpression sqlExpression) {
        this.sqlExpression = Objects.requireNonNull(sqlExpression, "sqlExpression");
    }

    public SqlExpression getSqlExpression() {
        return sqlExpression;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o != null && getClass() == o.getClass()
                && sqlExpression.equals(((SqlSourceExpression) o).sqlExpression);
    }

    @Override
    public int hashCode() {
        return sqlExpression.hashCode();
    }

    @Override
    public String toString() {
        return "sql(" + sqlExpression + ")";
    }
}
