/*
 * Rewrites a source tree before it runs. When every column of a projection is a plain column
 * reference into the projection directly beneath it, the two collapse into one projection over the
 * inner projection's own source, keeping the outer names and taking the inner expressions. Any
 * other shape comes back unchanged. The connection passed to create is not used.
 */
package com._1c.dmf.migrationbuilder.example;

import com._1c.dmf.source.ProjectionSource;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.Sources;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com._1c.dmf.sourceframework.ISourceProcessor;
import com._1c.dmf.sourceframework.ISourceProcessorFactory;
import com._1c.dmf.sqlframework.ISqlConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's source processor: it folds a projection that only renames the columns of the
 * projection under it into one projection, so the server reads the rows once.
 */
public final class SourceProcessorFactory implements ISourceProcessorFactory {

    @Override
    public ISourceProcessor create(ISqlConnection connection) {
        return SourceProcessorFactory::fold;
    }

    private static Source fold(Source source) {
        // Only a projection whose direct source is another projection can be folded; every other
        // source passes through as it is.
        if (!(source instanceof ProjectionSource) || !(((ProjectionSource) source).getSource() instanceof ProjectionSource)) {
            return source;
        }
        ProjectionSource outer = (ProjectionSource) source;
        ProjectionSource inner = (ProjectionSource) outer.getSource();
        Map<SourceIdentifier, SourceExpression> innerColumns = new HashMap<>();
        // Names and expressions are parallel lists, so index i pairs the i-th inner column name
        // with its expression.
        for (int i = 0; i < inner.getColumns().getNames().size(); i++) {
            innerColumns.put(inner.getColumns().getNames().get(i), inner.getColumns().getExpressions().get(i));
        }
        List<SourceExpression> expressions = new ArrayList<>();
        for (SourceExpression expression : outer.getColumns().getExpressions()) {
            // One outer column that is not a bare reference into the inner projection, such as a
            // computed value, stops the fold and keeps both levels.
            if (!(expression instanceof ColumnSourceExpression)
                    || !((ColumnSourceExpression) expression).getSource().equals(inner.getName())) {
                return source;
            }
            // Example: outer X reads inner.A and inner A is B + 1, so the folded X becomes B + 1
            // over the inner source.
            expressions.add(innerColumns.get(((ColumnSourceExpression) expression).getColumn()));
        }
        return Sources.projectionSource(outer.getName(), inner.getSource(),
                Sources.orderedColumns(outer.getColumns().getNames(), expressions));
    }
}
