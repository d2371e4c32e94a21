/* Stand-in for the DMF Source framework: clones a Source tree, passing its SQL through an SQL clone visitor. */
package com._1c.dmf.sourceframework.visitor;

import com._1c.dmf.source.FilteredSource;
import com._1c.dmf.source.ProjectionSource;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.Sources;
import com._1c.dmf.source.TableSqlSource;
import com._1c.dmf.source.expression.BooleanSourceExpression;
import com._1c.dmf.source.expression.BooleanSqlSourceExpression;
import com._1c.dmf.source.expression.FunctionSourceExpression;
import com._1c.dmf.source.expression.SourceExpressions;
import com._1c.dmf.source.expression.SqlSourceExpression;
import com._1c.dmf.sqlframework.visitor.CloneSqlVisitor;
import com.e1c.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Rebuilds a Source tree and hands every SQL table source and SQL expression in it to the public
 * {@code visit} methods of the SQL visitor. Column references and unknown node classes are kept as
 * they are; null gives null.
 */
public class CloneSqlSourceVisitor {

    private final CloneSqlVisitor sqlVisitor;

    public CloneSqlSourceVisitor(CloneSqlVisitor sqlVisitor) {
        this.sqlVisitor = Objects.requireNonNull(sqlVisitor, "sqlVisitor");
    }

    public Source visit(@Nullable Source source) {
        if (source instanceof TableSqlSource) {
            return Sources.tableSource(sqlVisitor.visit(((TableSqlSource) source).getTableSource()));
        } else if (source instanceof FilteredSource) {
            FilteredSource filtered = (FilteredSource) source;
            Source visitedSource = visit(filtered.getSource());
            return Sources.filteredSource(visitedSource, (BooleanSourceExpression) visit(filtered.getFilter()));
        } else if (source instanceof ProjectionSource) {
            ProjectionSource projection = (ProjectionSource) source;
            Source visitedSource = visit(projection.getSource());
            return Sources.projectionSource(projection.getName(), visitedSource, Sources.orderedColumns(
                    projection.getColumns().getNames(), visitAll(projection.getColumns().getExpressions())));
        }
        return source;
    }

    public SourceExpression visit(@Nullable SourceExpression expression) {
        if (expression instanceof SqlSourceExpression) {
            return SourceExpressions.sql(sqlVisitor.visit(((SqlSourceExpression) expression).getSqlExpression()));
        } else if (expression instanceof BooleanSqlSourceExpression) {
            return SourceExpressions.booleanSql(
                    sqlVisitor.visit(((BooleanSqlSourceExpression) expression).getSqlExpression()));
        } else if (expression instanceof FunctionSourceExpression) {
            FunctionSourceExpression function = (FunctionSourceExpression) expression;
            return SourceExpressions.function(function.getName(), visitAll(function.getArguments()));
        }
        return expression;
    }

    private List<SourceExpression> visitAll(List<SourceExpression> expressions) {
        List<SourceExpression> result = new ArrayList<>(expressions.size());
        for (SourceExpression expression : expressions) {
            result.add(visit(expression));
        }
        return result;
    }
}
