/* Stand-in for the DMF SQL framework: the visitor that folds an SQL tree into one value. */
package com._1c.dmf.sqlframework.visitor;

import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlType;
import com._1c.dmf.sql.TableSource;
import com._1c.dmf.sql.expressions.AndSqlExpression;
import com._1c.dmf.sql.expressions.ConstantSqlExpression;
import com._1c.dmf.sql.expressions.EqSqlExpression;
import com._1c.dmf.sql.operators.JoinedTable;
import com.e1c.annotations.Nullable;

import java.util.Objects;
import java.util.function.BinaryOperator;

/**
 * Folds an SQL tree: null and leaves (column and table references, types, unknown nodes) give the
 * identity, a constant gives {@link #visitConstantSqlExpression} of its visited type, and a node
 * with children accumulates the results of its children (the identity is not folded in). Every
 * child goes through the public {@code visit} methods.
 *
 * @param <T> the type of the result
 */
public abstract class BaseSqlAggregator<T> {

    @Nullable
    private final T identity;
    private final BinaryOperator<T> accumulator;

    protected BaseSqlAggregator(@Nullable T identity, BinaryOperator<T> accumulator) {
        this.identity = identity;
        this.accumulator = Objects.requireNonNull(accumulator, "accumulator");
    }

    public T getIdentity() {
        return identity;
    }

    public T accumulate(T first, T second) {
        return accumulator.apply(first, second);
    }

    public T visit(@Nullable SqlExpression sqlExpression) {
        if (sqlExpression instanceof ConstantSqlExpression) {
            ConstantSqlExpression constant = (ConstantSqlExpression) sqlExpression;
            return visitConstantSqlExpression(visit(constant.getType()), constant.getValue());
        } else if (sqlExpression instanceof EqSqlExpression) {
            EqSqlExpression eq = (EqSqlExpression) sqlExpression;
            return accumulate(visit(eq.getLeft()), visit(eq.getRight()));
        } else if (sqlExpression instanceof AndSqlExpression) {
            AndSqlExpression and = (AndSqlExpression) sqlExpression;
            return accumulate(visit(and.getLeft()), visit(and.getRight()));
        }
        return identity;
    }

    public T visit(@Nullable TableSource tableSource) {
        if (tableSource instanceof JoinedTable) {
            JoinedTable join = (JoinedTable) tableSource;
            T sources = accumulate(visit(join.getLeftSource()), visit(join.getRightSource()));
            return accumulate(sources, visit(join.getJoinCondition()));
        }
        return identity;
    }

    public T visit(@Nullable SqlType sqlType) {
        return identity;
    }

    /**
     * @return the value of a constant; by default the value of its type
     */
    protected T visitConstantSqlExpression(@Nullable T visitedType, @Nullable Object value) {
        return visitedType;
    }
}
