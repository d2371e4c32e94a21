/* Stand-in for the DMF SQL framework: the visitor that deep-clones an SQL tree. */
package com._1c.dmf.sqlframework.visitor;

import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.TableSource;
import com._1c.dmf.sql.expressions.AndSqlExpression;
import com._1c.dmf.sql.expressions.ColumnSqlExpression;
import com._1c.dmf.sql.expressions.ConstantSqlExpression;
import com._1c.dmf.sql.expressions.EqSqlExpression;
import com._1c.dmf.sql.expressions.SqlExpressions;
import com._1c.dmf.sql.operators.ColumnDefinition;
import com._1c.dmf.sql.operators.JoinedTable;
import com._1c.dmf.sql.operators.SqlOperators;
import com._1c.dmf.sql.operators.TableReference;
import com.e1c.annotations.Nullable;

import java.util.Objects;

/**
 * Deep clone of an SQL tree. Every child goes through the public {@code visit} methods, so a
 * subclass that overrides them sees nested nodes too; table and column references go through the
 * protected hooks. Unknown node classes are returned as they are; null gives null.
 */
public class CloneSqlVisitor {

    /**
     * What is known of a visited table reference when its hook is called.
     *
     * @param <T> the type of the table name
     */
    public static class VisitedTableDescription<T> {

        private final T visitedTableName;

        public VisitedTableDescription(T visitedTableName) {
            this.visitedTableName = Objects.requireNonNull(visitedTableName, "visitedTableName");
        }

        public T getVisitedTableName() {
            return visitedTableName;
        }
    }

    public SqlExpression visit(@Nullable SqlExpression sqlExpression) {
        if (sqlExpression instanceof ColumnSqlExpression) {
            ColumnSqlExpression column = (ColumnSqlExpression) sqlExpression;
            return visitColumnSqlExpression(column.getTableAlias(), column.getName());
        } else if (sqlExpression instanceof ConstantSqlExpression) {
            ConstantSqlExpression constant = (ConstantSqlExpression) sqlExpression;
            return SqlExpressions.constant(constant.getType(), constant.getValue());
        } else if (sqlExpression instanceof EqSqlExpression) {
            EqSqlExpression eq = (EqSqlExpression) sqlExpression;
            return SqlExpressions.eq(visit(eq.getLeft()), visit(eq.getRight()));
        } else if (sqlExpression instanceof AndSqlExpression) {
            AndSqlExpression and = (AndSqlExpression) sqlExpression;
            return SqlExpressions.and(visit(and.getLeft()), visit(and.getRight()));
        }
        return sqlExpression;
    }

    public TableSource visit(@Nullable TableSource tableSource) {
        if (tableSource instanceof TableReference) {
            TableReference table = (TableReference) tableSource;
            return visitTableReference(table.getAlias(), new VisitedTableDescription<>(table.getTableName()));
        } else if (tableSource instanceof JoinedTable) {
            JoinedTable join = (JoinedTable) tableSource;
            TableSource left = visit(join.getLeftSource());
            TableSource right = visit(join.getRightSource());
            SqlExpression condition = visit(join.getJoinCondition());
            return new JoinedTable(join.getJoinType(), left, right, condition);
        }
        return tableSource;
    }

    /**
     * @return an equal definition whose default expression (if any) was visited
     */
    public ColumnDefinition visit(@Nullable ColumnDefinition columnDefinition) {
        if (columnDefinition == null) {
            return null;
        }
        ColumnDefinition clone = new ColumnDefinition(columnDefinition.getSqlType(), columnDefinition.isNullable(),
                columnDefinition.isPrimaryKey());
        return columnDefinition.hasDefault() ? clone.withDefault(visit(columnDefinition.getDefaultExpression()))
                : clone;
    }

    /**
     * @return the clone of a table reference; by default the same table under the same alias
     */
    protected TableSource visitTableReference(SqlIdentifier alias,
            VisitedTableDescription<SqlIdentifier> description) {
        return SqlOperators.table(description.getVisitedTableName(), alias);
    }

    /**
     * @return the clone of a column reference; by default the same column of the same alias
     */
    protected SqlExpression visitColumnSqlExpression(SqlIdentifier tableAlias, SqlIdentifier name) {
        return SqlExpressions.column(tableAlias, name);
    }
}
