/* Stand-in for the DMF Source tree: factories of row sources. */
package com._1c.dmf.source;

import com._1c.dmf.source.expression.BooleanSourceExpression;
import com._1c.dmf.sql.TableSource;

import java.util.List;

/**
 * Static factories of the row sources.
 */
public final class Sources {

    private Sources() {
    }

    public static TableSqlSource tableSource(TableSource tableSource) {
        return new TableSqlSource(tableSource);
    }

    public static FilteredSource filteredSource(Source source, BooleanSourceExpression filter) {
        return new FilteredSource(source, filter);
    }

    public static ProjectionSource projectionSource(SourceIdentifier name, Source source, OrderedColumns columns) {
        return new ProjectionSource(name, source, columns);
    }

    /**
     * @throws IllegalArgumentException if the lists differ in size
     */
    public static OrderedColumns orderedColumns(List<SourceIdentifier> names, List<SourceExpression> expressions) {
        return new OrderedColumns(names, expressions);
    }
}
