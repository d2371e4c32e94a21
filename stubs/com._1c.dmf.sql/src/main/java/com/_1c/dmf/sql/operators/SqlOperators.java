/* Stand-in for the DMF SQL tree: factories of table references, columns and statements. */
package com._1c.dmf.sql.operators;

import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.TableSource;
import com.e1c.annotations.Nullable;

import java.util.List;

/**
 * Static factories of the SQL operators.
 */
public final class SqlOperators {

    private SqlOperators() {
    }

    /**
     * @return a reference to the table whose alias is its own name
     */
    public static TableReference table(SqlIdentifier name) {
        return new TableReference(name, name);
    }

    public static TableReference table(SqlIdentifier name, SqlIdentifier alias) {
        return new TableReference(name, alias);
    }

    public static Column column(SqlIdentifier name, ColumnDefinition definition) {
        return new Column(name, definition);
    }

    /**
     * @return a SELECT without a WHERE clause
     */
    public static SelectOperator select(List<AssignOperator> assigns, FromOperator from) {
        return new SelectOperator(assigns, from, where(null));
    }

    public static SelectOperator select(List<AssignOperator> assigns, FromOperator from, WhereOperator where) {
        return new SelectOperator(assigns, from, where);
    }

    public static AssignOperator assign(SqlIdentifier name, SqlExpression expression) {
        return new AssignOperator(name, expression);
    }

    public static FromOperator from(TableSource tableSource) {
        return new FromOperator(tableSource);
    }

    public static WhereOperator where(@Nullable SqlExpression condition) {
        return new WhereOperator(condition);
    }

    public static CreateViewOperator createView(String viewName, List<SqlIdentifier> columnNames,
            SelectOperator select) {
        return new CreateViewOperator(SqlIdentifier.name(viewName), columnNames, select);
    }
}
