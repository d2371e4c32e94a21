/* Stand-in for the DMF SQL tree: factories of SQL expressions. */
package com._1c.dmf.sql.expressions;

import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlType;
import com._1c.dmf.sql.operators.TableReference;
import com.e1c.annotations.Nullable;

/**
 * Static factories of the SQL expressions.
 */
public final class SqlExpressions {

    private SqlExpressions() {
    }

    public static ColumnSqlExpression column(SqlIdentifier tableAlias, SqlIdentifier name) {
        return new ColumnSqlExpression(tableAlias, name);
    }

    /**
     * @return a column of the table, referenced through the table's alias
     */
    public static ColumnSqlExpression column(TableReference table, SqlIdentifier name) {
        return new ColumnSqlExpression(table.getAlias(), name);
    }

    public static ConstantSqlExpression constant(SqlType type, @Nullable Object value) {
        return new ConstantSqlExpression(type, value);
    }

    public static EqSqlExpression eq(SqlExpression left, SqlExpression right) {
        return new EqSqlExpression(left, right);
    }

    public static AndSqlExpression and(SqlExpression left, SqlExpression right) {
        return new AndSqlExpression(left, right);
    }
}
