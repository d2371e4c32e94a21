/* Stand-in for the DMF Source tree: a row source restricted by a condition. */
package com._1c.dmf.source;

import com._1c.dmf.source.expression.BooleanSourceExpression;

import java.util.Objects;

/**
 * The rows of a source for which the filter holds.
 */
public final class FilteredSource extends Source {

    private final Source source;
    private final BooleanSourceExpression filter;

    FilteredSource(Source source, BooleanSourceExpression filter) {
        this.source = Objects.requireNonNull(source, "source");
        this.filter = Objects.requireNonNull(filter, "filter");
    }

    public Source getSource() {
        return source;
    }

    public BooleanSourceExpression getFilter() {
        return filter;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FilteredSource that = (FilteredSource) o;
        return source.equals(that.source) && filter.equals(that.filter);
    }

    @Override
    public int hashCode() {
        return Objects.hash(source, filter);
    }

    @Override
    public String toString() {
        return "filter(" + source + " WHERE " + filter + ")";
    }
}
