/*
 * Reports the named sub-queries a row source reads. A temporary-rows source yields one entry, from
 * its name to its base row source. Every other row source, and every expression and filter, yields
 * an empty map.
 */
package com._1c.dmf.migrationbuilder.example;

import com._1c.dmf.migrationbuilder.example.RowSource.TemporaryRows;
import com._1c.dmf.migrationbuilder.mapping.ITemporaryRowSourceCollector;

import java.util.Map;

/**
 * Finds the named sub-queries a row source reads directly. The host's expressions and filters
 * never hold one.
 */
public final class TemporaryRowSourceCollector implements ITemporaryRowSourceCollector<Expression, Filter, RowSource> {

    @Override
    public Map<String, RowSource> collectFromRowSource(RowSource rowSource) {
        // Only the given row source itself is examined; a base that is itself temporary rows is
        // not followed here.
        return rowSource instanceof TemporaryRows
                ? Map.of(((TemporaryRows) rowSource).name(), ((TemporaryRows) rowSource).base())
                : Map.of();
    }

    @Override
    public Map<String, RowSource> collectFromExpression(Expression expression) {
        return Map.of();
    }

    @Override
    public Map<String, RowSource> collectFromBooleanExpression(Filter expression) {
        return Map.of();
    }
}
