/* Stand-in for the DMF Source tree: factories of source expressions. */
package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.sql.SqlExpression;

import java.util.List;

/**
 * Static factories of the source expressions.
 */
public final class SourceExpressions {

    private SourceExpressions() {
    }

    public static ColumnSourceExpression column(SourceIdentifier source, SourceIdentifier column) {
        return new ColumnSourceExpression(source, column);
    }

    public static SqlSourceExpression sql(SqlExpression sqlExpression) {
        return new SqlSourceExpression(sqlExpression);
    }

    public static BooleanSqlSourceExpression booleanSql(SqlExpression sqlExpression) {
        return new BooleanSqlSourceExpression(sqlExpression);
    }

    public static FunctionSourceExpression function(String name, List<SourceExpression> arguments) {
        return new FunctionSourceExpression(name, arguments);
    }
}
