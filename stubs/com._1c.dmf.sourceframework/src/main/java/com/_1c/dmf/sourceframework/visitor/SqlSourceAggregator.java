/* Stand-in for the DMF Source framework: folds the SQL inside a Source tree with an SQL aggregator. */
package com._1c.dmf.sourceframework.visitor;

import com._1c.dmf.source.FilteredSource;
import com._1c.dmf.source.ProjectionSource;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.TableSqlSource;
import com._1c.dmf.source.expression.BooleanSqlSourceExpression;
import com._1c.dmf.source.expression.FunctionSourceExpression;
import com._1c.dmf.source.expression.SqlSourceExpression;
import com._1c.dmf.sqlframework.visitor.BaseSqlAggregator;
import com.e1c.annotations.Nullable;

import java.util.List;
import java.util.Objects;

/**
 * Aggregates every SQL table source and SQL expression of a Source tree with the SQL aggregator
 * and folds the results with its accumulator. Null, column references and nodes without SQL give
 * the identity; the identity is not folded into nodes with children.
 *
 * @param <T> the type of the result
 */
public class SqlSourceAggregator<T> {

    private final BaseSqlAggregator<T> sqlAggregator;

    public SqlSourceAggregator(BaseSqlAggregator<T> sqlAggregator) {
        this.sqlAggregator = Objects.requireNonNull(sqlAggregator, "sqlAggregator");
    }

    public T visit(@Nullable Source source) {
        if (source instanceof TableSqlSource) {
            return sqlAggregator.visit(((TableSqlSource) source).getTableSource());
        } else if (source instanceof FilteredSource) {
            FilteredSource filtered = (FilteredSource) source;
            return sqlAggregator.accumulate(visit(filtered.getSource()), visit(filtered.getFilter()));
        } else if (source instanceof ProjectionSource) {
            ProjectionSource projection = (ProjectionSource) source;
            return fold(visit(projection.getSource()), projection.getColumns().getExpressions());
        }
        return sqlAggregator.getIdentity();
    }

    public T visit(@Nullable SourceExpression expression) {
        if (expression instanceof SqlSourceExpression) {
            return sqlAggregator.visit(((SqlSourceExpression) expression).getSqlExpression());
        } else if (expression instanceof BooleanSqlSourceExpression) {
            return sqlAggregator.visit(((BooleanSqlSourceExpression) expression).getSqlExpression());
        } else if (expression instanceof FunctionSourceExpression) {
            List<SourceExpression> arguments = ((FunctionSourceExpression) expression).getArguments();
            if (!arguments.isEmpty()) {
                return fold(visit(arguments.get(0)), arguments.subList(1, arguments.size()));
            }
        }
        return sqlAggregator.getIdentity();
    }

    private T fold(T first, List<SourceExpression> rest) {
        T result = first;
        for (SourceExpression expression : rest) {
            result = sqlAggregator.accumulate(result, visit(expression));
        }
        return result;
    }
}
